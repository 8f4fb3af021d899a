/*
 * Bukkit listener that tells a player's guildmates when the player joins or leaves, and sends chat
 * to a guild channel with a per-player cooldown. On join and quit it writes the player's entries
 * in Main's guildChat map, and on join also in its pendingInvites map. Chat reads guildChat to
 * choose the guild whose online members get the message.
 */
package me.retrooper.guilds.events;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.retrooper.guilds.Main;
import me.retrooper.guilds.management.guildobj.Guild;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class GuildEventManager implements Listener {
	@EventHandler
	public void onJoin(PlayerJoinEvent e) {
		Main.getInstance().guildChat.put(e.getPlayer().getUniqueId(), null);
		Main.getInstance().getGuildManager().getGuilds().forEach(g -> {
			if (g.containsPlayer(e.getPlayer())) {
				g.getOnlineMembers().forEach(member -> member.sendMessage(ChatColor.AQUA + e.getPlayer().getName()
						+ ChatColor.DARK_AQUA + " joined the server.(" + ChatColor.GOLD + g.getName()
						+ ChatColor.GREEN + ") " + ChatColor.DARK_RED + g.getOnlineMembers().size() + ChatColor.RED
						+ "/" + ChatColor.DARK_RED + g.getMembers().size()));
			}

		});
		Main.getInstance().pendingInvites.put(e.getPlayer().getUniqueId(), "");
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent e) {
		Main.getInstance().guildChat.put(e.getPlayer().getUniqueId(), null);
		Main.getInstance().getGuildManager().getGuilds().forEach(g -> {
			if (g.containsPlayer(e.getPlayer())) {
				// The online count subtracts one for the leaving player, who is still counted
				// among the online members while the quit is handled.
				g.getOnlineMembers()
						.forEach(member -> member.sendMessage(ChatColor.AQUA + e.getPlayer().getName() + ChatColor.RED
								+ " left the server.(" + ChatColor.DARK_RED + g.getName() + ChatColor.DARK_AQUA
								+ ") " + ChatColor.DARK_RED + (g.getOnlineMembers().size() - 1) + ChatColor.RED + "/"
								+ ChatColor.DARK_RED + g.getMembers().size()));
			}

		});
	}

	// Time (ms) from which each player may chat again
	public ConcurrentHashMap<UUID, Long> lastChat = new ConcurrentHashMap<>();

	@EventHandler
	public void onChat(AsyncPlayerChatEvent e) {
		// A player's first message stores the current time, so the cooldown check below passes.
		if (lastChat.get(e.getPlayer().getUniqueId()) == null) {
			lastChat.put(e.getPlayer().getUniqueId(), System.currentTimeMillis());
		}
		// Example: a message accepted at t=1000 sets the next allowed time to 1750. A message at
		// 1500 is refused and moves that time to 1800.
		if (lastChat.get(e.getPlayer().getUniqueId()) <= System.currentTimeMillis()) {
			Guild guild = Main.getInstance().guildChat.get(e.getPlayer().getUniqueId());
			if (guild != null) {

				guild.getOnlineMembers().forEach(memb -> {
					memb.sendMessage(ChatColor.GOLD + "[" + ChatColor.DARK_PURPLE + guild.getName() + ChatColor.GOLD
							+ "] " + ChatColor.AQUA + e.getPlayer().getName() + ChatColor.DARK_GREEN + ": "
							+ ChatColor.DARK_AQUA + e.getMessage());
					// The event is cancelled from inside the loop, so it is cancelled only when
					// the guild has at least one online member.
					e.setCancelled(true);
				});
			}
			lastChat.put(e.getPlayer().getUniqueId(), System.currentTimeMillis() + 750);
		} else {
			e.getPlayer().sendMessage(ChatColor.RED + "Please slow down, you are chatting too fast!");
			// Each message sent too fast adds another 50 ms to the wait.
			lastChat.put(e.getPlayer().getUniqueId(), lastChat.get(e.getPlayer().getUniqueId()) + 50);
			e.setCancelled(true);
		}
	}
}
