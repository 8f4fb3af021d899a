// Stand-in for the Bukkit server API: only what the guild plug-in calls, with the real kind and signatures.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server {
	PluginCommand getPluginCommand(String name);

	PluginManager getPluginManager();

	Player getPlayer(UUID id);

	Player getPlayer(String name);

	Collection<? extends Player> getOnlinePlayers();
}
