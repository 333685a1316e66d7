// Stand-in for the Bukkit server and its console: loads and enables plugins/*.jar from the current folder, then reads
// commands from standard input. A line that begins with '/' is typed by the one online player (name and operator status
// from the command line), any other by the console. Each message a sender receives is printed after the receiver's name.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
	private final PluginManager pluginManager = new PluginManager(this);
	private final CommandSender player;

	private record Sender(String name, boolean operator) implements CommandSender {
		public String getName() {
			return name;
		}

		public void sendMessage(String message) {
			System.out.println(name + ": " + message);
		}

		public boolean hasPermission(String permission) {
			return operator;
		}
	}

	public Server(CommandSender player) {
		this.player = player;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public PluginCommand getPluginCommand(String name) {
		for (JavaPlugin plugin : pluginManager.getPlugins()) {
			PluginCommand command = plugin.getCommand(name);
			if (command != null) {
				return command;
			}
		}
		return null;
	}

	public void reload() {
		for (JavaPlugin plugin : pluginManager.getPlugins()) {
			pluginManager.disablePlugin(plugin);
		}
		pluginManager.getPlugins().clear();
		loadPlugins();
	}

	private void loadPlugins() {
		File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		if (jars == null) {
			return;
		}
		Arrays.sort(jars);
		for (File jar : jars) {
			try {
				pluginManager.enablePlugin(pluginManager.loadPlugin(jar));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Arguments: the online player's name, and "true" when that player is an operator. */
	public static void main(String[] args) throws IOException {
		Server server = new Server(new Sender(args[0], Boolean.parseBoolean(args[1])));
		server.loadPlugins();
		CommandSender console = new Sender("CONSOLE", true);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			CommandSender sender = line.startsWith("/") ? server.player : console;
			String[] words = line.replaceFirst("^/", "").trim().split("\\s+");
			PluginCommand command = server.getPluginCommand(words[0]);
			if (command == null || command.getExecutor() == null) {
				sender.sendMessage("Unknown command: " + words[0]);
			} else {
				command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
			}
		}
	}
}
