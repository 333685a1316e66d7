/*
 * Hands the cr command to a CrExecutor on enable; the repository URL comes from system property
 * cloudrepo.url, else localhost port 8080.
 */
package us.cyrivio.cloudrepo;

import org.bukkit.plugin.java.JavaPlugin;

public class CloudRepo extends JavaPlugin {

	public static String aptURL = System.getProperty("cloudrepo.url", "http://localhost:8080/");
	public static String pluginScript = "plugin.php";
	public static String searchScript = "search.php";

	@Override
	public void onEnable() {
		getCommand("cr").setExecutor(new CrExecutor(this));
	}
}
