/*
 * Handles the /cr chat command, which can install, remove or search for server plugins through a
 * remote repository, or print help. onCommand reads the subcommand in args[0] and sends progress
 * to the sender as it goes. Install asks the repository script for one record per name, downloads
 * the jar with Download, then loads and enables it through the server's plugin manager. Remove
 * disables a loaded plugin, deletes its data folder and jar, then reloads the server. Search
 * builds a query URL and hands it to search, which prints one block per result line.
 */
package us.cyrivio.cloudrepo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.UnknownDependencyException;

public class CrExecutor implements CommandExecutor {

	/**
	 * The owning plugin instance, used only to reach the server and its plugin manager.
	 */
	private CloudRepo plugin;
	
	public CrExecutor (CloudRepo instance) {
		this.plugin = instance;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
    	// With no arguments the error is sent whatever the sender's permissions, and args[0] is
    	// never read, so the index below is always valid.
    	if ( args.length == 0) {
    		sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.RED + " Error:  You forgot some arguments.  Try /cr help.");
    	} else if (sender.hasPermission("cloudrepo.cr")) {
            if (args[0].equalsIgnoreCase("install")) {
            	
            	// The literal "null" marks an empty list, and each entry is appended as ", name".
            	// For example "null" becomes "null, Foo" and then "null, Foo, Bar". The summary
            	// strips "null, " to print "Foo, Bar", and an unchanged "null" means nothing was
            	// added.
            	String plugins = "null"; 
            	String failed = "null";
            	 int size = args.length;
            	 if (size != 1) {
                 	for (int i = 1; i < size; i++) {
                 		// fetchPage returns the whole reply on one line, or an empty string if the
                 		// request threw, so an empty result is counted as a failure like
                 		// "not_found".
                 		String result = fetchPage(CloudRepo.aptURL + CloudRepo.pluginScript + "?name=" + args[i]);
                   		if (!result.equals("not_found") && !result.isEmpty()) {
           
                   			// The reply is a '~'-separated list of "key@value" fields, and each
                   			// value is the part after '@'. Field 1 is the name, 4 the size and 5
                   			// the download URL. Hyphens are removed from the name, so "My-Plugin"
                   			// is saved as plugins/MyPlugin.jar. A reply with fewer fields or no
                   			// '@' throws ArrayIndexOutOfBoundsException, which nothing here
                   			// catches.
                   			String pluginName = result.split("[~]")[1].split("[@]")[1].replace("-", "");
                   			String fileSize = result.split("[~]")[4].split("[@]")[1];
                   			String dl_url = result.split("[~]")[5].split("[@]")[1];
                   			
                   			File pluginFile = new File("plugins" + "/" + pluginName + ".jar");
                   			// A name that resolves outside the plugins folder, such as one made of
                   			// "../" segments, is listed as failed and skipped before anything is
                   			// downloaded.
                   			if (!isInPluginsFolder(pluginFile)) {
                   				failed = failed + ", " + args[i];
                   				sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.RED + " The plugin '" + args[i] + "' has an invalid file name!");
                   				continue;
                   			}
                   			
                   			sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.GREEN + " Downloading '" + pluginName + "' (" + fileSize + ")...");
                   			if (!Download(dl_url, "plugins" + "/" + pluginName + ".jar")) {
                   				failed = failed + ", " + args[i];
                   				sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.RED + " The plugin '" + pluginName + "' was unable to download!");
                   				continue;
                   			}
                   			// The name is recorded as installed once the download succeeds, even
                   			// if loading or enabling fails later.
                   			plugins = plugins + ", " + pluginName;
                   			sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.DARK_PURPLE + " Download complete!");
                   			sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.BLUE + " Installing '" + pluginName + "'...");
                   			sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.BLUE + " Loading '" + pluginName + "'...");
                   			
                   			Plugin thePlugin = null;
                   			try {
		                   		// The jar is loaded from the same path Download wrote to. Each
		                   		// checked load exception is reported and leaves thePlugin null.
		                   		thePlugin = this.plugin.getServer().getPluginManager().loadPlugin(new File("plugins" + "/" + pluginName + ".jar"));
	                   		} catch (UnknownDependencyException e) {
	                   			sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.RED + " The plugin '" + pluginName + "' was unable to load because there was an unknown dependency!");
	                   			e.printStackTrace();
	                   		} catch (InvalidPluginException e) {
	                   			sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.RED + " The plugin '" + pluginName + "' was unable to load because it is invalid!");
	                   			e.printStackTrace();
	                   		} catch (InvalidDescriptionException e) {
	                   			sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.RED + " The plugin '" + pluginName + "' was unable to load because it contains an invalid description file!");
	                   			e.printStackTrace();
	                   		}
                   			
                   			sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.BLUE + " Enabling '" + pluginName + "'...");
                   			// Enabling is attempted after the load step whatever its outcome. Any
                   			// exception from it is caught, reported and logged, so one plugin
                   			// cannot stop the loop.
                   			try {
	                   			this.plugin.getServer().getPluginManager().enablePlugin(thePlugin);
                   			} catch (Exception e) {
                   				sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.RED + " The plugin '" + pluginName + "' was unable to enable because there was an unknown exception!");
                   				e.printStackTrace();
                   			}
                   		} else {
                   			failed = failed + ", " + args[i];
                   			sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.RED + " The plugin '" + args[i] + "' was not found in the repository!");
                   		}
                 	}
                 	// The summary is only sent when at least one install succeeded. Failures are
                 	// listed only in that case.
                 	if (plugins.equals("null")) {
                 		sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.RED + " No plugins were installed!");
                 	} else {
                 		sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.DARK_AQUA + " Finished!");
                 		sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.DARK_GREEN + " Installed plugins: " + plugins.replace("null, ", ""));
                 		if (!failed.equals("null")) {
                 			sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.RED + " Failed plugins: " + failed.replace("null, ", ""));
                 		}
                 	}
            	 } else {
                     sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.RED + " You haven't specified any plugins!");
                 }
            	 
            } else if (args[0].equalsIgnoreCase("remove")) {
            	// Declared outside the loop, so each pass overwrites the value left by the
            	// previous one.
            	Plugin thePlugin = null;
            	
            	String plugins = "null";
            	String failed = "null";
            	
            	Boolean pluginFailed = false;
            	
            	int size = args.length;
           	 	if (size != 1) {
           	 		for (int i = 1; i < size; i++) {
           	 			// Reset for each argument, so a failure on one name does not skip the
           	 			// rest.
           	 			pluginFailed = false;
           	 			PluginManager plman = this.plugin.getServer().getPluginManager();
		            	
           	 			sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.GREEN + " Locating plugin...");
		            	try {
		            		thePlugin = plman.getPlugin(args[i]);
		            	} catch (Exception e) {
		            		sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.RED + " Failed to locate plugin!");
		            		pluginFailed = true;
		            	}
		            	
		            	try {
			            	// getName is called here to check the lookup. If the plugin manager
			            	// returned no plugin, the exception from the null reference is caught
			            	// and the argument is marked as failed.
			            	sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.GREEN + " Disabling '" + thePlugin.getName() + "'...");
		            	} catch (Exception e) {
		            		sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.RED + " Failed to locate plugin!");
		            		pluginFailed = true;
		            	}
		            	
		            	// The jar path uses the argument as typed, not the plugin's reported name,
		            	// so removal only finds the file when the two match.
		            	File pluginFile = new File("plugins" + "/" + args[i] + ".jar");
		            	if (!pluginFailed && !isInPluginsFolder(pluginFile)) {
		            		sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.RED + " Invalid plugin file name!");
		            		pluginFailed = true;
		            	}
		            	
		            	if (!pluginFailed) {
		            		
			            	plman.disablePlugin(thePlugin);
			            	
			            	sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.GREEN + " Deleting plugin data folder...");
			            	// The result of deleting the data folder is ignored. File.delete
			            	// removes only an empty directory, so a folder that still holds files
			            	// stays in place.
			            	thePlugin.getDataFolder().delete();
			            	
			            	sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.GREEN + " Deleting plugin...");
			            	// Only the result of deleting the jar decides whether the plugin is
			            	// listed as removed or as failed.
			            	boolean success = pluginFile.delete();
			            	
			            	if (!success) {
			            		failed = failed + ", " + thePlugin.getName();
			            		sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.RED + " Failed to delete plugin!");
			            		
			            	} else {
			            		plugins = plugins + ", " + thePlugin.getName();
			            		sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.GREEN + " Plugin deletion successful!"); 
			            	}
		            	}
           	 		}
           	 	} else {
                    sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.RED + " You haven't specified any plugins to remove!");
                }
           	 	
           	 	// This summary runs even when no names were given, so the sender then gets both
           	 	// the missing-arguments message and "No plugins were removed!".
           	 	if (plugins.equals("null")) {
           	 		sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.RED + " No plugins were removed!");
           	 	} else {
           	 		sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.GREEN + " Reloading the server...");
           	 		
           	 		// The server is reloaded only if at least one jar was deleted, and the final
           	 		// messages are sent after the reload call returns.
           	 		this.plugin.getServer().reload();
           	 		
           	 		sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.GREEN + " Finished!");
		            sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.GREEN + " Removed plugins: " + plugins.replace("null, ", ""));
		            if (!failed.equals("null")) {
		            	sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.RED + " Failed plugin removals: " + failed.replace("null, ", ""));
		            }
           	 	}
            	
            } else if (args[0].equalsIgnoreCase("search")) {
            	String search = "";
            	 int size = args.length;
            	 if (size != 1) {
                 	for (int i = 1; i < size; i++) {
                 		// Search words are joined with '+' to form the query string. For example
                 		// "/cr search world edit" sends "?s=world+edit".
                 		if (search.equals("")) {
                 			search = args[i];
                 		} else {
                 			search = search + "+" + args[i];
                 		}
                 		
                 	}
                 	search(CloudRepo.aptURL + CloudRepo.searchScript + "?s=" + search, sender);
            	 } else {
                     sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.RED + " You haven't specified any plugins to search for!");
                 }
            } else if (args[0].equalsIgnoreCase("help")) {
            	sender.sendMessage(ChatColor.GOLD + "--------[" + ChatColor.AQUA + "CloudRepo Help" + ChatColor.GOLD + "]------------");
            	sender.sendMessage(ChatColor.GOLD + "|" + ChatColor.AQUA + " /cr install " + ChatColor.BLUE + "- " + ChatColor.GOLD + "install the specified plugin(s).");
            	sender.sendMessage(ChatColor.GOLD + "|" + ChatColor.AQUA + " /cr search " + ChatColor.BLUE + "- " + ChatColor.GOLD + "search the CloudRepo repository for plugins.");
            	sender.sendMessage(ChatColor.GOLD + "|" + ChatColor.AQUA + " /cr remove " + ChatColor.BLUE + "- " + ChatColor.GOLD + "(not working) remove the specified plugin.");
            	sender.sendMessage(ChatColor.GOLD + "--------[" + ChatColor.AQUA + "End CloudRepo Help" + ChatColor.GOLD + "]--------");
            } 	
    	} else {
             // This branch is reached only when the sender lacks the cloudrepo.cr permission, yet
             // the message reports args[0] as an incorrect argument. A permitted sender with an
             // unknown subcommand gets no message at all.
             sender.sendMessage(ChatColor.AQUA + "[CloudRepo]" + ChatColor.RED + " You entered an incorrect argument. '" + args[0] + "' is not a correct argument!");
        }
		// Always returns true, so the server never shows the command's usage text.
		return true;
    	
    }


	/**
	 * Compares canonical paths, so "." and ".." segments and symbolic links are resolved before
	 * checking. The separator added to the base stops a sibling such as "plugins2" from matching
	 * the "plugins" prefix. Returns false if either path cannot be resolved.
	 */
	private boolean isInPluginsFolder(File file) {
		try {
			String base = new File("plugins").getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Lines are joined with no separator between them. Any exception is printed and whatever was
	 * read so far is returned, which is an empty string if the connection failed.
	 */
	public String fetchPage(String address) {
		  String result = "";
		  try {
		    URL url = new URL(address);
		    URLConnection connection = url.openConnection();
		    // The reader uses the platform's default charset and is only closed when reading
		    // finishes without an exception.
		    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		     
		    String inputLine;
		     
		    while ((inputLine = in.readLine()) != null)  {
		      result += inputLine;
		    }
		    
		    in.close();
		     
		  } catch (Exception e) { e.printStackTrace(); }
		  return result;
	}
	
	/**
	 * Prints each reply line as it arrives and also returns all the lines joined together. The
	 * caller in onCommand ignores the return value.
	 */
	public String search(String address, CommandSender sender) {
		  String result = "";
		  try {
		    URL url = new URL(address);
		    URLConnection connection = url.openConnection();
		    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		     
		    String inputLine;
		     
		    while ((inputLine = in.readLine()) != null)  {
		      result += inputLine;
		      // A line reading exactly "no_results" prints a notice. Every other line is parsed as
		      // a result record.
		      if (inputLine.equals("no_results")) {
		    	  sender.sendMessage(ChatColor.AQUA + "[CloudRepo] " + ChatColor.RED + "No results were found!");
		      } else {
		    	  // Record fields use the same "key@value" layout as the install reply. Indexes 0
		    	  // to 4, 6 and 7 are read, and field 5 (the download URL) is not shown. A short
		    	  // line throws, and the catch below stops processing the rest of the reply.
		    	  String id = inputLine.split("[~]")[0].split("[@]")[1];
   	 			  String name = inputLine.split("[~]")[1].split("[@]")[1];
   	 			
   	 			  String desc = inputLine.split("[~]")[2].split("[@]")[1];
   	 			  String post_date = inputLine.split("[~]")[3].split("[@]")[1];
   	 			  String size = inputLine.split("[~]")[4].split("[@]")[1];
   	 			  String download_count = inputLine.split("[~]")[6].split("[@]")[1];
   	 			  String author = inputLine.split("[~]")[7].split("[@]")[1];
   	 			 
   	 			sender.sendMessage(ChatColor.GOLD + "--------[" + ChatColor.AQUA + "Search Result" + ChatColor.GOLD + "]--------");
   	 			sender.sendMessage(ChatColor.GOLD + "|- " + ChatColor.AQUA + "Plugin ID: " + ChatColor.BLUE + id);
   	 			sender.sendMessage(ChatColor.GOLD + "|- " + ChatColor.AQUA + "Name: " + ChatColor.DARK_AQUA + name);
   	 			sender.sendMessage(ChatColor.GOLD + "|- " + ChatColor.AQUA + "Description: " + ChatColor.YELLOW + desc);
   	 			sender.sendMessage(ChatColor.GOLD + "|- " + ChatColor.AQUA + "Post Date: " + ChatColor.DARK_GREEN + post_date);
   	 			sender.sendMessage(ChatColor.GOLD + "|- " + ChatColor.AQUA + "Size: " + ChatColor.DARK_PURPLE + size);
   	 			sender.sendMessage(ChatColor.GOLD + "|- " + ChatColor.AQUA + "Downloads: " + ChatColor.LIGHT_PURPLE + download_count);
   	 			// The install command shows the name as listed. Install removes hyphens only when
   	 			// it builds the file name, so the name shown here can be passed to /cr install as
   	 			// it stands.
   	 			sender.sendMessage(ChatColor.GOLD + "|- " + ChatColor.AQUA + "Install command: " + "/cr install " + ChatColor.GREEN + name);
   	 			sender.sendMessage(ChatColor.GOLD + "|- " + ChatColor.AQUA + "Author: " + ChatColor.WHITE + author);
   	 			sender.sendMessage(ChatColor.GOLD + "--------[" + ChatColor.AQUA + "End Search Result" + ChatColor.GOLD + "]--------");
		      }
		    }
		    
		    in.close();
		     
		  } catch (Exception e) { e.printStackTrace(); }
		  return result;
	}
	
	/**
	 * Returns false when the URL is malformed or the stream cannot be opened. In both cases
	 * nothing is written to disk.
	 */
	public Boolean Download(String address, String location) {
		Boolean success = true;
		 URL url  = null;
     	try {
     		url  = new URL(
     				address);
     	} catch (MalformedURLException e2) {
     		e2.printStackTrace();
     		return false;
     	}
     	
         ReadableByteChannel rbc = null;
         
		try {
			rbc = Channels.newChannel(url.openStream());
		} catch (IOException e2) {
			e2.printStackTrace();
			return false;
		}
         
         
         FileOutputStream fos = null;
         
		try {
			// If the output file cannot be created, success becomes false but execution continues
			// so the try-with-resources below still closes the opened input channel. A null
			// resource there is skipped on close.
			fos = new FileOutputStream(location);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			success = false;
		}
         
         try (ReadableByteChannel in = rbc; FileOutputStream out = fos) {
			if (success) {
				// Copies from file position 0 with a count of Long.MAX_VALUE, so the whole stream
				// is written until the source runs out. An existing file at location is
				// overwritten.
				out.getChannel().transferFrom(in, 0, Long.MAX_VALUE);
			}
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}
}
