/*
 * Empty interface that only carries the JAX-RS path "/gf".
 */
package com.pelretec.gemfire.utils.ext.web.rest;

import javax.ws.rs.Path;

@Path("/gf")
public interface GemFireResource {
}
