/*
 * Runs R scripts through the distributed script function and the region executor, with real
 * Rscript processes. Class setup writes the scripts into a scripting folder, points the functions
 * at its src and scratch folders through system properties, and fills region data with three JSON
 * rows and region other with one. Tests call run, which executes a function on data with an
 * argument map, an optional key filter and GenericResultCollector, and then read the n and total
 * fields of the first PDX instance in the answer.
 */
package com.pelretec.gemfire.utils.ext.fn.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.RegionShortcut;
import com.gemstone.gemfire.cache.execute.FunctionService;
import com.gemstone.gemfire.pdx.JSONFormatter;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.pelretec.gemfire.utils.ext.fn.GenericResultCollector;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs real R scripts: sum.R answers the row count and the sum of column x of its input.
 */
public class ScriptingTest {

  /**
   * Reads the CSV named by the first argument and writes JSON with the row count and the sum of
   * column x to the file named by the second.
   */
  static final String SUM = "args <- commandArgs(TRUE)\nd <- read.csv(args[1])\n"
      + "writeLines(sprintf('[{\"r\":{\"n\":%d,\"total\":%d}}]', nrow(d), sum(d$x)), args[2])\n";
  static File dir = new File("scripting").getAbsoluteFile();
  static Region<Integer, Object> data;
  static Region<Integer, Object> other;
  static Region<String, Object> results;

  @BeforeClass
  public static void createCache() throws Exception {
    // Starts from an empty disk store folder, which a later test expects to stay empty after a
    // run.
    FileUtils.deleteDirectory(new File("diskstores/scripting"));
    new File(dir, "src").mkdirs();
    new File(dir, "scratch").mkdirs();
    Files.write(new File(dir, "src/sum.R").toPath(), SUM.getBytes());
    // Prints 200000 characters to standard output before doing the same work as sum.R; its test
    // has a 60-second timeout, so a run that stalls on that output fails.
    Files.write(new File(dir, "src/loud.R").toPath(), ("cat(strrep('x', 200000))\n" + SUM).getBytes());
    // Writes no output file. fail.R sits outside src and exits with status 1.
    Files.write(new File(dir, "src/none.R").toPath(), "invisible(0)\n".getBytes());
    Files.write(new File(dir, "fail.R").toPath(), "quit(status = 1)\n".getBytes());
    System.setProperty("scripting.src.dir", dir + "/src");
    System.setProperty("scripting.scratchpad.dir", dir + "/scratch/");
    System.setProperty("gemfire.name", "scripting");
    Cache cache = new CacheFactory().create();
    data = cache.<Integer, Object>createRegionFactory(RegionShortcut.PARTITION).create("data");
    other = cache.<Integer, Object>createRegionFactory(RegionShortcut.PARTITION).create("other");
    results = cache.<String, Object>createRegionFactory(RegionShortcut.REPLICATE).create("results");
    // Rows 1 to 3 carry x of 10, 20 and 30, so sum.R over all of them answers n 3 and total 60.
    for (int i = 1; i <= 3; i++) {
      data.put(i, JSONFormatter.fromJSON("{\"id\":" + i + ",\"x\":" + i * 10 + "}"));
    }
    other.put(9, JSONFormatter.fromJSON("{\"id\":9,\"x\":5}"));
    FunctionService.registerFunction(new DistributedScriptExecutionFunction());
    FunctionService.registerFunction(new RScriptRegionExecutorWithResults());
  }

  static List<?> run(String id, Map<String, Object> args, Integer... keys) {
    // With no keys the filter set is empty, and the function runs over all of the region's data.
    return (List<?>) FunctionService.onRegion(data).withArgs(args)
        .withFilter(new HashSet<Integer>(Arrays.asList(keys))).withCollector(new GenericResultCollector())
        .execute(id).getResult();
  }

  static HashMap<String, Object> script(String script) {
    HashMap<String, Object> args = new HashMap<String, Object>();
    // Language 0 selects R, as the last test checks.
    args.put("language", 0);
    args.put("script", script);
    return args;
  }

  static String computed(Object pdxList) {
    PdxInstance pdx = (PdxInstance) ((Collection<?>) pdxList).iterator().next();
    return pdx.getField("n") + " " + pdx.getField("total");
  }

  static Object result(List<?> answers) {
    return ((Map<?, ?>) answers.get(0)).get("result");
  }

