// Stand-in for Bukkit's UnknownDependencyException; the stand-in host resolves no dependencies, so never throws it.
package org.bukkit.plugin;

public class UnknownDependencyException extends RuntimeException {
}
