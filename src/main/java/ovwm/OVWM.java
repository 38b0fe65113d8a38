/*
 * Entry point. It reads the command-line flags, loads the config, makes the data directories,
 * builds the icon bundles and starts the HTTP server. It then loads a Server from each servers
 * subdirectory's server.conf and registers them all with the HTTP server. Two scheduled tasks run
 * for the life of the process: one requests status from every server each minute, the other
 * reconnects disconnected servers every ten seconds. The static servers map is shared by these
 * tasks, the shutdown hook, addServer and removeServer.
 */
package ovwm;

import HTTP.HTTPServer;

import Log.Log;

import args.Args;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

import ovwm.ServerManager.Server;

public class OVWM {

    /**
     * Parsed flags; the keys read below are p, d, v, c and data.
     */
    public static HashMap<String, String> argv;
    
    
    // Servers
    public static Map<String,Server> servers = new HashMap<String,Server>();

    // HTTP
    public static int httpPort = 80;
    private static HTTPServer httpServer;
    public static String ICONS;
    public static String ICONS_ADMIN;
    
    
    // Config
    public static AppConfig config;
    
    // Files
    public static final String FILE_SERVER_CONF = "server.conf";
    public static final String FILE_CONFIG = "config";
    
    public static final String DIR_SERVERS = "servers";
    public static final String DIR_CA = "ca";
    // Dynamic Files
    public static Path PATH_CONFIG = Paths.get(FILE_CONFIG);
    /**
     * Relative to the working directory unless the data flag re-roots servers and ca under it; the
     * config path is set only by c.
     */
    public static Path PATH_SERVERS = Paths.get(DIR_SERVERS);
    public static Path PATH_CA = Paths.get(DIR_CA);
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Default level 3; d raises it to 4 and v to 5, and v wins when both are given because it
        // is checked later.
        Log.setDebugMode(3);
        argv = Args.getArgs(args);
        
        if(argv.containsKey("p"))
            httpPort = Integer.parseInt(argv.get("p"));
        if(argv.containsKey("d"))
        {
        	Log.setDebugMode(4);
        	Log.d("Debug mode on");
        }
        if(argv.containsKey("v"))
        {
        	Log.setDebugMode(5);
        	Log.d("Verbose mode on");
        }
        if(argv.containsKey("c"))
        	PATH_CONFIG = Paths.get(argv.get("c"));
        Log.d("Config file : "+PATH_CONFIG.toString());
        try {
        	// Loaded before the data flag is read, so its location depends only on c; exit codes
        	// are 5 for config, 6 for directories and 3 for the HTTP server.
        	config = new AppConfig(PATH_CONFIG);
        } catch(IOException ex)
        {
        	Log.e("Error loading config",ex);
        	System.exit(5);
        }
        
        if(argv.containsKey("data"))
        {
        	Log.d("Data path : "+argv.get("data"));
			PATH_SERVERS = Paths.get(argv.get("data"),DIR_SERVERS);
			PATH_CA = Paths.get(argv.get("data"),DIR_CA);
        }
        
        try {
			Files.createDirectories(PATH_SERVERS);
		} catch (IOException e) {
			Logger.getLogger(OVWM.class.getName()).log(Level.SEVERE, "Error creating servers directory", e);
			System.exit(6);
		}
        
        try {
			Files.createDirectories(PATH_CA);
		} catch (IOException e) {
			Logger.getLogger(OVWM.class.getName()).log(Level.SEVERE, "Error creating ca directory", e);
			System.exit(6);
		}
        
        try {
			// A failure here is logged but does not stop startup, and ICONS and ICONS_ADMIN then
			// stay null.
			ICONS = SVGBuilder.buildFromFolder(Paths.get("ovwm","icons").toFile());
			ICONS_ADMIN= SVGBuilder.buildFromFolder(Paths.get("admin","icons").toFile());
		} catch (ParserConfigurationException | SAXException | IOException | TransformerException e) {
			Log.e("Error compiling icons",e);
		}
        
        // Start HTTPServer
        Log.i("Starting HTTP server ...");
        Log.d("HTTP server port : "+httpPort);
        try {
            httpServer = new HTTPServer();
        } catch (Exception ex) {
        	Log.e("Error while starting HTTP server",ex);
            System.exit(3);
        }
        Log.i("HTTP server running on port "+httpPort);
        // Get server configs
        for(File dir : PATH_SERVERS.toFile().listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        }))
        {
            for(File s : dir.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {
                    return FILE_SERVER_CONF.equals(name);
                }
                
            }))
            {
                try {
                    Server server = new Server(s);
                    servers.put(server.getName(), server);
                    Log.d("ServerConfig added : "+s.getName());
                } catch (Exception ex) {
                    Logger.getLogger(OVWM.class.getName()).log(Level.SEVERE, "Error loading server config "+s.getPath(), ex);
                }
            }
                   
        }
        try {
            setupServers();
        } catch (Exception ex) {
        	Log.e("Error loading base servlets",ex);
        }
        
        // Two threads for the two periodic tasks; status requests start after one minute,
        // reconnection at once.
        final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(2);
        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                for (Server server : servers.values())
                {
                    server.requestStatus();
                }
            }
        }, 1, 1, TimeUnit.MINUTES);
        
        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                for(Server server : servers.values())
                {
                	if(!server.isConnected())
                    	server.connect();
                }
            }
        }, 0, 10, TimeUnit.SECONDS);
        
        Runtime.getRuntime().addShutdownHook(new Thread(){
        	@Override
        	public void run(){
        		try {
        			Log.i("Shutting down ...");
        			httpServer.stop();
					scheduledExecutorService.shutdown();
					// Iterates a copy so the loop is unaffected by changes made to servers while
					// it runs.
					for(Server server : new ArrayList<Server>(servers.values()))
                	{
                		server.finish();
                	}
        			Log.i("OVWM stopped");
				} catch (Exception e) {
					Logger.getLogger(OVWM.class.getName()).log(Level.SEVERE, null,e);
				}
        	}
        });
    }
    
    /**
     * Clears the HTTP server's per-server setup, registers every current server, then calls
     * setBase; addServer calls this again so the routing follows the map.
     */
    private static void setupServers() 
    		throws Exception
    {
        httpServer.emptyServer();
        
        for (Server server : servers.values())
        {
            httpServer.setupServer(server);
        }
        
        httpServer.setBase();
    }
    
    /**
     * Only drops the map entry; unlike addServer, it does not rebuild the HTTP setup.
     */
    public static void removeServer(Server server) {
        servers.remove(server.getName());
        Log.d("Removed server "+server.getName());
    }
    
    public static void addServer(Server server)
    		throws Exception {
        servers.put(server.getName(), server);
        setupServers();
    }
    
    public static Server getServer(String name)
    {
        return servers.get(name);
    }
}
