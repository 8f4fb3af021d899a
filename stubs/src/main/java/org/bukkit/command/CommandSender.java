// Stand-in for the Bukkit server API: only what the guild plug-in calls, with the real kind and signatures.
package org.bukkit.command;

public interface CommandSender {
	void sendMessage(String message);

	boolean hasPermission(String name);

	String getName();
}
