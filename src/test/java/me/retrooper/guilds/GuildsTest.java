/*
 * Drives the guild plug-in end to end through StandInServer, with players joining, typing commands
 * and chatting, and the console output checked. Before each test a fresh server in a new temporary
 * folder loads the compiled classes from target/classes and points the plug-in's mojang-api
 * setting at the local profile service. After each test the server is stopped. Tests feed console
 * lines through run, which clears the captured output first, so each returned string holds only
 * what those lines printed, every line tagged with [name] of its receiver. Restart tests call stop
 * and start themselves in the same folder, so whatever was written there before the stop is read
 * back by the new server.
 */
package me.retrooper.guilds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import me.retrooper.guilds.management.GuildManager;
import me.retrooper.guilds.management.guildobj.Guild;
import me.retrooper.guilds.management.guildobj.GuildVisibility;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Each job as players and the console run it on the stand-in server, which loads the plug-in by its plugin.yml.
 */
class GuildsTest {
	/**
	 * A new empty folder per test, so accounts and plug-in data never leak between tests, yet stay
	 * put across a stop/start pair within one test.
	 */
	@TempDir
	File folder;
	/**
	 * Autoflush is set on the PrintStream wrapping this buffer, so each println lands here before
	 * run reads it.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private StandInServer server;

	@BeforeEach
	void start() throws Exception {
		// The constructor registers this server with Bukkit.setServer, so the static Bukkit calls
		// in id and in the plug-in reach it.
		server = new StandInServer(folder, new PrintStream(out, true, "UTF-8"));
		// Needs the plug-in already compiled with its plugin.yml into target/classes; "mojang-api"
		// is the setting load rewrites to the local profile service address before enabling.
		server.load(new File("target/classes"), "mojang-api");
	}

	@AfterEach
	void stop() {
		// Disables the plug-in and stops the profile service; after a test that restarted, this
		// stops the second server.
		server.stop();
	}

	/** Runs the console lines and returns what they printed. */
	private String run(String... lines) throws IOException {
		// Lines are handled in order, so each one sees the effects of the earlier ones.
		out.reset();
		for (String line : lines) {
			server.handle(line);
		}
		// Multi-line messages get the [name] prefix on every line, which is why expected texts
		// such as "[Alice] ...\n[Alice] ..." repeat it.
		return out.toString("UTF-8");
	}

	private void knights() throws IOException {
		// Alice owns the public guild Knights and Bob joins it; both stay online.
		run("join Alice", "join Bob", "Alice /guilds create Knights public", "Bob /guilds join Knights");
	}

	private static Guild guild(String name) {
		return Main.getInstance().getGuildManager().getGuild(name);
	}

	private static UUID id(String player) {
		return Bukkit.getPlayer(player).getUniqueId();
	}

