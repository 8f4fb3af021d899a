// Stand-in for the Bukkit server API: only what the guild plug-in calls, with the real kind and signatures.
package org.bukkit.command;

public interface CommandExecutor {
	boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
