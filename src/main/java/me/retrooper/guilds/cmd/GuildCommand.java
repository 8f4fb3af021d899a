/*
 * Runs the /guilds command for players, choosing a branch by argument count and then by the first
 * argument. With no arguments it lists the sender's guilds. With two it handles delete, members,
 * chat, accept, join, leave and info; with three it handles create, invite and kick. The branches
 * work on state reached through the Main singleton: the GuildManager for lookup and membership,
 * guildChat for chat-channel toggles, and pendingInvites, which invite fills and accept drains.
 * Every path returns true, so Bukkit never shows the command's usage text.
 */
package me.retrooper.guilds.cmd;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import me.retrooper.guilds.Main;
import me.retrooper.guilds.management.guildobj.Guild;
import me.retrooper.guilds.management.guildobj.GuildVisibility;
import me.retrooper.guilds.mojangutils.MojangUtils;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class GuildCommand implements CommandExecutor {
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Non-player senders, such as the console, only get an explanation and fall through to the
        // final return true.
        if (!(sender instanceof Player)) {
            onlyPlayers(sender);
        } else {
            Player p = (Player) sender;
            if (args.length == 0) {
                ArrayList<Guild> yourGuilds = new ArrayList<Guild>();
                // Collects each guild whose membership check matches the sender, in the
                // GuildManager's order.
                Main.getInstance().getGuildManager().getGuilds().forEach(g -> {
                    if (g.containsPlayer(p)) {
                        yourGuilds.add(g);
                    }
                });
                String msg = ChatColor.DARK_GREEN + "You are in these guilds:\n";
                String guildNames = "";
                if (yourGuilds.isEmpty()) {
                    p.sendMessage(ChatColor.DARK_RED + "You are not in any guilds!");
                    return true;
                }
                for (Guild guild : yourGuilds) {
                    // Each name is prefixed with ", " and the first two characters are cut
                    // afterwards: Alpha and Beta give ", Alpha, Beta" and then "Alpha, Beta". The
                    // empty case returned earlier, so there is always a prefix to cut.
                    guildNames += ", " + guild.getName();
                }
                guildNames = guildNames.substring(2);
                p.sendMessage(msg + ChatColor.GOLD + guildNames);
                return true;
            }
            // Argument counts other than 0, 2 and 3 match no branch and only reach the final
            // return true.
            if (args.length == 2) {
                if (args[0].equalsIgnoreCase("delete")) {
                    String guildName = args[1];
                    Guild guild = Main.getInstance().getGuildManager().getGuild(guildName);
                    if (guild != null) {
                        // && binds tighter than ||, so this reads as (owner and member) or admin
                        // permission; holders of advancedguilds.admin can delete any guild.
                        if (guild.getOwner().equals(p.getUniqueId()) && guild.containsPlayer(p) || p.hasPermission("advancedguilds.admin")) {
                            p.sendMessage(ChatColor.GREEN + "You successfully deleted the guild " + ChatColor.GOLD + guild.getName());
                            // Players whose chat channel is this guild, compared by name ignoring
                            // case, are switched off by putting null. Replacing the value of an
                            // existing key is not a structural change, so doing it while iterating
                            // keySet does not throw ConcurrentModificationException.
                            for (UUID u : Main.getInstance().guildChat.keySet()) {
                                if (Main.getInstance().guildChat.get(u) != null && Main.getInstance().guildChat.get(u).getName().equalsIgnoreCase(guildName)) {
                                    Main.getInstance().guildChat.put(u, null);
                                    if (Bukkit.getPlayer(u) != null) {
                                        Bukkit.getPlayer(u).sendMessage(ChatColor.DARK_RED + "The guild " + guildName + " has been deleted.");
                                    }
                                }
                            }
                            // Online members are told while the guild is still registered with the
                            // manager.
                            guild.getMembers().forEach(u -> {
                                if (Bukkit.getPlayer(u) != null) {
                                    Bukkit.getPlayer(u).sendMessage(ChatColor.RED + "The guild " + ChatColor.DARK_RED + guild.getName() + ChatColor.RED + " has been deleted!");
                                }
                            });
                            // Deletion runs last, after chat channels are cleared and members are
                            // notified.
                            Main.getInstance().getGuildManager().delete(guild);
                            return true;
                        } else {
                            p.sendMessage(ChatColor.RED + "You are not allowed to delete this guild.");
                        }
                    } else {
                        p.sendMessage(ChatColor.RED + "The guild " + ChatColor.DARK_RED + guildName + " does not exist!");
                    }

                } else if (args[0].equalsIgnoreCase("members")) {
                    String guildName = args[1];
                    String memberUUIDs = "";
                    Guild guild = Main.getInstance().getGuildManager().getGuild(guildName);
                    if (guild != null) {
                        // Sends the raw member UUIDs joined by commas, with the leading comma cut:
                        // members u1 and u2 give "u1,u2". An unknown guild gets no reply.
                        for (UUID u : guild.getMembers()) {
                            memberUUIDs += "," + u.toString();
                        }
                        memberUUIDs = memberUUIDs.substring(1);
                        p.sendMessage(memberUUIDs);
                        return true;
                    }
                } else if (args[0].equalsIgnoreCase("chat")) {
                    String guildName = args[1];
                    Guild guild = Main.getInstance().getGuildManager().getGuild(guildName);
                    if (guild != null) {
                        if (guild.containsPlayer(p)) {
                            // Reference comparison works because the stored value is the object
                            // that getGuild returned. The subcommand therefore toggles: the first
                            // use joins the channel, a second use with the same guild leaves it,
                            // and naming another guild switches to that one.
                            if (Main.getInstance().guildChat.get(p.getUniqueId()) == guild) {
                                Main.getInstance().guildChat.put(p.getUniqueId(), null);
                                p.sendMessage(ChatColor.RED + "You left the " + ChatColor.DARK_RED + guild.getName() + ChatColor.RED + " chat channel.");
                            } else {
                                Main.getInstance().guildChat.put(p.getUniqueId(), guild);
                                p.sendMessage(ChatColor.DARK_GREEN + "You joined the " + ChatColor.DARK_RED + guild.getName() + ChatColor.DARK_GREEN + " chat channel.");
                            }
                        } else {
                            p.sendMessage(ChatColor.RED + "You cannot chat in the " + ChatColor.DARK_RED + guild.getName() + ChatColor.RED + " guild channel.");
                        }
                    } else {
                        p.sendMessage(ChatColor.RED + "Could not find the guild " + ChatColor.DARK_RED + guildName);
                    }
                } else if (args[0].equalsIgnoreCase("accept")) {
                    String guildName = args[1];
                    Guild guild = Main.getInstance().getGuildManager().getGuild(guildName);
                    if (guild != null) {
                        String invites = Main.getInstance().pendingInvites.get(p.getUniqueId());
                        // Null and empty both mean no pending invites, so accept fails unless
                        // invite ran for this player since the plugin was enabled.
                        if (invites != null && !invites.isEmpty()) {
                            // Invites to other guilds, and those that could not be accepted, are kept as pending
                            String keptInvites = ":";
                            // Splitting ":Alpha:Beta" yields an empty first token, which is
                            // skipped below, so the stored string works whether or not it starts
                            // with ':'.
                            for (String gStr : invites.split(":")) {
                                if (!gStr.isEmpty()) {
                                    Guild g = Main.getInstance().getGuildManager().getGuild(gStr);
                                    if (g != null) {
                                        // Only entries whose name equals the requested one,
                                        // ignoring case, are consumed; a successful join leaves
                                        // that entry out of keptInvites.
                                        if (g.getName().equalsIgnoreCase(guildName)) {
                                            if (!g.containsUUID(p.getUniqueId())) {
                                                // The trimmed name from the invite list is passed to
                                                // add, not the typed argument.
                                                Main.getInstance().getGuildManager().add(p.getUniqueId(), gStr.trim());
                                                p.sendMessage(ChatColor.GREEN + "You have joined the " + ChatColor.DARK_RED + g.getName() + ChatColor.GREEN + " guild.");
                                                g.getOnlineMembers().forEach(pls -> {
                                                    pls.sendMessage(ChatColor.GOLD + p.getName() + ChatColor.GREEN + " joined the guild!");
                                                });
                                            } else {
                                                keptInvites += ":" + gStr;
                                                p.sendMessage(ChatColor.RED + "You cannot join a guild you are already in." );
                                            }
                                        } else {
                                            keptInvites += ":" + gStr;
                                        }
                                    } else {
                                        keptInvites += ":" + gStr;
                                        p.sendMessage(ChatColor.RED + "Could not find the guild " + ChatColor.DARK_RED + gStr);
                                    }
                                }
                            }
                            // keptInvites starts as ':' and each kept name adds ':' plus the name.
                            // Keeping Alpha and Beta builds "::Alpha:Beta", stored as
                            // ":Alpha:Beta"; keeping nothing stores an empty string.
                            keptInvites = keptInvites.substring(1);
                            // The rebuilt list is stored even when no invite named the requested
                            // guild, which leaves every invite pending.
                            Main.getInstance().pendingInvites.put(p.getUniqueId(), keptInvites);
                            return true;
                        } else {
                            p.sendMessage(ChatColor.RED + "You have no invites to a guild.");
                        }
                    } else {
                        p.sendMessage(ChatColor.RED + "Could not find the guild " + ChatColor.DARK_RED + guildName);
                    }
                } else if (args[0].equalsIgnoreCase("join")) {
                    String guildName = args[1];
                    Guild guild = Main.getInstance().getGuildManager().getGuild(guildName);
                    if (guild != null) {
                        if (guild.containsPlayer(p)) {
                            p.sendMessage(ChatColor.RED + "You cannot join a guild you are already in.");
                        } else if (guild.getVisibility().equals(GuildVisibility.PUBLIC)) {
                            Main.getInstance().getGuildManager().add(p.getUniqueId(), guildName);
                            p.sendMessage(ChatColor.GREEN + "You joined the " + ChatColor.GOLD + guild.getName() + ChatColor.GREEN + " guild.");
                            // The guild is looked up again and its online members are read after
                            // add, so the notice goes to the guild as it stands after the join.
                            Main.getInstance().getGuildManager().getGuild(guildName).getOnlineMembers().forEach(pls -> {
                                pls.sendMessage(ChatColor.GOLD + p.getName() + ChatColor.GREEN + " joined the guild!");
                            });
                        } else {
                            p.sendMessage(ChatColor.RED + "You are not allowed to join " + ChatColor.DARK_RED + guild.getName() + ChatColor.RED + ", because it is private.");
                        }
                    } else {
                        p.sendMessage(ChatColor.RED + "Could not find the guild " + ChatColor.DARK_RED + guildName);
                    }
                } else if (args[0].equalsIgnoreCase("leave")) {
                    String guildName = args[1];
                    Guild guild = Main.getInstance().getGuildManager().getGuild(guildName);
                    // An unknown guild, or a sender who is not a member, gets no reply and only
                    // reaches the final return true.
                    if (guild != null && guild.containsPlayer(p)) {
                        Main.getInstance().getGuildManager().remove(p.getUniqueId(), guildName);
                        guild.getOnlineMembers().forEach(member -> {
                            member.sendMessage(ChatColor.RED + p.getName() + " left " + ChatColor.DARK_RED + guild.getName());
                        });
                        p.sendMessage(ChatColor.RED + "You left " + ChatColor.DARK_RED + guild.getName());
                    }
                } else if (args[0].equalsIgnoreCase("info")) {
                    String guildName = args[1];
                    Guild guild = Main.getInstance().getGuildManager().getGuild(guildName);
                    if (guild != null) {
                        String name = guild.getName();
                        // The online count comes from getOnlineMembers and the total from the full
                        // member list; \n separates the lines within one message.
                        int online = guild.getOnlineMembers().size();
                        int total = guild.getMembers().size();
                        p.sendMessage(new StringBuilder().append(ChatColor.GOLD).append(name).append("\n").append(ChatColor.DARK_AQUA).append("Owner: ").append(MojangUtils.getOfflinePlayerName(guild.getOwner().toString())).append("\n").append(ChatColor.GREEN).append("Online Members: ").append(online).append("\n").append("Members: ").append(total).toString());
                    } else {
                        p.sendMessage(ChatColor.RED + "Could not find the guild " + ChatColor.DARK_RED + guildName);
                    }
                }
            } else if (args.length == 3) {
                // Unlike the other subcommands, "create" is compared case-sensitively, so only the
                // lowercase word matches.
                if (args[0].equals("create")) {
                    String name = args[1];
                    // The checks run in this order: at least 3 characters, fewer than 3 owned
                    // guilds, at most 12 characters, then a free name. A 2-character name is
                    // refused before the owned count is computed.
                    if (name.length() < 3) {
                        p.sendMessage(ChatColor.RED + "The guild name must be atleast " + ChatColor.DARK_RED + 3 + ChatColor.RED + " characters long.");
                        return true;
                    }
                    // An AtomicInteger is used because the lambda cannot assign a local int. It
                    // counts the guilds the sender owns, so a player who owns three is refused.
                    final AtomicInteger guildCount = new AtomicInteger();
                    Main.getInstance().getGuildManager().getGuilds().forEach(g -> {
                        if (g.getOwner().equals(p.getUniqueId())) {
                            guildCount.incrementAndGet();
                        }
                    });
                    if (guildCount.get() >= 3) {
                        p.sendMessage(ChatColor.RED + "You are not allowed to create more than 3 guilds.");
                        return true;
                    }
                    if (name.length() > 12) {
                        p.sendMessage(ChatColor.RED + "The guild name " + ChatColor.DARK_RED + name + ChatColor.RED + " is too long, the maximum length is 12 characters");
                        return true;
                    }
                    if (Main.getInstance().getGuildManager().getGuild(name) == null) {
                        String visibilityStr = args[2];
                        // Visibility text that matches no constant name, compared ignoring case,
                        // falls back to PUBLIC.
                        GuildVisibility vis = GuildVisibility.PUBLIC;
                        for (GuildVisibility val : GuildVisibility.values()) {
                            if (val.name().equalsIgnoreCase(visibilityStr)) {
                                vis = val;
                                break;
                            }
                        }
                        // create receives the Player itself, with the validated name and
                        // visibility.
                        Main.getInstance().getGuildManager().create(name, p, vis);
                        p.sendMessage(ChatColor.GREEN + "You successfully created the guild " + ChatColor.GOLD + name);
                        return true;
                    } else {
                        // The existing guild's stored name is shown, so its own capitalisation
                        // appears rather than the typed one.
                        p.sendMessage(ChatColor.RED + "The guild named " + ChatColor.DARK_RED + Main.getInstance().getGuildManager().getGuild(args[1]).getName() + ChatColor.RED + " already exists, please use a different name.");
                    }
                } else if (args[0].equalsIgnoreCase("invite")) {
                    String guildName = args[2];
                    String pName = args[1];
                    // Self-invites are caught by comparing names ignoring case, before any lookup.
                    if (p.getName().equalsIgnoreCase(pName)) {
                        p.sendMessage(ChatColor.DARK_RED + "You cannot invite yourself.");
                        return true;
                    }
                    // An offline or unknown name gets the message in the outer else branch.
                    if (Bukkit.getPlayer(pName) != null) {
                        Player target = Bukkit.getPlayer(pName);
                        if (target == null) {
                            p.sendMessage(ChatColor.RED + "You cannot invite " + pName + ", because that player is not online.");
                            return true;
                        }
                        Guild guild = Main.getInstance().getGuildManager().getGuild(guildName);
                        if (guild != null) {
                            // The inviter must belong to the guild or hold advancedguilds.admin.
                            if (!guild.containsPlayer(p) && !p.hasPermission("advancedguilds.admin")) {
                                p.sendMessage(ChatColor.RED + "You are not allowed to invite players to " + ChatColor.DARK_RED + guild.getName());
                                return true;
                            }
                            if (guild.containsPlayer(target)) {
                                p.sendMessage(ChatColor.RED + "You cannot invite " + target.getName() + ", they are already in the " + guild.getName() + " guild.");
                                return true;
                            }
                            // Pending invites are stored as guild names separated by ':'
                            String invites = Main.getInstance().pendingInvites.get(target.getUniqueId());
                            // With no earlier invites the string becomes ":", then "::Alpha", then
                            // ":Alpha". With ":Alpha" already stored, the leading ':' is cut,
                            // giving "Alpha:Beta" once Beta is added. Inviting to the same guild
                            // twice appends its name again.
                            if (invites != null && invites.startsWith(":")) {
                                invites = invites.substring(1);
                            }
                            if (invites == null || invites.isEmpty()) {
                                invites = ":";
                            }
                            invites += ":" + guild.getName();
                            if (invites.startsWith(":")) {
                                invites = invites.substring(1);
                            }
                            // Replaces the whole entry, which accept later splits on ':'.
                            Main.getInstance().pendingInvites.put(target.getUniqueId(), invites);
                            p.sendMessage(ChatColor.GREEN + "You invited " + ChatColor.GOLD + target.getName() + ChatColor.GREEN + " to " + ChatColor.DARK_RED + guild.getName());
                            target.sendMessage(ChatColor.DARK_GREEN + "You have been invited to join " + ChatColor.GOLD + guild.getName());
                        } else {
                            p.sendMessage(ChatColor.RED + "Could not find the guild " + ChatColor.DARK_RED + guildName);
                        }
                    } else {
                        p.sendMessage(ChatColor.RED + "The player " + ChatColor.DARK_RED + pName + ChatColor.RED + " is currently offline.");
                    }

                } else if (args[0].equalsIgnoreCase("kick")) {
                    String playerName = args[1];
                    String guildName = args[2];
                    Guild guild = Main.getInstance().getGuildManager().getGuild(guildName);
                    if (guild != null) {
                        // The looked-up id is compared with the hyphen-free form from
                        // Main.uuidToString, so a self-kick is caught only when both sides use
                        // that same text.
                        String u = MojangUtils.getOfflinePlayerUUID(playerName);
                        if (Main.getInstance().uuidToString(p.getUniqueId()).equals(u)) {
                            p.sendMessage(ChatColor.RED + "You cannot kick yourself!");
                            return true;
                        }
                        // A null lookup enters this branch and gets "Could not kick"; a known id
                        // that is not a member gets "Could not find".
                        if (u == null || guild.containsUUID(u)) {
                            if (u != null) {
                                // Only the owner can kick; unlike delete and invite, admin
                                // permission gives no way around this.
                                if (guild.getOwner().equals(p.getUniqueId())) {
                                    // The String overload of remove is used here, with the id text
                                    // returned by MojangUtils.
                                    Main.getInstance().getGuildManager().remove(u, guildName);
                                    p.sendMessage(ChatColor.RED + "You kicked " + ChatColor.DARK_RED + playerName + ChatColor.RED + " from the guild.");
                                    // The kicked player is told only if they are online under the
                                    // typed name.
                                    if (Bukkit.getPlayer(playerName) != null) {
                                        Bukkit.getPlayer(playerName).sendMessage(ChatColor.RED + "You have been kicked from " + ChatColor.DARK_RED + guild.getName());
                                    }
                                } else {
                                    p.sendMessage(ChatColor.RED + "You are not allowed to do that.");
                                }
                            } else {
                                p.sendMessage(ChatColor.RED + "Could not kick " + playerName);
                            }
                        } else {
                            p.sendMessage(ChatColor.RED + "Could not find " + playerName + " in " + guild.getName());
                        }
                    } else {
                        p.sendMessage(ChatColor.RED + "Could not find the guild " + ChatColor.DARK_RED + guildName);
                    }
                }
            }
        }
        // Every branch ends here with true, including unknown subcommands and wrong argument
        // counts.
        return true;

    }

    /**
     * Called only for non-player senders.
     */
    private void onlyPlayers(CommandSender s) {
        s.sendMessage(ChatColor.RED + "This command only works for players. Only players can create guilds!");
    }
}
