/* Stand-in for the Bukkit API, which no registry here serves: only the members that DordaVia and its stand-in server call. */
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    void hidePlayer(Plugin plugin, Player player);
    void showPlayer(Plugin plugin, Player player);
    InetSocketAddress getAddress();
    Location getLocation();
    boolean teleport(Location location);
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    InventoryView getOpenInventory();
    PlayerInventory getInventory();
    Inventory getEnderChest();
    void kickPlayer(String message);
    double getHealth();
    void setHealth(double health);
    double getMaxHealth();
    void setFireTicks(int ticks);
    int getFoodLevel();
    void setFoodLevel(int level);
    void setSaturation(float saturation);
    int getLevel();
    float getExp();
    GameMode getGameMode();
    void setGameMode(GameMode mode);
    boolean getAllowFlight();
    void setAllowFlight(boolean flight);
    void setFlying(boolean flying);
    Player getKiller();
}
