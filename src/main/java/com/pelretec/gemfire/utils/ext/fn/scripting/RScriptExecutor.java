package com.pelretec.gemfire.utils.ext.fn.scripting;

import java.io.IOException;

public class RScriptExecutor {

  String script = null;
  String inFilename = null;
  String outFilename = null;

  public RScriptExecutor() {
  }

  public RScriptExecutor(String inputfile, String outputfile, String script) {
    this();
    this.script = script;
    inFilename = inputfile;
    outFilename = outputfile;
  }

  /**
   * @return the script
   */
  public String getScript() {
    return script;
  }

  /**
   * @return the inFilename
   */
  public String getInFilename() {
    return inFilename;
  }

  /**
   * @return the outFilename
   */
  public String getOutFilename() {
    return outFilename;
  }

  /**
   * @param script
   *                the script to set
   */
  public void setScript(String script) {
    this.script = script;
  }

  /**
   * @param inFilename
   *                the inFilename to set
   */
  public void setInFilename(String inFilename) {
    this.inFilename = inFilename;
  }

  /**
   * @param outFilename
   *                the outFilename to set
   */
  public void setOutFilename(String outFilename) {
    this.outFilename = outFilename;
  }

  public boolean execute() throws IOException, InterruptedException {

    String[] command = new String[] { "Rscript", script, inFilename, outFilename };
    Process p = new ProcessBuilder(command).inheritIO().start();
    p.waitFor();
    return p.exitValue() != 1;
  }

}
