/*
 * Runs CloudRepo end to end: setup rebuilds repo/ as jars holding only a plugin.yml, serves it
 * with Repository.start, points CloudRepo.aptURL there and puts CloudRepo.jar into plugins/. run
 * feeds command lines to Server.main on standard input and returns its output, while TestPlugin's
 * static lists record enables and disables. Paths are relative to the working folder, so setup
 * clears both folders first.
 */
package us.cyrivio.cloudrepo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import repository.Repository;

/** Runs CloudRepo in the stand-in host, from target/run, the way its console does; the repository stand-in serves target/run/repo. */
public class CrExecutorTest {

	/**
	 * Main class for the jars plugin() describes; they hold no classes, so PluginManager's loader
	 * finds it through its parent.
	 */
	public static class TestPlugin extends JavaPlugin {
		/**
		 * Static, as PluginManager creates the instances by reflection; entries keep the call
		 * order.
		 */
		static List<String> enabled = new ArrayList<>();
		static List<String> disabled = new ArrayList<>();

		@Override
		public void onEnable() {
			enabled.add(getName());
		}

		@Override
		public void onDisable() {
			disabled.add(getName());
		}
	}

	private HttpServer repository;

	@Before
	public void startRepositoryAndInstallCloudRepo() throws IOException {
		// Removes leftovers such as Gamma-Ray.jar, so search IDs start from the same five jars.
		delete(new File("repo"));
		jar(new File("repo/Alpha.jar"), plugin("Alpha") + "description: Adds alpha things\nauthor: Ann\n");
		jar(new File("repo/Beta.jar"), plugin("Beta"));
		// Its ../ name must be refused, with no Evil.jar appearing in the working folder.
		jar(new File("repo/Evil.jar"), plugin("../Evil"));
		// A missing main class makes loadPlugin throw InvalidPluginException; NoMain, lacking
		// main, gets InvalidDescriptionException.
		jar(new File("repo/Broken.jar"), "name: Broken\nmain: no.Such\n");
		jar(new File("repo/NoMain.jar"), "name: NoMain\n");
		// Port 0 lets the system pick a free port, which is read back on the next line.
		repository = Repository.start(0, new File("repo"));
		CloudRepo.aptURL = "http://localhost:" + repository.getAddress().getPort() + "/";

		delete(new File("plugins"));
		// This plugin.yml declares cr; init makes PluginCommands only from commands.* keys, so
		// without it onEnable's getCommand("cr") gives null.
		try (InputStream yml = CloudRepo.class.getResourceAsStream("/plugin.yml")) {
			jar(new File("plugins/CloudRepo.jar"), new String(yml.readAllBytes(), StandardCharsets.UTF_8));
		}
		TestPlugin.enabled.clear();
		TestPlugin.disabled.clear();
	}

	@After
	public void stopRepository() {
		repository.stop(0);
	}

	@Test
	public void startsAndShowsHelp() throws IOException {
		String output = run(true, "cr help");
		assertTrue(output, output.contains("CONSOLE: --------[CloudRepo Help]------------\n"));
		assertTrue(output, output.contains("CONSOLE: | /cr remove - (not working) remove the specified plugin.\n"));
	}

	@Test
	public void checksArgumentsAndPermission() throws IOException {
		assertTrue(run(true, "cr").contains("CONSOLE: [CloudRepo] Error:  You forgot some arguments.  Try /cr help.\n"));
		// A leading slash makes Steve the sender; not an operator, he fails every hasPermission
		// check, so no help is printed.
		String output = run(false, "/cr help");
		assertTrue(output, output.contains("Steve: [CloudRepo] You entered an incorrect argument. 'help' is not a correct argument!\n"));
		assertFalse(output, output.contains("Help"));
	}

	@Test
	public void installsFromTheRepository() throws IOException {
		// The summary expects GammaRay, hyphen dropped, while the enabled list keeps Gamma-Ray.
		jar(new File("repo/Gamma-Ray.jar"), plugin("Gamma-Ray"));
		String output = run(true, "cr install Alpha Beta Gamma-Ray Nope");
		assertTrue(new File("plugins/Alpha.jar").isFile() && new File("plugins/Beta.jar").isFile());
		// CloudRepo is no TestPlugin, so only installed plug-ins appear, in the order typed.
		assertEquals(Arrays.asList("Alpha", "Beta", "Gamma-Ray"), TestPlugin.enabled);
		assertTrue(output, output.contains("CONSOLE: [CloudRepo] The plugin 'Nope' was not found in the repository!\n"));
		assertTrue(output, output.contains("CONSOLE: [CloudRepo] Installed plugins: Alpha, Beta, GammaRay\nCONSOLE: [CloudRepo] Failed plugins: Nope\n"));
	}

