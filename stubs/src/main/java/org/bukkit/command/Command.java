// Stand-in for the Bukkit server API: only what the guild plug-in calls, with the real kind and signatures.
package org.bukkit.command;

public abstract class Command {
	public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);
}
