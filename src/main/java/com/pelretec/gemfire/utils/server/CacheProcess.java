package com.pelretec.gemfire.utils.server;

import com.gemstone.gemfire.LogWriter;
import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheClosedException;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.internal.FileUtil;
import com.pelretec.gemfire.utils.ext.web.GemFireRestApplication;
import com.pelretec.gemfire.utils.ext.web.TomcatJerseyServer;
import com.pelretec.gemfire.utils.internal.spring.ShutdownHook;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;

public abstract class CacheProcess {

  public String baseDirectoryDiskStore = "./diskstores";
  public String[] directories = {"pdxmetadata", "overflow", "stats"};

  protected Cache cache;
  protected LogWriter logger;
  public String cacheName;

  // HTTP server to serve the REST API for this process
  TomcatJerseyServer httpServer;
  int httpPort = 64000;
  boolean isRestEnabled = false;


  /**
   * Takes cacheName from the "processName" system property if set, otherwise asks the user for it
   */
  public CacheProcess() {
    String name = System.getProperty("processName");
    if (name != null) {
      cacheName = name;
      System.getProperties().put("gemfire.name", name);
    } else { 
      setCacheNameFromUser();
    }
  }

  public CacheProcess(String cacheName) {
    this.cacheName = cacheName;
  }

  public void setBaseDirectoryDiskStore(String baseDirectoryDiskStore) {
    this.baseDirectoryDiskStore = baseDirectoryDiskStore;
  }

  public void setDirectories(String[] directories) {
    this.directories = directories;
  }

  /**
   * Enable this process to serve REST API. Must be called prior to {@link #initialize()}
   */
  public void enableRestInterface(boolean restEnabled) {
    this.isRestEnabled = restEnabled;
  }

  public void setHttpPort(int port) {
    this.httpPort = port;
  }

  public boolean isRestEnabled() {
    return isRestEnabled;
  }

  /**
   * Call this method with a callback function where any shutdown logic can be added. The callback
   * function must call shutdown non blocking functions or else someone may end up calling kill -9
   * on the process
   */
  public static void registerShutdownHook(final ShutdownHook hook) {
    final Thread mainThread = Thread.currentThread();

    // Runs at JVM exit: it calls hook.shutdown() and then waits up to five seconds for the thread
    // that registered the hook to finish, so hook.shutdown() must not block.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        // Shutdown server
        hook.shutdown();

        try {
          mainThread.join(5000);
        } catch (InterruptedException ie) {
          ie.printStackTrace();
        }
      }
    });
  }

  /**
   * Block forever by calling {@link Object#wait()} from a new monitor
   */
  public void runForever() throws InterruptedException {
    // No other code can reach this monitor, so nothing can notify it. Only an interrupt or a
    // spurious wakeup ends the wait.
    Object o = new Object();
    synchronized (o) {
      o.wait();
    }
  }

  public String setCacheNameFromUser() {
    String cacheServerName = null;

    InputStreamReader istream = new InputStreamReader(System.in);
    BufferedReader bufRead = new BufferedReader(istream);
    System.out.println("Please provide the name for you cache server:");
    try {
      cacheServerName = bufRead.readLine();
      // Published as gemfire.name so a cache created afterwards uses it as its member name.
      if (cacheServerName != null) System.getProperties().put("gemfire.name", cacheServerName);
    } catch (IOException err) {
      System.out.println("Error reading line");
    }
    // A null (end of input) or empty name ends the process with status -1.
    if (cacheServerName == null || cacheServerName.length() == 0) {
      System.out.println("Cannot startup cache without a name.");
      System.exit(-1);
    }
    this.cacheName = cacheServerName;
    return cacheServerName;
  }

  /**
   * Function to create, if absent, directory structure for disk-store
   */
  public void createDiskStores() {
    // Each entry becomes base/cacheName/dir, for example "./diskstores/server1/stats". Every entry
    // containing "pdx" overwrites pdx.diskstore.path, so the last such entry wins.
    for (String dir : directories) {
      FileUtil.mkdirs(
          new File(baseDirectoryDiskStore + "/" + cacheName + "/" + dir));

      if (dir.contains("pdx")) {
        System.getProperties()
            .put("pdx.diskstore.path", baseDirectoryDiskStore + "/" + cacheName + "/" + dir);
      }
    }
  }

  /**
   * Returns the first port from startPort to startPort + portrange - 1 that a socket can bind, or
   * -1 if none is free.
   */
  public int getFreeHttpPort(int startPort, int portrange) {
    for (int port = startPort; port < startPort + portrange; port++) {
      try {
        ServerSocket socket = new ServerSocket(port);
        socket.close();
        return port;
      } catch (java.io.IOException e) {
        // in use, try the next one
      }
    }
    return -1;
  }

  protected void startUpHttpServer() {
    int port = getFreeHttpPort(httpPort, 10);
    // The REST server binds to localhost only.
    httpServer = new TomcatJerseyServer("localhost", port, GemFireRestApplication.class);
    httpServer.init();

    httpServer.serve();
  }


  public void initialize() {
    try {
      // getAnyInstance throws CacheClosedException when no open cache exists, so the subclass must
      // create the cache before calling this.
      this.cache = CacheFactory.getAnyInstance();
    } catch (CacheClosedException e) {
      throw new CacheClosedException(
          "Subclasses of CacheProcess should initialize the cache before initialize() is called", e);
    }
    
    this.logger = this.cache.getLogger();
    
    if (isRestEnabled()) {
      startUpHttpServer();
    }
  }
}
