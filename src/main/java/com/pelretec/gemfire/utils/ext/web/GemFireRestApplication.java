package com.pelretec.gemfire.utils.ext.web;

import com.pelretec.gemfire.utils.ext.web.rest.GFRegionReSTFunctions;

import java.util.Collections;
import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * The JAX-RS application that {@link TomcatJerseyServer} serves: the REST resources of this library.
 */
public class GemFireRestApplication extends Application {

  @Override
  public Set<Class<?>> getClasses() {
    return Collections.<Class<?>>singleton(GFRegionReSTFunctions.class);
  }
}
