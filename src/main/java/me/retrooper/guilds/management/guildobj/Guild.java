/*
 * Holds a guild's name, owner, visibility, member UUIDs and a level. Every constructor appends the
 * owner to the member list, so the list can hold duplicates. getMembers hides them, and every
 * membership check and online lookup goes through it.
 */
package me.retrooper.guilds.management.guildobj;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import me.retrooper.guilds.Main;
import me.retrooper.guilds.mojangutils.MojangUtils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class Guild {

	private String name;
	private UUID owner;
	private GuildVisibility visibility;
	private ArrayList<UUID> members;
	private double level = 1.0;

	/**
	 * The caller's list is kept and the owner appended to it, so that list is changed. An owner
	 * already in it becomes a duplicate.
	 */
	public Guild(String name, UUID owner, GuildVisibility visibility, ArrayList<UUID> members, double level) {

		this.name = name;
		this.owner = owner;
		this.visibility = visibility;
		this.members = members;
		this.members.add(owner);
		this.level = level;
	}

	/**
	 * Level keeps its default of 1.0.
	 */
	public Guild(String name, UUID owner, GuildVisibility visibility, ArrayList<UUID> members) {

		this.name = name;
		this.owner = owner;
		this.visibility = visibility;
		this.members = members;
		this.members.add(owner);

	}

	public Guild(String name, UUID owner, GuildVisibility visibility, double level) {

		this.name = name;
		this.owner = owner;
		this.visibility = visibility;
		this.members = new ArrayList<>();
		this.members.add(owner);
		this.level = level;

	}

	public Guild(String name, UUID owner, GuildVisibility visibility) {
		this.name = name;
		this.owner = owner;
		this.visibility = visibility;
		this.members = new ArrayList<>();
		this.members.add(owner);
	}

	public String getName() {
		return name;
	}

	public UUID getOwner() {
		return owner;
	}

	public void setOwner(UUID uuid) {
		this.owner = uuid;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Goes through getLevel, so the stored value is rounded before the delta is added.
	 */
	public void increaseLevel(double delta) {
		setLevel(getLevel() + delta);
	}

	public void decreaseLevel(double delta) {
		setLevel(getLevel() - delta);
	}

	// Rounds the stored level to three decimal places
	public double getLevel() {
		DecimalFormat format = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.ROOT));
		if ((level + "") != format.format(level)) {
			// The root locale keeps '.' as the decimal sign so parseDouble accepts it. For
			// example, 1.23456 formats to "1.235" and the field becomes 1.235.
			level = Double.parseDouble(format.format(level));
		}
		return level;
	}

	public void setLevel(double level) {
		this.level = level;
	}

	public GuildVisibility getVisibility() {
		return visibility;
	}

	public void setVisibility(GuildVisibility visibility) {
		this.visibility = visibility;
	}

	// Members without duplicates, as a new list
	public ArrayList<UUID> getMembers() {
		// Keeps the first occurrence of each UUID in its original order.
		ArrayList<UUID> finalized = new ArrayList<>();
		for (UUID m : members) {
			if (finalized.contains(m)) {
				continue;
			}
			finalized.add(m);
		}
		return finalized;
	}

	public ArrayList<String> getMembersAsNames() {
		ArrayList<String> names = new ArrayList<>();
		for (UUID m : getMembers()) {
			// Makes one MojangUtils lookup per distinct member.
			String name = MojangUtils.getOfflinePlayerName(Main.getInstance().uuidToString(m));
			names.add(name);
		}
		return names;
	}

	public ArrayList<Player> getOnlineMembers() {
		ArrayList<Player> ps = new ArrayList<>();
		for (Player memb : Bukkit.getOnlinePlayers()) {
			// The deduplicated list is rebuilt for every online player.
			if (getMembers().contains(memb.getUniqueId())) {
				ps.add(memb);
			}
		}
		return ps;
	}

	public boolean containsUUID(UUID uuid) {
		return getMembers().contains(uuid);
	}

	public boolean containsUUID(String uuid) {
		uuid = Main.getInstance().uuidToString(uuid);
		for (UUID u : getMembers()) {
			if (uuid.equals(Main.getInstance().uuidToString(u))) {
				return true;
			}
		}
		return false;
	}

	public boolean containsPlayer(Player p) {
		return containsUUID(p.getUniqueId());
	}

	/**
	 * No duplicate check; GuildManager.add checks before calling.
	 */
	public void addUUID(UUID uuid) {
		members.add(uuid);
	}

	public void addPlayer(Player p) {
		members.add(p.getUniqueId());
	}

	public void removePlayer(Player p) {
		// ArrayList.remove drops only the first occurrence, so a duplicated UUID is still listed
		// by getMembers.
		members.remove(p.getUniqueId());
	}

	public void removeUUID(UUID uuid) {
		members.remove(uuid);
	}

}
