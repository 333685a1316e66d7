// Stand-in for Bukkit's PluginManager: loads a plug-in jar by the plugin.yml it holds, and enables and disables plug-ins.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
	private final Server server;
	private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
	private final Set<Plugin> enabled = new HashSet<>();

	public PluginManager(Server server) {
		this.server = server;
	}

	/** The top-level keys of the jar's own plugin.yml, and the first-level keys of each block as "block.key". */
	public static Map<String, String> describe(File file) throws IOException, InvalidDescriptionException {
		try (JarFile jar = new JarFile(file)) {
			ZipEntry entry = jar.getEntry("plugin.yml");
			if (entry == null) {
				throw new InvalidDescriptionException(file + " holds no plugin.yml", null);
			}
			Map<String, String> description = new LinkedHashMap<>();
			String block = "";
			int childDepth = 0;
			for (String line : new String(jar.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8).split("\r?\n")) {
				if (line.isBlank() || line.trim().startsWith("#")) {
					continue;
				}
				// Unlike Bukkit, which parses plugin.yml as YAML, this reads it line by line: only
				// key: value pairs at top level and at the first indentation under each survive,
				// deeper lines are dropped, and one leading and one trailing quote are stripped.
				int depth = line.length() - line.stripLeading().length();
				String[] pair = line.trim().split(":", 2);
				String value = pair.length > 1 ? pair[1].trim().replaceAll("^[\"']|[\"']$", "") : "";
				if (depth == 0) {
					block = pair[0];
					childDepth = 0;
					description.put(block, value);
				} else if (childDepth == 0 || depth == childDepth) {
					childDepth = depth;
					description.put(block + "." + pair[0], value);
				}
			}
			return description;
		}
	}

	public Plugin loadPlugin(File file) throws InvalidPluginException, InvalidDescriptionException {
		Map<String, String> description;
		try {
			description = describe(file);
		} catch (IOException e) {
			throw new InvalidPluginException(file + " is no jar", e);
		}
		if (description.getOrDefault("name", "").isEmpty() || description.getOrDefault("main", "").isEmpty()) {
			throw new InvalidDescriptionException(file + " names no name or main in its plugin.yml", null);
		}
		JavaPlugin plugin;
		try {
			URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, PluginManager.class.getClassLoader());
			plugin = (JavaPlugin) loader.loadClass(description.get("main")).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new InvalidPluginException(file + ": main class " + description.get("main") + " cannot be loaded", e);
		}
		plugin.init(server, description);
		plugins.put(plugin.getName(), plugin);
		return plugin;
	}

	public Plugin getPlugin(String name) {
		return plugins.get(name);
	}

	public Collection<JavaPlugin> getPlugins() {
		return plugins.values();
	}

	public void enablePlugin(Plugin plugin) {
		if (enabled.add(plugin)) {
			plugin.onEnable();
		}
	}

	public void disablePlugin(Plugin plugin) {
		if (enabled.remove(plugin)) {
			plugin.onDisable();
		}
	}
}
