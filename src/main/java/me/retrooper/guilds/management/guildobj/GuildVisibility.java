/*
 * Visibility values stored on a guild and given when one is created.
 */
package me.retrooper.guilds.management.guildobj;

public enum GuildVisibility {
	PRIVATE, PUBLIC, NULL;
}
