/*
 * Routes three commands: upreload reloads the plugin, upadmin opens the config GUI, and dordavia
 * opens the sender's own profile or, given one name, another player's. Each branch checks the
 * sender type, the permission and the relevant config switch before it acts, and it replies with a
 * configured message when it refuses. A name that isn't online is looked up on an async task, and
 * control then returns to the main thread to reply and open the GUI.
 */
package com.dordavia;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles upreload, upadmin and dordavia, plus name completion for dordavia.
 */
public class CommandHandler implements CommandExecutor, TabCompleter {
    private final DordaVia plugin;

    public CommandHandler(DordaVia plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true on every handled path, refusals included, so Bukkit prints no usage text. It
     * returns false only for unmatched command names or for dordavia with two or more arguments.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        ConfigManager cm = plugin.getConfigManager();

        if (cmd.getName().equalsIgnoreCase("upreload")) {
            if (!sender.hasPermission("dordavia.reload")) {
                sender.sendMessage(cm.getMessage("general.no-permission"));
                return true;
            }
            plugin.reload();
            sender.sendMessage(cm.getMessage("general.reload-success"));
            return true;
        }

        if (cmd.getName().equalsIgnoreCase("upadmin")) {
            // The config GUI needs an in-game viewer, so the console is refused.
            if (!(sender instanceof Player)) {
                sender.sendMessage(cm.getMessage("general.player-only"));
                return true;
            }
            if (!sender.hasPermission("dordavia.admin")) {
                sender.sendMessage(cm.getMessage("general.no-permission"));
                return true;
            }
            plugin.getAdminGUIManager().openConfigGUI((Player) sender);
            return true;
        }

        if (cmd.getName().equalsIgnoreCase("dordavia")) {
            // The pattern variable binds player for the rest of the dordavia branch.
            if (!(sender instanceof Player player)) {
                sender.sendMessage(cm.getMessage("general.player-only"));
                return true;
            }

            if (args.length == 0) {
                if (!player.hasPermission("dordavia.use")) {
                    player.sendMessage(cm.getMessage("general.no-permission"));
                    return true;
                }
                // A missing key counts as enabled.
                if (!cm.getConfig().getBoolean("permissions.self-profile", true)) {
                    player.sendMessage(cm.getMessage("general.feature-disabled"));
                    return true;
                }
                player.sendMessage(cm.getMessage("profile.viewing-self"));
                plugin.getGuiManager().openProfile(player, player.getUniqueId());
                return true;
            }

            if (args.length == 1) {
                if (!player.hasPermission("dordavia.others")) {
                    player.sendMessage(cm.getMessage("general.no-permission"));
                    return true;
                }
                if (!cm.getConfig().getBoolean("permissions.others-profile", true)) {
                    player.sendMessage(cm.getMessage("profile.others-disabled"));
                    return true;
                }
                String targetName = args[0];
                // Bukkit's name lookup can match a partial name, so the message below uses the
                // resolved name rather than the typed one.
                Player onlineTarget = Bukkit.getPlayer(targetName);
                if (onlineTarget != null) {
                    player.sendMessage(cm.getMessage("profile.viewing-other").replace("{target}", onlineTarget.getName()));
                    plugin.getGuiManager().openProfile(player, onlineTarget.getUniqueId());
                    return true;
                }

                // Async lookup for offline player
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                    // A by-name offline lookup can block, which is why it runs off the main
                    // thread.
                    OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(targetName);
                    // A name that has never joined and is not online is treated as unknown to this
                    // server.
                    if (!offlineTarget.hasPlayedBefore() && !offlineTarget.isOnline()) {
                        // Replies and GUI opening are scheduled back onto the main thread, where
                        // Bukkit player calls belong.
                        plugin.getServer().getScheduler().runTask(plugin, () -> 
                            player.sendMessage(cm.getMessage("general.player-not-found").replace("{player}", targetName)));
                    } else {
                        UUID targetUUID = offlineTarget.getUniqueId();
                        plugin.getServer().getScheduler().runTask(plugin, () -> {
                            // Unlike the online path, this message uses the name as typed.
                            player.sendMessage(cm.getMessage("profile.viewing-other").replace("{target}", targetName));
                            plugin.getGuiManager().openProfile(player, targetUUID);
                        });
                    }
                });
                return true;
            }
        }
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        List<String> completions = new ArrayList<>();
        // Completes only the first argument and only for senders with dordavia.others. The match
        // is a case-insensitive prefix, so "bu" matches "Builder".
        if (cmd.getName().equalsIgnoreCase("dordavia") && args.length == 1 && sender.hasPermission("dordavia.others")) {
            String prefix = args[0].toLowerCase();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase().startsWith(prefix)) {
                    completions.add(p.getName());
                }
            }
        }
        // An empty list, not null, means no suggestions, rather than Bukkit's default completion
        // of player names.
        return completions;
    }
}
