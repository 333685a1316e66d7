// Stand-in for Bukkit's Command: CloudRepo only receives it.
package org.bukkit.command;

public abstract class Command {
}
