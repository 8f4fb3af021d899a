// Stand-in for a Bukkit server (the host program, not rebuilt here): it loads one plug-in by its plugin.yml, lets
// players join, quit, type commands and chat from console lines, and prints what each player or the console is sent.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager {
	private final File folder;
	private final PrintStream out;
	private final CommandSender console = new Console();
	/** Online players by lower-case name. */
	private final Map<String, Player> online = new LinkedHashMap<>();
	private final Set<String> operators = new HashSet<>();
	private final Map<String, PluginCommand> commands = new HashMap<>();
	private final List<Listener> listeners = new ArrayList<>();
	/** Every player that has ever joined: name to UUID, kept in accounts.properties across restarts. */
	private final Properties accounts = new Properties();
	private final File accountsFile;
	private JavaPlugin plugin;
	private ProfileService profiles;

	public StandInServer(File folder, PrintStream out) throws IOException {
		this.folder = folder;
		this.out = out;
		accountsFile = new File(folder, "accounts.properties");
		if (accountsFile.exists()) {
			try (InputStream in = new FileInputStream(accountsFile)) {
				accounts.load(in);
			}
		}
		Bukkit.setServer(this);
	}

	/**
	 * Loads the plug-in jar (or classes folder) by its plugin.yml and enables it, with the data folder
	 * plugins/&lt;name&gt;. Given a setting's path, it first starts the profile service stand-in and points that
	 * setting of the plug-in's config.yml at it.
	 */
	public void load(File jar, String profileSetting) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
		Map<String, Object> description;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(new File(folder, "plugins/" + description.get("name")));
		Map<?, ?> declared = (Map<?, ?>) description.get("commands");
		for (Object name : declared == null ? new HashSet<>() : declared.keySet()) {
			commands.put(name.toString().toLowerCase(), new PluginCommand());
		}
		if (profileSetting != null) {
			profiles = new ProfileService(accounts);
			plugin.saveDefaultConfig();
			plugin.getConfig().set(profileSetting, profiles.getAddress());
			plugin.saveConfig();
		}
		plugin.onEnable();
		out.println("[server] " + description.get("name") + " enabled"
				+ (profiles == null ? "" : "; profile service stand-in at " + profiles.getAddress()));
	}

	/** Runs one console line; false for "stop". */
	public boolean handle(String line) throws IOException {
		String[] words = line.trim().split(" +", 2);
		if (words[0].equals("stop")) {
			return false;
		}
		if (words[0].startsWith("/")) {
			command(console, line.trim());
		} else if (words.length < 2) {
			console.sendMessage("Lines: join P, quit P, op P, P /command, P text, /command, stop");
		} else if (words[0].equals("join")) {
			join(words[1]);
		} else if (words[0].equals("quit")) {
			quit(words[1]);
		} else if (words[0].equals("op")) {
			operators.add(words[1].toLowerCase());
		} else if (getPlayer(words[0]) == null) {
			console.sendMessage(words[0] + " is not online.");
		} else if (words[1].startsWith("/")) {
			command(getPlayer(words[0]), words[1]);
		} else {
			AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(getPlayer(words[0]), words[1]);
			callEvent(chat);
			if (!chat.isCancelled()) {
				// Sent to every online player with a fixed <name> format on the calling thread;
				// Bukkit runs player chat events asynchronously and uses the event's recipients
				// and format.
				for (Player each : getOnlinePlayers()) {
					each.sendMessage("<" + chat.getPlayer().getName() + "> " + chat.getMessage());
				}
			}
		}
		return true;
	}

	/** Disables the plug-in and stops the profile service stand-in. */
	public void stop() {
		plugin.onDisable();
		if (profiles != null) {
			profiles.stop();
		}
	}

	private void command(CommandSender sender, String line) {
		String[] words = line.substring(1).split(" +");
		PluginCommand command = commands.get(words[0].toLowerCase());
		if (command == null) {
			sender.sendMessage("Unknown command.");
		} else {
			// The command's return value is dropped here; Bukkit sends the command's usage message
			// when it is false.
			command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
		}
	}

	private void join(String name) throws IOException {
		if (getPlayer(name) != null) {
			return;
		}
		// Offline mode: the UUID follows from the name alone
		UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		accounts.setProperty(name, id.toString());
		try (OutputStream file = new FileOutputStream(accountsFile)) {
			accounts.store(file, "Players that have joined: name=UUID");
		}
		Player player = new StandInPlayer(name, id);
		online.put(name.toLowerCase(), player);
		callEvent(new PlayerJoinEvent(player));
	}

	private void quit(String name) {
		Player player = getPlayer(name);
		if (player != null) {
			callEvent(new PlayerQuitEvent(player));
			online.remove(name.toLowerCase());
		}
	}

	/** Calls each registered @EventHandler method that takes this kind of event. */
	private void callEvent(Event event) {
		for (Listener listener : listeners) {
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
						&& method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(listener, event);
					} catch (InvocationTargetException e) {
						// A listener's exception aborts this event and the console line; Bukkit
						// logs it and goes on to the other listeners.
						throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e.getCause());
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
	}

	@Override
	public void registerEvents(Listener listener, Plugin plugin) {
		listeners.add(listener);
	}

	@Override
	public PluginCommand getPluginCommand(String name) {
		return commands.get(name.toLowerCase());
	}

	@Override
	public PluginManager getPluginManager() {
		return this;
	}

	@Override
	public Player getPlayer(UUID id) {
		for (Player player : online.values()) {
			if (player.getUniqueId().equals(id)) {
				return player;
			}
		}
		return null;
	}

	@Override
	public Player getPlayer(String name) {
		// Only an exact name in any case is found; Bukkit's getPlayer(String) also matches a name
		// prefix.
		return online.get(name.toLowerCase());
	}

	@Override
	public Collection<? extends Player> getOnlinePlayers() {
		return new ArrayList<>(online.values());
	}

	/** The console: every permission; what it is sent is printed as [console] text. */
	private class Console implements CommandSender {
		@Override
		public void sendMessage(String message) {
			String prefix = "[" + getName() + "] ";
			out.println(prefix + ChatColor.stripColor(message).replace("\n", "\n" + prefix));
		}

		@Override
		public boolean hasPermission(String name) {
			return true;
		}

		@Override
		public String getName() {
			return "console";
		}
	}

	/** An online player: operators have every permission, others none. */
	private class StandInPlayer extends Console implements Player {
		private final String name;
		private final UUID id;

		StandInPlayer(String name, UUID id) {
			this.name = name;
			this.id = id;
		}

		@Override
		public boolean hasPermission(String permission) {
			// Non-operators get no permission at all; in Bukkit a permission whose default is true
			// is granted to them too.
			return operators.contains(name.toLowerCase());
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public UUID getUniqueId() {
			return id;
		}
	}

	/** java -jar bukkit-standin-1.0.jar &lt;plug-in jar&gt; [setting to point at the profile service stand-in] */
	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(new File("."), System.out);
		server.load(new File(args[0]), args.length > 1 ? args[1] : null);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			try {
				if (!server.handle(line)) {
					break;
				}
			} catch (RuntimeException e) {
				e.printStackTrace(System.out);
			}
		}
		server.stop();
	}
}
