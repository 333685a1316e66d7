// Stand-in for Bukkit's InvalidPluginException.
package org.bukkit.plugin;

public class InvalidPluginException extends Exception {
	public InvalidPluginException(String message, Throwable cause) {
		super(message, cause);
	}
}