	@Test
	void guildsSurviveARestart() throws Exception {
		knights();
		run("Alice /guilds create Secret private");
		guild("Knights").setLevel(2.34567);
		// Taken before the restart, because nobody is online in the new server until a join line
		// runs.
		UUID alice = id("Alice");
		UUID bob = id("Bob");
		Locale locale = Locale.getDefault();
		// Saving happens during stop, so running it under a German default locale, whose decimal
		// separator is a comma, checks that the stored level still reads back as 2.346; the
		// finally restores the locale for other tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			stop();
		} finally {
			Locale.setDefault(locale);
		}
		start();
		// Owner first, then the member who joined.
		assertEquals(Arrays.asList(alice, bob), guild("Knights").getMembers());
		assertEquals(GuildVisibility.PUBLIC, guild("Knights").getVisibility());
		// 2.34567 is expected back rounded to three decimals: 2.346.
		assertEquals(2.346, guild("Knights").getLevel());
		assertEquals(GuildVisibility.PRIVATE, guild("Secret").getVisibility());
	}

	@Test
	void listsMyGuilds() throws IOException {
		assertTrue(run("join Alice", "Alice /guilds").contains("[Alice] You are not in any guilds!"));
		run("Alice /guilds create Knights public", "Alice /guilds create Bakers public");
		// Guilds are expected in creation order, joined by ", ".
		assertTrue(run("Alice /guilds").contains("[Alice] You are in these guilds:\n[Alice] Knights, Bakers"));
	}

	@Test
	void createChecksNameLengthCountAndUniqueness() throws IOException {
		run("join Alice", "join Bob");
		// "Kn" has 2 characters and is refused; "Thirteenchars" has 13 and is too long, while
		// 7-letter "Knights" passes.
		assertTrue(run("Alice /guilds create Kn public").contains("must be atleast 3 characters"));
		assertTrue(run("Alice /guilds create Thirteenchars public").contains("is too long"));
		assertTrue(run("Alice /guilds create Knights open").contains("You successfully created the guild Knights"));
		assertEquals(GuildVisibility.PUBLIC, guild("Knights").getVisibility());
		// Names clash in any case, and the reply uses the stored spelling.
		assertTrue(run("Bob /guilds create KNIGHTS public").contains("The guild named Knights already exists"));
		run("Alice /guilds create Secret Private", "Alice /guilds create Bakers public");
		assertEquals(GuildVisibility.PRIVATE, guild("Secret").getVisibility());
		// Alice already owns Knights, Secret and Bakers, so a fourth is refused.
		assertTrue(run("Alice /guilds create Fourth public").contains("not allowed to create more than 3 guilds"));
	}

	@Test
	void joinOnlyPublicGuilds() throws IOException {
		knights();
		// Joining by name works in any case, and online members such as Bob are told.
		String said = run("join Carol", "Alice /guilds create Secret private", "Carol /guilds join knights");
		assertTrue(said.contains("[Carol] You joined the Knights guild.") && said.contains("[Bob] Carol joined the guild!"));
		assertTrue(run("Carol /guilds join Secret").contains("not allowed to join Secret, because it is private"));
		assertTrue(run("Carol /guilds join Nowhere").contains("Could not find the guild Nowhere"));
		assertFalse(guild("Secret").containsUUID(id("Carol")));
	}

	@Test
	void inviteChecksInviterAndTarget() throws IOException {
		knights();
		run("join Carol", "Alice /guilds create Secret private");
		// The self-invite check ignores case.
		assertTrue(run("Alice /guilds invite alice Secret").contains("You cannot invite yourself."));
		// Dave has never joined, so he counts as offline.
		assertTrue(run("Alice /guilds invite Dave Secret").contains("The player Dave is currently offline."));
		assertTrue(run("Carol /guilds invite Bob Secret").contains("You are not allowed to invite players to Secret"));
		assertTrue(run("Alice /guilds invite Bob Nowhere").contains("Could not find the guild Nowhere"));
		assertTrue(run("Alice /guilds invite Bob Knights").contains("they are already in the Knights guild"));
		String said = run("Alice /guilds invite Bob Secret");
		assertTrue(said.contains("[Alice] You invited Bob to Secret") && said.contains("[Bob] You have been invited to join Secret"));
		// As an operator Carol passes the permission check though she is neither owner nor member,
		// reaching the "already in" check, and next invites Dave to Alice's Secret.
		assertTrue(run("op Carol", "Carol /guilds invite Bob Knights").contains("they are already in"));
		assertTrue(run("join Dave", "Carol /guilds invite Dave Secret").contains("[Dave] You have been invited to join Secret"));
	}

	@Test
	void acceptJoinsTheNamedGuildAndKeepsOtherInvites() throws IOException {
		run("join Alice", "join Bob", "join Carol", "Alice /guilds create Secret private", "Carol /guilds create Hidden private");
		assertTrue(run("Bob /guilds accept Secret").contains("You have no invites to a guild."));
		// Bob now holds invites to two guilds at once.
		run("Carol /guilds invite Bob Hidden", "Alice /guilds invite Bob Secret");
		String said = run("Bob /guilds accept Secret");
		assertTrue(said.contains("[Bob] You have joined the Secret guild.") && said.contains("[Alice] Bob joined the guild!"));
		// Accepting Secret must leave the Hidden invite untouched and tell nobody in Hidden.
		assertFalse(said.contains("Hidden") || said.contains("[Carol]") || guild("Hidden").containsUUID(id("Bob")));
		said = run("Bob /guilds accept Hidden");
		assertTrue(said.contains("[Bob] You have joined the Hidden guild.") && said.contains("[Carol] Bob joined the guild!"));
		assertFalse(said.contains("[Alice]"));
	}

	@Test
	void leaveRemovesAndTellsMembers() throws IOException {
		knights();
		String said = run("Bob /guilds leave Knights");
		assertTrue(said.contains("[Alice] Bob left Knights") && said.contains("[Bob] You left Knights"));
		assertFalse(guild("Knights").containsUUID(id("Bob")));
	}

	@Test
	void membersListsUUIDs() throws IOException {
		knights();
		// Expected as raw UUIDs, owner first, joined by a comma with no space.
		assertTrue(run("Bob /guilds members Knights").contains("[Bob] " + id("Alice") + "," + id("Bob") + "\n"));
	}

	@Test
	void infoNamesTheOwnerAfterARestart() throws Exception {
		knights();
		// After the restart Alice is offline, so her name can only come from saved data; the new
		// profile service answers from accounts.properties, which the server reloads.
		stop();
		start();
		String said = run("join Bob", "Bob /guilds info Knights");
		// Only Bob rejoined, hence 1 online of 2 members.
		assertTrue(said.contains("[Bob] Knights\n[Bob] Owner: Alice\n[Bob] Online Members: 1\n[Bob] Members: 2"));
		assertTrue(run("Bob /guilds info Nowhere").contains("Could not find the guild Nowhere"));
	}

	@Test
	void kickOnlyByTheOwnerOfAMember() throws IOException {
		knights();
		run("join Carol");
		// Bob is a member but not the owner.
		assertTrue(run("Bob /guilds kick Alice Knights").contains("[Bob] You are not allowed to do that."));
		assertTrue(run("Alice /guilds kick alice Knights").contains("You cannot kick yourself!"));
		// Carol is online but not in Knights, while Nobody never joined, so the two cases give
		// different replies.
		assertTrue(run("Alice /guilds kick Carol Knights").contains("Could not find Carol in Knights"));
		assertTrue(run("Alice /guilds kick Nobody Knights").contains("Could not kick Nobody"));
		String said = run("Alice /guilds kick Bob Knights");
		assertTrue(said.contains("[Alice] You kicked Bob from the guild.") && said.contains("[Bob] You have been kicked from Knights"));
		assertFalse(guild("Knights").containsUUID(id("Bob")));
	}

	@Test
	void deleteByOwnerOrAdmin() throws IOException {
		knights();
		// Bob enters the Knights chat channel so the test can check below that deleting the guild
		// takes him out of it.
		run("join Carol", "Bob /guilds create Bakers public", "Bob /guilds chat Knights");
		assertTrue(run("Bob /guilds delete Knights").contains("[Bob] You are not allowed to delete this guild."));
		String said = run("Alice /guilds delete knights");
		assertTrue(said.contains("[Alice] You successfully deleted the guild Knights"));
		// Bob gets two notices: one spells the name as typed, "knights", the other as stored,
		// "Knights".
		assertTrue(said.contains("[Bob] The guild knights has been deleted.") && said.contains("[Bob] The guild Knights has been deleted!"));
		assertNull(guild("Knights"));
		// Plain chat now reaches Carol, a non-member, so Bob is back in public chat.
		assertTrue(run("Bob hi").contains("[Carol] <Bob> hi"));
		// An operator can delete a guild owned by someone else.
		assertTrue(run("op Carol", "Carol /guilds delete Bakers").contains("You successfully deleted the guild Bakers"));
		assertTrue(run("Alice /guilds delete Nowhere").contains("The guild Nowhere does not exist!"));
	}

	@Test
	void guildChatGoesOnlyToMembers() throws IOException {
		knights();
		run("join Carol");
		assertTrue(run("Carol /guilds chat Knights").contains("You cannot chat in the Knights guild channel."));
		assertTrue(run("Alice /guilds chat Knights").contains("You joined the Knights chat channel."));
		String said = run("Alice hello knights");
		// Channel chat is formatted as [Knights] name: text and must not reach Carol.
		assertTrue(said.contains("[Bob] [Knights] Alice: hello knights") && !said.contains("[Carol]"));
		assertTrue(run("Alice /guilds chat Knights").contains("You left the Knights chat channel."));
		// After leaving the channel, Bob's chat is public again.
		assertTrue(run("Bob hi").contains("[Carol] <Bob> hi"));
	}

	@Test
	void chatFasterThan750msIsRefused() throws Exception {
		run("join Alice", "join Bob");
		assertTrue(run("Alice hi").contains("[Bob] <Alice> hi"));
		String said = run("Alice again");
		// The second message, sent at once, is refused and never broadcast.
		assertTrue(said.contains("[Alice] Please slow down") && !said.contains("again"));
		// 900 ms exceeds the 750 ms limit with some margin; the test depends on wall-clock time.
		Thread.sleep(900);
		assertTrue(run("Alice later").contains("[Bob] <Alice> later"));
	}

	@Test
	void joinAndQuitAreAnnouncedAndJoinClearsChannelAndInvites() throws IOException {
		knights();
		run("Alice /guilds create Secret private", "Alice /guilds invite Bob Secret", "Bob /guilds chat Knights");
		// Bob quits while both were online, so 1 of 2 members remain.
		assertTrue(run("quit Bob").contains("[Alice] Bob left the server.(Knights) 1/2"));
		assertTrue(run("join Bob").contains("[Alice] Bob joined the server.(Knights) 2/2"));
		assertTrue(run("Bob /guilds accept Secret").contains("You have no invites to a guild."));
		assertTrue(run("Bob hi").contains("[Alice] <Bob> hi"));
	}

	@Test
	void consoleIsRefused() throws IOException {
		// The console has every permission here, yet the command still refuses non-players.
		assertTrue(run("/guilds create Knights public").contains("[console] This command only works for players."));
	}

	@Test
	void guildApiForOtherPlugins() throws IOException {
		knights();
		GuildManager manager = Main.getInstance().getGuildManager();
		// The lookup ignores case.
		Guild knights = manager.getGuild("KNIGHTS");
		assertTrue(manager.doesUUIDOwnGuild(knights, id("Alice")));
		assertFalse(manager.doesPlayerOwnGuild(knights, Bukkit.getPlayer("Bob")));
		assertEquals(Arrays.asList("Alice", "Bob"), knights.getMembersAsNames());
		// remove takes the UUID as a string and the guild name in any case.
		manager.remove(Main.getInstance().uuidToString(id("Bob")), "knights");
		assertFalse(knights.containsUUID(id("Bob")));
		manager.add(id("Bob"), "Knights");
		manager.add(id("Bob"), "Knights");
		// Adding Bob twice still gives 2 members, so add must not duplicate.
		assertEquals(2, knights.getMembers().size());
		knights.increaseLevel(0.12345);
		// The level is expected to start at 1: 1 + 0.12345 = 1.12345, rounded to 1.123.
		assertEquals(1.123, knights.getLevel());
		knights.decreaseLevel(0.0004);
		// 1.123 - 0.0004 = 1.1226, rounded back to 1.123.
		assertEquals(1.123, knights.getLevel());
		Guild lancers = new Guild("Lancers", id("Alice"), GuildVisibility.PRIVATE);
		// update swaps the registered guild for lancers, found afterwards by its new name; a
		// second call returns false because knights is no longer registered.
		assertTrue(manager.update(knights, lancers));
		assertSame(lancers, manager.getGuild("lancers"));
		assertFalse(manager.update(knights, lancers));
		manager.delete(lancers);
		assertNull(manager.getGuild("Lancers"));
	}
}
