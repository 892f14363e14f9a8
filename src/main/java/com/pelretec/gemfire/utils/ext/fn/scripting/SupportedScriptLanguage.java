/*
 * Maps an integer code to a script language and runs that language's command on a script file,
 * passing it input and output file paths. Codes outside the declared constants map to UNSUPPORTED.
 */
package com.pelretec.gemfire.utils.ext.fn.scripting;

import java.io.IOException;

/**
 * Script languages that can be executed, each with the command that runs it.
 */
public enum SupportedScriptLanguage {
  R("Rscript"), Q("q"), UNSUPPORTED(null);
  
  String executable;
  
  SupportedScriptLanguage (String exec) {
    executable = exec;
  }
  
  public static SupportedScriptLanguage getSupportedScriptLanguage(int ordinal) {
  

    // For example, 0 gives R, 1 gives Q, 2 gives UNSUPPORTED, and 3 or -1 also give UNSUPPORTED.
    if (ordinal < 0 || ordinal > SupportedScriptLanguage.values().length - 1)
      return SupportedScriptLanguage.UNSUPPORTED;
    else
      return values()[ordinal];
  }
  
  public boolean execute(String script, String input, String output) throws IOException, InterruptedException {
    String[] command = new String[] { executable, script, input, output };
    Process p = new ProcessBuilder(command).inheritIO().start();
    p.waitFor();
    // Blocks until the process ends; only exit code 1 counts as failure.
    return p.exitValue() != 1;    
  }
}
