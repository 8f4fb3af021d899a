/*
 * Keeps every guild in an in-memory list and finds guilds by name, ignoring case. It creates,
 * replaces and deletes guilds and adds or removes members. Guild does not override equals, so
 * contains, indexOf and remove on the list match by object identity.
 */
package me.retrooper.guilds.management;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import me.retrooper.guilds.Main;
import me.retrooper.guilds.management.guildobj.Guild;
import me.retrooper.guilds.management.guildobj.GuildVisibility;

import org.bukkit.entity.Player;

public class GuildManager {

	public ArrayList<Guild> guilds = new ArrayList<>();

	public ArrayList<Guild> getGuilds() {
		return guilds;
	}

	public boolean doesUUIDOwnGuild(Guild g, UUID uuid) {
		// Compares the two string forms with hyphens removed.
		if (g.getOwner().toString().replace("-", "").trim().equals(uuid.toString().replace("-", "").trim())) {
			return true;
		}
		return false;
	}

	public boolean doesPlayerOwnGuild(Guild g, Player p) {
		return doesUUIDOwnGuild(g, p.getUniqueId());
	}

	/**
	 * If several guilds share a name ignoring case, the last match wins. Returns null when none
	 * matches.
	 */
	public Guild getGuild(String name) {
		AtomicReference<Guild> found = new AtomicReference<>();
		guilds.forEach(g -> {
			if (g.getName().equalsIgnoreCase(name)) {
				found.set(g);
			}
		});
		return found.get();
	}

	/**
	 * Adds the UUID only if it is not already a member, to every guild with a matching name.
	 */
	public void add(UUID uuid, String gName) {
		guilds.forEach(g -> {
			if (g.getName().equalsIgnoreCase(gName)) {
				if (!g.containsUUID(uuid)) {
					g.addUUID(uuid);
				}
			}
		});
	}

	public void remove(UUID uuid, String gName) {
		guilds.forEach(g -> {
			if (g.getName().equalsIgnoreCase(gName)) {
				if (g.containsUUID(uuid)) {
					g.removeUUID(uuid);
				}
			}
		});
	}

	/**
	 * Both the given string and each member UUID go through Main's uuidToString before comparing.
	 * Every match is removed; looping over getMembers is safe because it returns a new list.
	 */
	public void remove(String uuid, String gName) {
		for (Guild g : getGuilds()) {
			if (g.getName().equalsIgnoreCase(gName)) {
				if (g.containsUUID(uuid)) {
					uuid = Main.getInstance().uuidToString(uuid);
					for (UUID u : g.getMembers()) {
						if (uuid.equals(Main.getInstance().uuidToString(u))) {
							g.removeUUID(u);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns false when prev is not in the list, by identity. Otherwise the updated guild takes
	 * prev's slot.
	 */
	public boolean update(Guild prev, Guild updated) {
		if (doesGuildExist(prev)) {
			int index = 0;
			try {
				index = guilds.indexOf(prev);
			} catch (Exception ex) {
				return false;
			}

			guilds.set(index, updated);
			return true;
		}
		return false;
	}

	public void delete(Guild guild) {
		guilds.remove(guild);
	}

	public void create(String name, Player owner, GuildVisibility visibility) {
		guilds.add(new Guild(name, owner.getUniqueId(), visibility));
	}

	public boolean doesGuildExist(Guild guild) {
		return guilds.contains(guild);
	}

}
