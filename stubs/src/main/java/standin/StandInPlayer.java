/*
 * Stand-in for a Minecraft server's player (this is no game server): it keeps the state that the
 * plugin reads and changes, and reports what a real client would show through its server.
 */
package standin;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    final PlayerInventory inventory = new PlayerInventory();
    final Inventory enderChest = new Inventory(27, "Ender Chest");
    final Map<String, Boolean> permissions = new HashMap<>();
    final Set<UUID> hidden = new LinkedHashSet<>();
    boolean online, played, op, flying, allowFlight;
    InetSocketAddress address;
    Location location;
    InventoryView view;
    ItemStack cursor;
    StandInPlayer lastDamager;
    double health = 20;
    int food = 20, level;
    float exp, saturation = 5;
    GameMode mode = GameMode.SURVIVAL;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        // The UUID that an offline-mode server gives a name, so it is the same in every run.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean hasPlayedBefore() { return played; }
    @Override public boolean isOnline() { return online; }
    @Override public void sendMessage(String message) { server.print("[" + name + "] " + StandInServer.strip(message)); }

    /** A permission set with perm wins; else ops have what defaults to op or true and whatever plugin.yml doesn't declare. */
    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        if (set != null) return set;
        String def = server.permissionDefault(node);
        // A default of "not op" gives false to every player here, op or not, while Bukkit grants
        // it to players who are not ops.
        return def == null ? op : def.equals("true") || (op && def.equals("op"));
    }

    /**
     * The plugin argument is ignored, so one showPlayer undoes any hide; Bukkit tracks hiding per
     * plugin.
     */
    @Override public void hidePlayer(Plugin plugin, Player player) { if (player != this) hidden.add(player.getUniqueId()); }
    @Override public void showPlayer(Plugin plugin, Player player) { hidden.remove(player.getUniqueId()); }
    public boolean canSee(Player player) { return !hidden.contains(player.getUniqueId()); }
    @Override public InetSocketAddress getAddress() { return address; }
    @Override public Location getLocation() { return location; }

    @Override
    public boolean teleport(Location to) {
        // No PlayerTeleportEvent fires here, unlike Bukkit, so listeners never see or cancel a
        // teleport.
        location = to;
        server.print(name + " is now at " + StandInServer.format(to));
        return true;
    }

    /** Closing the view that is open fires its close event first, as a client switching screens does. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (view != null) server.callEvent(new InventoryCloseEvent(this));
        view = new InventoryView(inventory);
        server.printInventory(name + " opens", inventory);
        return view;
    }

    @Override
    public void closeInventory() {
        if (view == null) return;
        server.callEvent(new InventoryCloseEvent(this));
        view = null;
        server.print(name + " closes the inventory");
    }

    @Override public InventoryView getOpenInventory() { return view; }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public Inventory getEnderChest() { return enderChest; }

    @Override
    public void kickPlayer(String message) {
        // Unlike Bukkit, no PlayerKickEvent fires before the disconnect.
        server.print(name + " was kicked: " + StandInServer.strip(message));
        server.disconnect(this);
    }

    @Override public double getHealth() { return health; }
    @Override public double getMaxHealth() { return 20; }

    /** Health reaching 0 is a death; the player then respawns where he stands with full health and food. */
    @Override
    public void setHealth(double value) {
        // Bukkit throws for a value outside 0 to max health; this stub clamps it, and on death
        // respawns at once with no respawn event.
        health = Math.max(0, Math.min(value, getMaxHealth()));
        if (health > 0) return;
        server.callEvent(new PlayerDeathEvent(this));
        server.print(name + " died" + (lastDamager != null ? ", killed by " + lastDamager.getName() : ""));
        lastDamager = null;
        health = getMaxHealth();
        food = 20;
    }

    /**
     * Fire is not modelled: the ticks are dropped.
     */
    @Override public void setFireTicks(int ticks) { }
    @Override public int getFoodLevel() { return food; }
    @Override public void setFoodLevel(int value) { food = value; }
    @Override public void setSaturation(float value) { saturation = value; }
    @Override public int getLevel() { return level; }
    @Override public float getExp() { return exp; }
    @Override public GameMode getGameMode() { return mode; }
    @Override public void setGameMode(GameMode value) { mode = value; }
    @Override public boolean getAllowFlight() { return allowFlight; }

    @Override
    public void setAllowFlight(boolean value) {
        allowFlight = value;
        if (!value) flying = false;
    }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = value;
    }

    @Override public Player getKiller() { return lastDamager; }
}
