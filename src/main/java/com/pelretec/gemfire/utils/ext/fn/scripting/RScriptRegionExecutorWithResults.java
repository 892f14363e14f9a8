/*
 * Server-side function that turns this member's primary data for a partitioned region into a CSV
 * file, runs an Rscript on it, and reads a JSON output file back as PdxInstances. The caller
 * supplies the script path and, optionally, a region to hold the results. Results are stored under
 * a random request token in that region, if it exists, and each one is also sent back to the
 * caller. The temporary files are always deleted, and every run ends with lastResult(null).
 */
package com.pelretec.gemfire.utils.ext.fn.scripting;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Declarable;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.execute.FunctionAdapter;
import com.gemstone.gemfire.cache.execute.FunctionContext;
import com.gemstone.gemfire.cache.execute.FunctionException;
import com.gemstone.gemfire.cache.execute.RegionFunctionContext;
import com.gemstone.gemfire.cache.execute.ResultSender;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.pdx.JSONFormatter;
import com.gemstone.gemfire.pdx.PdxInstance;
import org.json.CDL;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * User function that writes the local primary data of the region out to a
 * file, executes an R script against that file, then reads the data back in
 * from a resulting file.
 */
public class RScriptRegionExecutorWithResults extends FunctionAdapter implements Declarable {

	public static final String ID = "RScriptRegionExecutorWithResults";

	/**
	 * Built when the object is created, from the member's gemfire.name property, so all runs of
	 * one instance use the same directory.
	 */
	public final String R_DATA_DIRECTORY = "./diskstores/" + System.getProperty("gemfire.name") + "/r/data/";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.gemstone.gemfire.cache.execute.Function#execute(com.gemstone.gemfire
	 * .cache.execute.FunctionContext)
	 */
	@Override
	public void execute(FunctionContext context) {
		RegionFunctionContext rctx = (RegionFunctionContext) context;
		ResultSender rs = rctx.getResultSender();
		Collection<PdxInstance> result = null;
		String inFilename = null;
		String outFilename = null;

		try {
			HashMap<String, Object> args = (HashMap<String, Object>) context.getArguments();
			// Only the primary copies on this member are used, so each entry is processed once
			// across the cluster.
			Region localData = PartitionRegionHelper.getLocalPrimaryData(rctx.getDataSet());
			Cache cache = CacheFactory.getAnyInstance();
			String targetResultRegion = (String) args.get("targetResultRegion");
			String rscript = (String) args.get("script");
			UUID requestToken = UUID.randomUUID();

			JSONArray docs = new JSONArray();
			// Values that are not PdxInstances are skipped.
			for (Object o : localData.values()) {
				if (o instanceof PdxInstance)
					docs.put(new JSONObject(JSONFormatter.toJSON((PdxInstance) o)));
			}
			// With no PDX values, no files are written and the caller gets only the final null.
			if (docs.length() > 0) {
				inFilename = R_DATA_DIRECTORY + requestToken.toString() + "-indata.csv";
				outFilename = R_DATA_DIRECTORY + requestToken.toString() + "-outdata.json";
				// CDL.toString writes a header row built from the first object's field names,
				// followed by one row per object.
				FileUtils.writeStringToFile(new File(inFilename), CDL.toString(docs));
				// Calls the three-argument execute below, not the Function entry point.
				boolean success = execute(rscript, inFilename, outFilename);
				if (success) {
					Collection<PdxInstance> objs = createResultValues(outFilename, true);
					// If the target region is missing or not given, the results are still returned
					// to the caller; they just are not stored.
					if (targetResultRegion != null && cache.getRegion(targetResultRegion) != null) {
						Region dumpRegion = cache.getRegion(targetResultRegion);
						dumpRegion.put(requestToken.toString(), objs);
					}
					result = objs;
				}

				if (result != null && result.size() > 0) {
					for (PdxInstance i : result) {
						rs.sendResult(i);
					}
				}
			}
		} catch (Exception e) {
			// The exception goes to the caller, and the finally block still cleans up and ends the
			// results.
			rs.sendException(e);
		} finally {
			if (inFilename != null) FileUtils.deleteQuietly(new File(inFilename));
			if (outFilename != null) FileUtils.deleteQuietly(new File(outFilename));
			// Sent on every path, so the caller's collector is always closed out.
			rs.lastResult(null);
		}

	}

	public boolean execute(String script, String inFilename, String outFilename) throws IOException,
			InterruptedException {

		// The script receives the input and output file paths as its two arguments.
		String[] command = new String[] { "Rscript", script, inFilename, outFilename };
		Process p = new ProcessBuilder(command).inheritIO().start();
		p.waitFor();
		// Only exit code 1 counts as failure; for example, exit code 2 returns true.
		return p.exitValue() != 1;
	}

	public Collection createWorkingSet() {
		return null;
	}

	/**
	 * Reads the whole file into memory and decodes it with the given charset.
	 */
	static String readFile(String path, Charset encoding) throws IOException {
		byte[] encoded = Files.readAllBytes(Paths.get(path));
		return encoding.decode(ByteBuffer.wrap(encoded)).toString();
	}

	/**
	 * Reads the document in a file and turns every CSV row, or every object
	 * nested in the top-level entries of a JSON array, into a PdxInstance.
	 * @param jsonfile the file that holds the document
	 * @param jsonformat true if the file holds a JSON array, false if it holds CSV
	 * @return the PdxInstances built from the document
	 */
	public Collection<PdxInstance> createResultValues(String jsonfile, boolean jsonformat) {
		// The list stays empty when the array has no entries.
		Collection<PdxInstance> resultList = new ArrayList<PdxInstance>();
		try {
			// JSON mode expects a top-level array; otherwise the text is parsed as CSV with a
			// header row.
			JSONArray arr = jsonformat ? new JSONArray(readFile(jsonfile, Charset.defaultCharset())) : CDL
					.toJSONArray(readFile(jsonfile, Charset.defaultCharset()));

			for (int i = 0; i < arr.length(); i++) {
				// Every top-level entry must be an object, or the cast throws ClassCastException,
				// which is not caught here.
				JSONObject p = (JSONObject) arr.get(i);
				if (!jsonformat) {
					resultList.add(JSONFormatter.fromJSON(p.toString()));
					continue;
				}
				// In JSON mode each top-level entry maps names to objects; for example,
				// {"a":{"x":1},"b":{"x":2}} yields two PdxInstances.
				JSONArray objId = p.names();
				for (int j = 0; j < objId.length(); j++) {
					JSONObject o = (JSONObject) p.get((String) objId.get(j));
					PdxInstance pdx = JSONFormatter.fromJSON(o.toString());
					resultList.add(pdx);
					System.out.println(pdx);
				}
			}
		} catch (JSONException e) {
			// Parse and read errors both surface as FunctionException.
			throw new FunctionException(e);
		} catch (IOException e) {
			throw new FunctionException(e);
		}
		return resultList;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.gemstone.gemfire.cache.execute.Function#getId()
	 */
	@Override
	public String getId() {
		return ID;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.gemstone.gemfire.cache.execute.FunctionAdapter#hasResult()
	 */
	@Override
	public boolean hasResult() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.gemstone.gemfire.cache.execute.FunctionAdapter#optimizeForWrite()
	 */
	@Override
	public boolean optimizeForWrite() {
		// Runs on primary copies, matching the use of local primary data.
		return true;
	}

	@Override
	public boolean isHA() {
		// Not re-run on another member after a failure.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.gemstone.gemfire.cache.Declarable#init(java.util.Properties)
	 */
	@Override
	public void init(Properties props) {
	}

}
