/* Stand-in for the Bukkit API, which no registry here serves: only the members that DordaVia and its stand-in server call. */
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.Material;

/** Slots 0-35 are storage (0-8 the hotbar), 36-39 boots, leggings, chestplate and helmet, 40 the offhand. */
public class PlayerInventory extends Inventory {
    public PlayerInventory() { super(41, "Inventory"); }

    public ItemStack[] getStorageContents() { return Arrays.copyOfRange(getContents(), 0, 36); }
    public ItemStack[] getArmorContents() { return Arrays.copyOfRange(getContents(), 36, 40); }
    public ItemStack getItemInOffHand() { return getItem(40) != null ? getItem(40) : new ItemStack(Material.AIR); }
    public void setItemInOffHand(ItemStack item) { setItem(40, item); }
    public void setBoots(ItemStack item) { setItem(36, item); }
    public void setLeggings(ItemStack item) { setItem(37, item); }
    public void setChestplate(ItemStack item) { setItem(38, item); }
    public void setHelmet(ItemStack item) { setItem(39, item); }

    public void clear() {
        for (int i = 0; i < getSize(); i++) setItem(i, null);
    }
}