  @Test
  public void scriptRunsOnLocalDataFilterKeysOrOql() {
    assertEquals("3 60", computed(result(run(DistributedScriptExecutionFunction.ID, script("sum.R")))));
    // Keys 2 and 3 give 20 + 30 = 50 over 2 rows; the oql argument replaces the region data with
    // the query's single row from other, x 5. Afterwards the scratch folder must hold no files
    // left from the runs.
    assertEquals("2 50", computed(result(run(DistributedScriptExecutionFunction.ID, script("sum.R"), 2, 3))));
    HashMap<String, Object> args = script("sum.R");
    args.put("oql", "SELECT * FROM /other");
    assertEquals("1 5", computed(result(run(DistributedScriptExecutionFunction.ID, args))));
    assertEquals(0, new File(dir, "scratch").list().length);
  }

  @Test
  public void scriptResultGoesToResultRegionUnderTheToken() {
    HashMap<String, Object> args = script("sum.R");
    // With a result region the answer carries no result, only a requestToken, the key under which
    // the result was stored.
    args.put("resultRegion", "results");
    Map<?, ?> answer = (Map<?, ?>) run(DistributedScriptExecutionFunction.ID, args).get(0);
    assertFalse(answer.containsKey("result"));
    assertEquals("3 60", computed(results.get((String) answer.get("requestToken"))));
  }

  @Test
  public void scriptOutsideSourceDirectoryComesBackAsException() {
    // A path leading out of the source folder is not thrown to the caller but comes back as an
    // Exception in the answer list.
    List<?> answers = run(DistributedScriptExecutionFunction.ID, script("../fail.R"));
    assertTrue(String.valueOf(answers), answers.get(0) instanceof Exception);
  }

  static HashMap<String, Object> regionScript(String script) {
    HashMap<String, Object> args = new HashMap<String, Object>();
    // This executor takes the full script path and a target region; clearing results first lets
    // each test see only its own entries.
    args.put("script", new File(dir, "src/" + script).getPath());
    args.put("targetResultRegion", "results");
    results.clear();
    return args;
  }

  @Test(timeout = 60000)
  public void regionExecutorSendsEachResultAndStoresThem() {
    // Here the answers themselves form the PDX list, and the same values are also stored in
    // results.
    List<?> answers = run(RScriptRegionExecutorWithResults.ID, regionScript("loud.R"));
    assertEquals("3 60", computed(answers));
    assertEquals("3 60", computed(results.values().iterator().next()));
    assertEquals(0, new File("diskstores/scripting/r/data").list().length);
  }

  @Test
  public void regionExecutorReportsMissingOutputAsException() {
    // A script that writes no output gives an Exception answer and stores nothing.
    List<?> answers = run(RScriptRegionExecutorWithResults.ID, regionScript("none.R"));
    assertTrue(String.valueOf(answers), answers.get(0) instanceof Exception);
    assertTrue(results.isEmpty());
  }

  @Test
  public void regionExecutorReadsCsvRows() throws Exception {
    File csv = new File(dir, "rows.csv");
    Files.write(csv.toPath(), "name,qty\napple,3\npear,5\n".getBytes());
    List<String> rows = new ArrayList<String>();
    for (PdxInstance pdx : new RScriptRegionExecutorWithResults().createResultValues(csv.getPath(), false)) {
      rows.add(pdx.getField("name") + "=" + pdx.getField("qty"));
    }
    assertEquals("[apple=3, pear=5]", rows.toString());
  }

  @Test
  public void executorRunsRscriptAndReportsExitOne() throws Exception {
    File in = new File(dir, "in.csv");
    File out = new File(dir, "out.json");
    Files.write(in.toPath(), "x\n4\n5\n".getBytes());
    // Input rows 4 and 5 give n 2 and total 9; execute answers true on success and false when the
    // script exits with status 1.
    assertTrue(new RScriptExecutor(in.getPath(), out.getPath(), dir + "/src/sum.R").execute());
    assertEquals("[{\"r\":{\"n\":2,\"total\":9}}]", new String(Files.readAllBytes(out.toPath())).trim());
    assertFalse(new RScriptExecutor(in.getPath(), out.getPath(), dir + "/fail.R").execute());
  }

  @Test
  public void languageOutOfRangeIsUnsupported() {
    assertEquals(SupportedScriptLanguage.R, SupportedScriptLanguage.getSupportedScriptLanguage(0));
    // Codes beyond the known ones, here 3 and -1, map to UNSUPPORTED instead of failing.
    assertEquals(SupportedScriptLanguage.UNSUPPORTED, SupportedScriptLanguage.getSupportedScriptLanguage(3));
    assertEquals(SupportedScriptLanguage.UNSUPPORTED, SupportedScriptLanguage.getSupportedScriptLanguage(-1));
  }
}
