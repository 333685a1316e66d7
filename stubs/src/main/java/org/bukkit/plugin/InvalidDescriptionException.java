// Stand-in for Bukkit's InvalidDescriptionException.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
	/**
	 * Bukkit's constructor takes the cause first and the message second; this stub takes the
	 * message first.
	 */
	public InvalidDescriptionException(String message, Throwable cause) {
		super(message, cause);
	}
}
