package com.pelretec.gemfire.utils.ext.fn.scripting;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Declarable;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.execute.Function;
import com.gemstone.gemfire.cache.execute.FunctionContext;
import com.gemstone.gemfire.cache.execute.RegionFunctionContext;
import com.gemstone.gemfire.cache.execute.ResultSender;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.cache.query.FunctionDomainException;
import com.gemstone.gemfire.cache.query.NameResolutionException;
import com.gemstone.gemfire.cache.query.Query;
import com.gemstone.gemfire.cache.query.QueryInvocationTargetException;
import com.gemstone.gemfire.cache.query.QueryService;
import com.gemstone.gemfire.cache.query.SelectResults;
import com.gemstone.gemfire.cache.query.TypeMismatchException;
import com.gemstone.gemfire.pdx.PdxInstance;
import org.json.CDL;
import org.json.JSONArray;
import com.pelretec.gemfire.utils.json.GFJsonUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * User function that gathers a set of data (or the whole local data set) on the
 * members holding the primary buckets, executes the indicated script with an
 * input and an output file, then reads the results back in from the output file.
 */
public class DistributedScriptExecutionFunction implements Function, Declarable {

  static final String ID = "DistributedScriptExecutionFunction";
  Cache cache;
  String dataDir; //Where data files get written
  String sourceDir; //Where source scripts live

  public DistributedScriptExecutionFunction() {
    init(null);
  }

  /* (non-Javadoc)
   * @see com.gemstone.gemfire.cache.Declarable#init(java.util.Properties)
   */
  @Override
  public void init(Properties props) {
    sourceDir = System.getProperty("scripting.src.dir");
    dataDir = System.getProperty("scripting.scratchpad.dir");
    cache = CacheFactory.getAnyInstance();

  }

  /* (non-Javadoc)
   * @see com.gemstone.gemfire.cache.execute.Function#execute(com.gemstone.gemfire.cache.execute.FunctionContext)
   */
  @Override
  public void execute(FunctionContext context) {
    RegionFunctionContext rctx = (RegionFunctionContext) context;
    Set<?> keys = rctx.getFilter();
    ResultSender rs = rctx.getResultSender();
    Region localDataRegion = null;
    Collection<PdxInstance> rResult = null;
    String inputfileName = null;
    String outputfileName = null;
    try {
      HashMap<String, Object> args = (HashMap<String, Object>) context.getArguments();
      HashMap<String, Object> resultMap = new HashMap<String, Object>();
      //Is the output to an auxiliary region?
      String resultRegionPath = args.containsKey("resultRegion") ? ((String)args.get("resultRegion")).intern() : null;
      Integer language = (Integer) args.get("language");
      //Which script are we going to run?
      String script = args.containsKey("script") ? ((String)args.get("script")).intern() : null;
      //Raw OQL to flow the data in
      String oql = args.containsKey("oql") ? ((String)args.get("oql")).intern() : null;

      if (language != null && SupportedScriptLanguage.getSupportedScriptLanguage(language) != SupportedScriptLanguage.UNSUPPORTED) {
        UUID requestToken = UUID.randomUUID();
        inputfileName = dataDir + requestToken.toString() + "-indata.csv";
        outputfileName = dataDir + requestToken.toString() + "-outdata.json";
        // If it's a PR, use the local primary data, otherwise the whole data set
        if (PartitionRegionHelper.isPartitionedRegion(rctx.getDataSet())) {
          localDataRegion = PartitionRegionHelper.getLocalPrimaryData(rctx.getDataSet());
        } else {
          localDataRegion = rctx.getDataSet();
        } 
        JSONArray inputData = null;
        if (oql != null && oql.length() > 0) {
          inputData = GFJsonUtil.convertToJson(executeLocalOQL(oql));
        } else if (keys != null && keys.size() > 0) {
          Map map = localDataRegion.getAll(keys);
          if (map != null && map.size() > 0) {
            inputData = GFJsonUtil.convertToJson(map.values());
          }
        } else {
          inputData = GFJsonUtil.getRegionValues(localDataRegion);
        }
        FileUtils.writeStringToFile(new File(inputfileName), CDL.toString(inputData));

        boolean success = SupportedScriptLanguage.getSupportedScriptLanguage(language).execute(resolveScript(sourceDir, script), inputfileName, outputfileName);
        if (success) {
          rResult = GFJsonUtil.convertToPDXInstance(outputfileName, true);
        }
        resultMap.put("requestToken", requestToken.toString());
        if (resultRegionPath != null && cache.getRegion(resultRegionPath) != null) {
          Region resultRegion = cache.getRegion(resultRegionPath);
          resultRegion.put(requestToken.toString(), rResult);
        } else {
          resultMap.put("result",  rResult);
        }

        rs.sendResult(resultMap);
      }

    } catch (Exception e) {
      rs.sendException(e);
    } finally {
      try {
        if (inputfileName != null) Files.deleteIfExists(Paths.get(inputfileName));
        if (outputfileName != null) Files.deleteIfExists(Paths.get(outputfileName));
      } catch (IOException e) {
        e.printStackTrace();
      }
      rs.lastResult(null);
    }

  }
  
  private static String resolveScript(String baseDir, String script) throws IOException {
    String scriptPath = baseDir + "/" + script;
    File base = new File(baseDir + "/").getCanonicalFile();
    File target = new File(scriptPath).getCanonicalFile();
    if (!target.toPath().startsWith(base.toPath())) {
      throw new IOException("Script is not inside the source directory: " + script);
    }
    return scriptPath;
  }

  /**
   * Execute the oql locally with no regard for hashing logic.
   * @param oql String valid OQL statement to execute
   * @return Collection of the distinct results from data on this member
   * @throws FunctionDomainException
   * @throws TypeMismatchException
   * @throws NameResolutionException
   * @throws QueryInvocationTargetException
   */
  public Collection<?> executeLocalOQL(String oql) throws FunctionDomainException, TypeMismatchException, 
    NameResolutionException, QueryInvocationTargetException {
    QueryService qs = cache.getQueryService();
    Query q = qs.newQuery(oql);
    SelectResults<?> result = (SelectResults<?>) q.execute();
    Set<?> distinctResults = result.asSet();

    return Collections.unmodifiableSet(distinctResults);
  }

  /*
   * (non-Javadoc)
   * @see com.gemstone.gemfire.cache.execute.Function#getId()
   */
  @Override
  public String getId() {
    return ID;
  }

  /* (non-Javadoc)
   * @see com.gemstone.gemfire.cache.execute.Function#hasResult()
   */
  @Override
  public boolean hasResult() {
    return true;
  }

  /* (non-Javadoc)
   * @see com.gemstone.gemfire.cache.execute.Function#isHA()
   */
  @Override
  public boolean isHA() {
    return true;
  }

  /* (non-Javadoc)
   * @see com.gemstone.gemfire.cache.execute.Function#optimizeForWrite()
   */
  @Override
  public boolean optimizeForWrite() {
    return false;
  }

}
