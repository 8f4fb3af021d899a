/*
 * Bukkit plugin entry point that holds the shared guild state and keeps guilds in the plugin
 * config. onEnable stores the static instance, writes the default config, loads guilds from the
 * "guilds.data" string list into a new GuildManager, creates empty chat-channel and invite maps,
 * then registers the /guilds executor and the event listener. onDisable writes guilds back through
 * storeGuildsData, whose colon-separated format getStoredGuilds reads in the same field order. The
 * chat and invite maps are never written to the config here, so they start empty on each enable.
 */
package me.retrooper.guilds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import me.retrooper.guilds.cmd.GuildCommand;
import me.retrooper.guilds.events.GuildEventManager;
import me.retrooper.guilds.management.GuildManager;
import me.retrooper.guilds.management.guildobj.Guild;
import me.retrooper.guilds.management.guildobj.GuildVisibility;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {
    private static Main instance;
    private GuildManager guildManager;
    /**
     * Maps a player UUID to the guild whose chat channel they toggled on; GuildCommand puts null,
     * rather than removing the key, when a player leaves the channel or the guild is deleted.
     */
    public HashMap<UUID, Guild> guildChat;
    /**
     * Maps an invitee UUID to a ':'-separated list of guild names, written by the invite
     * subcommand and consumed by accept.
     */
    public HashMap<UUID, String> pendingInvites;

    public void onEnable() {
        instance = this;
        saveDefaultConfig();
        guildManager = new GuildManager();
        // Guilds are loaded before the command executor is registered, so the first command
        // already sees the stored guilds.
        guildManager.guilds = getStoredGuilds();
        guildChat = new HashMap<UUID, Guild>();
        pendingInvites = new HashMap<UUID, String>();
        Bukkit.getPluginCommand("guilds").setExecutor(new GuildCommand());
        Bukkit.getPluginManager().registerEvents(new GuildEventManager(), this);
    }

    public void onDisable() {
        storeGuildsData();
    }

    public static Main getInstance() {
        return instance;
    }

    public GuildManager getGuildManager() {
        return guildManager;
    }

    public String uuidToString(UUID uuid) {
        return uuid.toString().replace("-", "").trim();
    }

    public String uuidToString(String uuid) {
        return uuid.replace("-", "").trim();
    }

    // Each guild is stored as name:owner:visibility:members:level, members separated by commas
    public void storeGuildsData() {
        List<String> data = new ArrayList<String>();
        getGuildManager().getGuilds().forEach(g -> {
            // The owner is written first and skipped among the members, so it appears once: owner
            // A with members [A, B] gives "A,B".
            String formattedMembers = g.getOwner().toString();
            for (UUID u : g.getMembers()) {
                if (!u.equals(g.getOwner())) {
                    formattedMembers += "," + u.toString();
                }
            }
            String format = g.getName() + ":" + g.getOwner().toString() + ":" + g.getVisibility().name() + ":" + formattedMembers + ":" + g.getLevel();
            data.add(format);
        });
        getConfig().set("guilds.data", data);
        saveConfig();
    }

    public ArrayList<Guild> getStoredGuilds() {
        List<String> data = getConfig().getStringList("guilds.data");
        ArrayList<Guild> guilds = new ArrayList<Guild>();
        for (String guildData : data) {
            int fieldIndex = 0;
            String name = "";
            UUID owner = null;
            GuildVisibility vis = GuildVisibility.NULL;
            ArrayList<UUID> members = new ArrayList<UUID>();
            double level = 1.0;
            // Tokens are read by position. For "Alpha:<owner>:public:<a>,<b>:2.5" this gives
            // visibility PUBLIC (matched ignoring case), two members and level 2.5. A missing or
            // unparsable level leaves 1.0.
            for (String token : guildData.split(":")) {
                if (fieldIndex == 0) {
                    name = token;
                } else if (fieldIndex == 1) {
                    owner = UUID.fromString(token.trim());
                } else if (fieldIndex == 2) {
                    for (GuildVisibility visibility : GuildVisibility.values()) {
                        if (visibility.name().equalsIgnoreCase(token.trim())) {
                            vis = visibility;
                            break;
                        }
                    }
                    // NULL marks that no constant matched, so unknown visibility text falls back
                    // to PUBLIC.
                    if (vis.equals(GuildVisibility.NULL)) {
                        vis = GuildVisibility.PUBLIC;
                    }
                } else if (fieldIndex == 3) {
                    for (String membStr : token.split(",")) {
                        // A malformed UUID here or in the owner field throws
                        // IllegalArgumentException, which propagates out of this method.
                        members.add(UUID.fromString(membStr));
                    }
                } else if (fieldIndex == 4) {
                    fieldIndex = 0;
                    try {
                        level = Double.parseDouble(token);
                    } catch (Exception ex) {
                        level = 1.0;
                    }
                }
                fieldIndex++;
            }
            guilds.add(new Guild(name, owner, vis, members, level));
        }
        return guilds;
    }
}
