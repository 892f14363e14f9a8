/*
 * Serves two read-only JAX-RS GET endpoints over the running cache, each returning an HTML
 * fragment in which every item is escaped and followed by <BR>. One lists the paths of the root
 * regions; the other dumps this member's primary entries of a named region as JSON.
 */
package com.pelretec.gemfire.utils.ext.web.rest;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.pdx.JSONFormatter;
import com.gemstone.gemfire.pdx.PdxInstance;

import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

@Path("/regions")
public class GFRegionReSTFunctions implements GemFireResource {
	
	public String buildRegionPath(Region r) {
		return r.getFullPath();
	}

	@GET
	@Path("/list")
	public String listRegions() {

		StringBuilder sb = new StringBuilder();
		
		Cache c = CacheFactory.getAnyInstance();
		Set<Region<?, ?>> rootRegions = c.rootRegions();

		for (Region r : rootRegions) {
			sb.append(escapeHtml(buildRegionPath(r)));
			sb.append("<BR>");
		}
		
		return sb.toString();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@GET
	@Path("/{param}/getAll")
	public String getLocalPrimaryData(@PathParam("param") String path) {
		StringBuilder sb = new StringBuilder();
		
		Cache c = CacheFactory.getAnyInstance();
		
		// An unknown path gives null here, and the method then returns an empty string.
		Region r = c.getRegion(path);
		
		if (r != null) {
			// Reads only the primary entries held on this member, not the whole region.
			Region localData = PartitionRegionHelper.getLocalPrimaryData(r);
			
			for(Object o: localData.values()) {
				// Values that are not PdxInstance objects are skipped, so only PDX-serialized
				// entries appear in the output.
				if(o instanceof PdxInstance) {
					PdxInstance pdxInstance = (PdxInstance) o;
					sb.append(escapeHtml(JSONFormatter.toJSON(pdxInstance))).append("<BR>");
				}
			}
		}
		return sb.toString();
	}

	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		// The ampersand is replaced first so the entities added for < and > are not escaped a
		// second time; for example a<b becomes a&lt;b.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
