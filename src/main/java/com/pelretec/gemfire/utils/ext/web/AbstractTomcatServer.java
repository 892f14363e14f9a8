/*
 * Wraps an embedded Tomcat so that a servlet supplied by a subclass serves requests under a
 * configurable context path, optionally next to a read-only static file context at the root path,
 * with a rotating request log. The constructor only builds the Tomcat instance, its thread pool
 * and one NIO connector. The intended call order is init() to register the shutdown hook, contexts
 * and log valve, then serve() to start Tomcat, then await() to block on the server. shutdown()
 * runs the same stop-then-destroy routine as the shutdown hook. Defaults come from system
 * properties that are read once, when the class loads.
 */
package com.pelretec.gemfire.utils.ext.web;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.Service;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.core.StandardThreadExecutor;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.AccessLogValve;
import org.apache.catalina.valves.ExtendedAccessLogValve;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class uses an embedded Apache Tomcat server to initialize and serve the GemFire cluster information and
 * statistics.
 */
public abstract class AbstractTomcatServer implements ExportServer {

  protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractTomcatServer.class);

  public static final String DEFAULT_BIND_ADDR = System.getProperty("gfexport.jetty.bindaddr", "127.0.0.1");
  /**
   * Integer.getInteger falls back to the given default when the property is absent or is not a
   * valid integer; the same holds for the other integer settings.
   */
  public static final int DEFAULT_PORT = Integer.getInteger("gfexport.jetty.httpport", 28080);
  
  protected static final int SHUTDOWN_TIMEOUT = Integer.getInteger("gfexport.jetty.shutdown.timeout", 5000);
  protected static final int THREAD_POOL_SIZE = Integer.getInteger("gfexport.jetty.threadpool.size", 16);

  /**
   * Both the request log directory and the base directory of the application context use this
   * value, which defaults to the JVM temp directory.
   */
  private static final String DEF_LOG_DIR = System.getProperty("gfexport.jetty.logdir", System.getProperty("java.io.tmpdir"));
  private static final String DEF_LOGFILE_PREFIX = System.getProperty("gfexport.tomcat.reqlogprefix", "gfexport.tomcat.request");
  private static final String DEF_LOGFILE_PATTERN = System.getProperty("gfexport.tomcat.reqlogpattern", "yyyy-MM-dd");
  /**
   * Boolean.getBoolean is true only when the property is set to "true", ignoring case, so serving
   * stays enabled unless that property is set.
   */
  private static final Boolean DISABLE_FILESERVING = Boolean.getBoolean("gfexport.jetty.nofileserving");
  private static final Boolean ALLOW_ALIASES = Boolean.getBoolean("gfexport.jetty.allowaliasesindocroot");

  private static final String DEFAULT_DOCROOT = System.getProperty("gfexport.jetty.docroot");
  private static final String CONTEXTPATH = System.getProperty("gfexport.jetty.jersey.ctxpath", "/fabric");

  private final String bindAddress;
  private final Tomcat tomcatServer;
  private final int bindPort;
  /**
   * Stays null when neither the constructor argument nor the docroot property is given, which
   * turns off static resource serving.
   */
  private File docRoot;
  private final String contextPath;

  /**
   * The tomcat shutdown hook event.
   *
   */
  class TomcatServerShutDownHook implements Runnable {

    /**
     * The same instance is stopped both by the JVM hook and by an explicit shutdown() call, so
     * run() can execute twice.
     */
    private final Tomcat server;

    /**
     * Instantiates a new tomcat shutdown hook.
     *
     * @param httpServer
     *          the {@link Tomcat http server} instance
     */
    public TomcatServerShutDownHook(final Tomcat httpServer) {
      if (httpServer == null) {
        throw new IllegalArgumentException("Invalid server instance.");
      }
      this.server = httpServer;
    }

    @Override
    public void run() {
      try {
        LOGGER.info("Shutdown hook running");
        // Skips stop() when the server has already stopped or been destroyed, so a second run,
        // such as the JVM hook after shutdown(), does not stop it again; destroy() is still called
        // on every run.
        if (this.server.getServer().getState() != LifecycleState.DESTROYED && this.server.getServer().getState() != LifecycleState.STOPPED ) {
          this.server.stop();
        }
        this.server.destroy();
        LOGGER.info("Server shutdown issued. Server state : {}", this.server.getEngine().getStateName());
      }
      catch (final Exception e) {
        LOGGER.warn("Unable to shutdown server socket ", e);
      }
    }

  }

  /**
   * A null docroot falls back to the docroot property, and a null or blank context path falls back
   * to the context path property, which defaults to "/fabric". Port 0 is accepted and resolved
   * later from the connector in getServerURI.
   */
  public AbstractTomcatServer(final String hostAddr, final int port, final String pdocRoot, final String ctxPath) {
    if (port < 0 || port > 65000) {
      throw new IllegalArgumentException("Invalid server port not in range 0-65000.");
    }
    if (hostAddr == null || hostAddr.trim().isEmpty()) {
      throw new IllegalArgumentException("Invalid server bind address.");
    }

    // setup resource serving
    final String localDocRoot = pdocRoot == null ? DEFAULT_DOCROOT : pdocRoot;
    if (localDocRoot != null) {
      this.docRoot = new File(localDocRoot);
    }
    this.contextPath = (ctxPath == null || ctxPath.trim().isEmpty() ? CONTEXTPATH : ctxPath);
    this.bindAddress = hostAddr;
    this.bindPort = port;
    final Tomcat server = new Tomcat();
    server.setPort(this.bindPort);
    server.setHostname(hostAddr);
    final StandardThreadExecutor threadPool = new StandardThreadExecutor();
    threadPool.setName("tomcatThreadPool");
    threadPool.setNamePrefix("http-gemfire-");
    threadPool.setMaxThreads(THREAD_POOL_SIZE);
    // Keeps one eighth of the pool as spare threads, but at least one: a pool of 16 keeps 2, and a
    // pool of 4 keeps 1.
    threadPool.setMinSpareThreads(Math.max(Math.abs(THREAD_POOL_SIZE / 8), 1));
    final Service service = server.getService();
    service.addExecutor(threadPool);

    final Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
    connector.setPort(this.bindPort);

    connector.setAttribute("address", hostAddr);
    connector.setEnableLookups(false);
    // The connector queues up to 32 pending connections, closes a kept-alive connection after 8
    // requests and times out idle connections after 3000 ms.
    connector.setAttribute("acceptCount", "32");
    connector.setAttribute("maxKeepAliveRequests", "8");
    connector.setAttribute("connectionTimeout", "3000");
    // Must match the executor name set above, or the connector will not run on the pool added to
    // the service.
    connector.setAttribute("executor", "tomcatThreadPool");
    // Responses of at least 256 bytes are compressed.
    connector.setAttribute("compression", "on");
    connector.setAttribute("compressionMinSize", "256");
    connector.setAttribute("useSendfile", "true");
    server.getService().addConnector(connector);
    // Makes this the connector that getConnector() returns, which getServerURI relies on when the
    // port is 0.
    server.setConnector(connector);
    this.tomcatServer = server;
  }

  public AbstractTomcatServer(final String bindAddr, final int port) {
    this(bindAddr, port, null, null);
  }

  /**
   * Uses the default address, the default port and the docroot property.
   */
  public AbstractTomcatServer(final String context) {
    this(DEFAULT_BIND_ADDR, DEFAULT_PORT, DEFAULT_DOCROOT, context);
  }

  public AbstractTomcatServer(final int port) {
    this(DEFAULT_BIND_ADDR, port);
  }

  public AbstractTomcatServer() {
    this(DEFAULT_PORT);
  }

  /**
   * Indicates whether the {@link AbstractTomcatServer WebServer} is currently running or not.
   *
   * @return boolean value indicating the running status of the {@link AbstractTomcatServer WebServer}
   */
  public final boolean isRunning() {
    return (this.tomcatServer != null && this.tomcatServer.getServer().getState() == LifecycleState.STARTED);
  }

  /**
   * Indicates whether the {@link AbstractTomcatServer WebServer} is currently initialized or not.
   *
   * @return boolean value indicating the initialized status of the {@link AbstractTomcatServer WebServer}
   */
  public final boolean isInitialized() {
    return this.tomcatServer != null && (this.tomcatServer.getServer().getState() != LifecycleState.FAILED || this.tomcatServer.getServer().getState() != LifecycleState.NEW);
  }

  public final boolean isResourceServingEnabled() {
    return !DISABLE_FILESERVING && this.docRoot != null && this.docRoot.isDirectory() && this.docRoot.canRead();
  }

  protected abstract Wrapper getDefaultServlet();

  @Override
  public final boolean init() {
    // Each call to init adds another hook and another pair of contexts, so init is meant to be
    // called once, before serve().
    Runtime.getRuntime().addShutdownHook(new Thread(new TomcatServerShutDownHook(this.tomcatServer)));
    LOGGER.info("Registered shutdown hook.");

    final Context context = getAppContextHandler( );
    final Wrapper jerseyContainer = getDefaultServlet();
    context.addChild(jerseyContainer);
    context.addServletMapping("/*", jerseyContainer.getName());
    LOGGER.info("Registered Jersey container with tomcat");
    
    LOGGER.info("Resource serving mode : {}", isResourceServingEnabled());
    Context resourceHandler = null;
    // The static context is added at the root path "", so requests outside the application context
    // path fall through to files in the docroot.
    if ( isResourceServingEnabled() ) {
      resourceHandler = getStaticResourceHandler();
    }
    
    final AccessLogValve httpLogHandler = getRequestLogHandler();
    // Added to the engine pipeline rather than to one context, so requests to both the application
    // and the static contexts are logged.
    this.tomcatServer.getEngine().getPipeline().addValve(httpLogHandler);
    
    if ( isResourceServingEnabled() && null != resourceHandler ) {
      resourceHandler.setPath("");
    }
    LOGGER.info("Tomcat Initialization complete : {} ", this.tomcatServer);
    return isInitialized();
  }

  protected final Context getAppContextHandler() {
    // Tomcat treats the second argument as the context's base directory, here the log directory,
    // because the application context serves no files of its own.
    final Context context = this.tomcatServer.addContext(this.contextPath, AbstractTomcatServer.DEF_LOG_DIR);
    context.setName("GFInsight");
    context.setReloadable(false);
    context.setDisplayName("Jersey GFInsight Application");
    return context;
  }

  protected final AccessLogValve getRequestLogHandler() {
    final ExtendedAccessLogValve alv = new ExtendedAccessLogValve();
    alv.setDirectory(AbstractTomcatServer.DEF_LOG_DIR);
    alv.setBuffered(true);
    alv.setCheckExists(true);
    alv.setResolveHosts(false);
    alv.setRotatable(true);
    alv.setSuffix(".log");
    alv.setPrefix(DEF_LOGFILE_PREFIX);
    alv.setFileDateFormat(DEF_LOGFILE_PATTERN);
    final DateFormat df = new SimpleDateFormat(DEF_LOGFILE_PATTERN);
    // Rebuilds the current log file name only for the log message: the prefix, today's date in the
    // configured pattern and ".log", such as "gfexport.tomcat.request" followed by the date and
    // ".log".
    final String logFile = alv.getPrefix() + df.format(new Date()) + alv.getSuffix();
    LOGGER.info("Tomcat Request Log @ : {}", alv.getDirectory() + File.separatorChar + logFile);
    return alv;
  }

  protected final Context getStaticResourceHandler( ) {
    // Requires docRoot to be non-null, which init guarantees by calling this only when
    // isResourceServingEnabled() is true.
    final Context resourceContext = this.tomcatServer.addContext("", this.docRoot.getAbsolutePath());
    resourceContext.setName("GFResources");
    resourceContext.setReloadable(false);
    resourceContext.setDisplayName("GFInsight Resources");
    resourceContext.setDocBase(this.docRoot.getAbsolutePath());

    final Wrapper servlet = Tomcat.addServlet(resourceContext, "default", "org.apache.catalina.servlets.DefaultServlet");
    servlet.setLoadOnStartup(1);
    // Files of at least 256 KB may go out via sendfile, which the connector enables.
    servlet.addInitParameter("sendfileSize", "256");
    // The default servlet lists directory contents and rejects writes.
    servlet.addInitParameter("listings", "true");
    servlet.addInitParameter("readonly", "true");
    resourceContext.addServletMapping("/*", servlet.getName());
    // Tomcat session timeouts are in minutes, so idle sessions expire after 5 minutes.
    resourceContext.setSessionTimeout(5);
    resourceContext.addMimeMapping("js", "text/javascript");
    resourceContext.addWelcomeFile("index.html");
    resourceContext.addWelcomeFile("help.html");
    // When the aliases property is set, the context allows linked files inside the docroot.
    if ( ALLOW_ALIASES ) {
      resourceContext.setOverride(true);
      ((StandardContext)resourceContext).setAllowLinking(ALLOW_ALIASES);
    }
    LOGGER.info("Tomcat DocRoot : {}", this.docRoot);
    return resourceContext;
  }

  /**
  * Starts the server if it has been initialized.
  */
  @Override
  public final void serve( ) {
    if ( !this.isInitialized() ) {
      LOGGER.error("Server not initialized. Cannot service requests" );
      return;
    }
    try {
      // A failed start is only logged, and the ready message is still printed after it.
      this.tomcatServer.start();
    }
    catch (final Exception e) {
      LOGGER.warn("Unable to start server", e);
    }
    LOGGER.info("Application Ready @ {}", this.getServerURI());
  }

  /**
  * Gets the server uri.
  *
  * @return the server uri
  */
  @Override
  public String getServerURI() {
    // A configured port of 0 lets the OS choose the port, so the actual bound port is read back
    // from the connector.
    final int port = this.bindPort > 0 ? this.bindPort : this.tomcatServer.getConnector().getLocalPort();
    return String.format("http://%s:%d%s", this.bindAddress, port, this.contextPath);
  }

  @Override
  public final void await() {
    try {
      // Blocks the calling thread until the Tomcat server receives its shutdown command.
      this.tomcatServer.getServer().await();
    }
    catch (final Exception e) {
      LOGGER.warn("Unable to join and wait for server on thread", e);
    }
  }
  
  @Override
  public final boolean shutdown() {
    // Runs the hook on the caller's thread and reports success as the server no longer being in
    // the STARTED state.
    new TomcatServerShutDownHook(this.tomcatServer).run();
    return !isRunning();
  }
 
  @Override
  public final String toString() {
    final StringBuilder builder = new StringBuilder(super.toString());
    builder.append(" [bindAddress=").append(this.bindAddress).append(", bindPort=").append(this.bindPort)
        .append(", isInitialized=").append(this.isInitialized()).append(", isRunning=").append(this.isRunning())
        .append(", contextPath").append(this.contextPath).append(", isResourceServingEnabled=").append(this.isResourceServingEnabled())
        .append(", docRoot=").append(this.docRoot).append(", tomcatServer=").append(this.tomcatServer)
        .append('{').append(this.tomcatServer.getServer().getStateName()).append('}').append("]");
    return builder.toString();
  }

}
