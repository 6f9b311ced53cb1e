/* Stand-in for the Bukkit API, which no registry here serves: only the members that DordaVia and its stand-in server call. */
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final HumanEntity who;
    private final Set<Integer> rawSlots;

    public InventoryDragEvent(InventoryView view, HumanEntity who, Set<Integer> rawSlots) {
        this.view = view;
        this.who = who;
        this.rawSlots = rawSlots;
    }

    public InventoryView getView() { return view; }
    public HumanEntity getWhoClicked() { return who; }
    public Set<Integer> getRawSlots() { return rawSlots; }
}