	@Test
	public void installReportsItsErrors() throws IOException {
		// A folder at Alpha.jar's path makes its download fail; startup also tries it as a jar,
		// prints the stack trace and goes on.
		new File("plugins/Alpha.jar").mkdir();
		String output = run(true, "cr install", "cr install ../Evil", "cr install Broken NoMain", "cr install Alpha Beta");
		assertTrue(output, output.contains("CONSOLE: [CloudRepo] You haven't specified any plugins!\n"));
		assertTrue(output, output.contains("CONSOLE: [CloudRepo] The plugin '../Evil' has an invalid file name!\nCONSOLE: [CloudRepo] No plugins were installed!\n"));
		assertFalse(new File("Evil.jar").exists());
		assertTrue(output, output.contains("CONSOLE: [CloudRepo] The plugin 'Broken' was unable to load because it is invalid!\n"));
		assertTrue(output, output.contains("CONSOLE: [CloudRepo] The plugin 'NoMain' was unable to load because it contains an invalid description file!\n"));
		assertTrue(output, output.contains("CONSOLE: [CloudRepo] The plugin 'Alpha' was unable to download!\n"));
		assertTrue(output, output.contains("CONSOLE: [CloudRepo] Installed plugins: Beta\nCONSOLE: [CloudRepo] Failed plugins: Alpha\n"));
		// With the repository down, the failed request is reported as not found.
		repository.stop(0);
		output = run(true, "cr install Beta");
		assertTrue(output, output.contains("CONSOLE: [CloudRepo] The plugin 'Beta' was not found in the repository!\n"));
	}

	@Test
	public void searchesForPlayerAndConsole() throws IOException {
		// Search matches each lowercased word inside name plus description; the console line shows
		// results go to whoever asked.
		String output = run(true, "/cr search ALPHA things", "/cr search zzz", "cr search zzz");
		// Alpha.jar sorts first in repo, hence ID 1; nothing was fetched, hence 0 downloads; the
		// date is the day setup wrote the jar.
		assertTrue(output, output.contains("Steve: --------[Search Result]--------\nSteve: |- Plugin ID: 1\nSteve: |- Name: Alpha\n"
				+ "Steve: |- Description: Adds alpha things\nSteve: |- Post Date: " + LocalDate.now() + "\nSteve: |- Size: "
				+ new File("repo/Alpha.jar").length() + " bytes\nSteve: |- Downloads: 0\nSteve: |- Install command: /cr install Alpha\n"
				+ "Steve: |- Author: Ann\nSteve: --------[End Search Result]--------\nSteve: [CloudRepo] No results were found!\nCONSOLE: [CloudRepo] No results were found!\n"));
	}

	@Test
	public void removesPluginsAndReloads() throws IOException {
		// Each jar loads at startup; the folder beside it is its data folder, which must go too.
		for (String name : new String[] { "Alpha", "Beta" }) {
			jar(new File("plugins/" + name + ".jar"), plugin(name));
			new File("plugins/" + name).mkdir();
		}
		// The repeated remove finds nothing; help afterwards shows cr still answers.
		String output = run(true, "cr remove Alpha Beta", "cr remove Alpha", "cr help");
		assertEquals(Arrays.asList("Alpha", "Beta"), TestPlugin.disabled);
		assertEquals(Arrays.asList("CloudRepo.jar"), Arrays.asList(new File("plugins").list()));
		assertTrue(output, output.contains("CONSOLE: [CloudRepo] Removed plugins: Alpha, Beta\n"));
		assertTrue(output, output.contains("CONSOLE: [CloudRepo] Failed to locate plugin!\nCONSOLE: [CloudRepo] No plugins were removed!\n"));
		assertTrue(output, output.contains("CONSOLE: --------[CloudRepo Help]------------\n"));
	}

	@Test
	public void removeReportsItsErrors() throws IOException {
		String output = run(true, "cr remove", "cr remove Nope");
		assertTrue(output, output.contains("CONSOLE: [CloudRepo] You haven't specified any plugins to remove!\nCONSOLE: [CloudRepo] No plugins were removed!\n"));
		assertTrue(output, output.contains("CONSOLE: [CloudRepo] Failed to locate plugin!\nCONSOLE: [CloudRepo] No plugins were removed!\n"));
	}

	/** Types the lines at the stand-in host's console, the online player Steve an operator or not; gives what it printed, colours left out. */
	private static String run(boolean operator, String... lines) throws IOException {
		// Streams are swapped here and restored in finally, even when a run throws.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)));
		System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
		try {
			// Returns after the last line, as main reads until end of input.
			Server.main(new String[] { "Steve", String.valueOf(operator) });
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		// Drops § and the code after it, so "§c[CloudRepo]" becomes "[CloudRepo]", and maps the
		// system line separator to \n.
		return output.toString(StandardCharsets.UTF_8).replaceAll("\u00a7.", "").replace(System.lineSeparator(), "\n");
	}

	private static String plugin(String name) {
		return "name: " + name + "\nmain: " + TestPlugin.class.getName() + "\n";
	}

	private static void jar(File file, String yml) throws IOException {
		file.getParentFile().mkdirs();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
			out.putNextEntry(new ZipEntry("plugin.yml"));
			out.write(yml.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * listFiles gives null for a missing path or a plain file; delete's false result is ignored.
	 */
	private static void delete(File file) {
		File[] files = file.listFiles();
		for (File child : files == null ? new File[0] : files) {
			delete(child);
		}
		file.delete();
	}
}
