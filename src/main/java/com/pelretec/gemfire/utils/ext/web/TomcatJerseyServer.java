/*
 * Supplies the servlet for the Tomcat base class: a Jersey ServletContainer that is told which
 * JAX-RS Application class to load. The instance is built around the Application class given to
 * the constructor, and init() in the base class then asks getDefaultServlet() for the wrapper to
 * mount under the context path.
 */
package com.pelretec.gemfire.utils.ext.web;

import com.sun.jersey.spi.container.servlet.ServletContainer;

import javax.ws.rs.core.Application;

import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;

/**
 * This class uses an embedded Apache Tomcat server with a Jersey container to serve the GemFire cluster information
 * and statistics through a REST application.
 */
public class TomcatJerseyServer extends AbstractTomcatServer {

  private final Class<? extends Application> application;

  public TomcatJerseyServer(final String bindAddr, final int port, final Class<? extends Application> app) {
    super(bindAddr, port);
    if (app == null) {
      throw new IllegalArgumentException("Invalid REST application.");
    }
    this.application = app;
  }

  /**
   * The implicit super() call binds to the default address and port from the system properties.
   */
  public TomcatJerseyServer(final Class<? extends Application> app) {
    if (app == null) {
      throw new IllegalArgumentException("Invalid REST application.");
    }
    this.application = app;
  }

  @Override
  protected final Wrapper getDefaultServlet() {
    // ExistingStandardWrapper registers the servlet instance created here, so Tomcat does not
    // instantiate its own servlet from a class name.
    final Wrapper jerseyContainer = new Tomcat.ExistingStandardWrapper(new ServletContainer());
    jerseyContainer.setLoadOnStartup(1);
    jerseyContainer.setName("Jersey GFInsight REST");
    // Jersey reads this init parameter and loads the Application subclass by its fully qualified
    // name when the servlet starts.
    jerseyContainer.addInitParameter("javax.ws.rs.Application", getRestApplication().getName());
    return jerseyContainer;
  }

  public final Class<? extends Application> getRestApplication() {
    return this.application;
  }
}
