// Stand-in for Bukkit's JavaPlugin: the base of a plug-in's main class, set up by the stand-in PluginManager from the plug-in's plugin.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
	private Server server;
	private String name;
	private final Map<String, PluginCommand> commands = new HashMap<>();

	public void init(Server server, Map<String, String> description) {
		this.server = server;
		this.name = description.get("name");
		for (String key : description.keySet()) {
			if (key.startsWith("commands.")) {
				commands.put(key.substring("commands.".length()), new PluginCommand());
			}
		}
	}

	public String getName() {
		return name;
	}

	public File getDataFolder() {
		return new File("plugins", name);
	}

	public Server getServer() {
		return server;
	}

	public PluginCommand getCommand(String name) {
		return commands.get(name);
	}

	public void onEnable() {
	}

	public void onDisable() {
	}
}
