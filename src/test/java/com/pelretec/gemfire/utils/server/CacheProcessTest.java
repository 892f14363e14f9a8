/*
 * Tests the start-up steps of CacheProcess: naming from a property or from standard input, disk
 * store folders, the failure of initialize when no cache exists, and a shutdown hook that must not
 * keep the JVM from exiting. That last check runs main in a child JVM with the same class path.
 */
package com.pelretec.gemfire.utils.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gemstone.gemfire.cache.CacheClosedException;
import com.pelretec.gemfire.utils.internal.spring.ShutdownHook;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs in a JVM that never creates a cache.
 */
public class CacheProcessTest {

  /**
   * Subclasses only to reach the two constructors.
   */
  static class Process extends CacheProcess {
    Process() {
    }

    Process(String name) {
      super(name);
    }
  }

  /** Registers a shutdown hook, then exits from the thread that registered it. */
  public static void main(String[] args) {
    CacheProcess.registerShutdownHook(new ShutdownHook() {
      public void shutdown() {
      }
    });
    System.exit(0);
  }

  @Test
  public void shutdownHookLetsTheJvmExit() throws Exception {
    // The child runs main and must exit within 30 seconds; destroyForcibly ends a child that hung
    // so it does not outlive the test.
    java.lang.Process jvm = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), CacheProcessTest.class.getName()).start();
    boolean exited = jvm.waitFor(30, TimeUnit.SECONDS);
    jvm.destroyForcibly();
    assertTrue(exited);
  }

  @Test
  public void nameComesFromPropertyOrStandardInput() {
    // The processName property wins and is copied into gemfire.name; without it the name is read
    // as one line of standard input.
    System.setProperty("processName", "fromProperty");
    assertEquals("fromProperty", new Process().cacheName);
    assertEquals("fromProperty", System.getProperty("gemfire.name"));

    System.clearProperty("processName");
    System.setIn(new ByteArrayInputStream("typed\n".getBytes()));
    assertEquals("typed", new Process().cacheName);
    assertEquals("typed", System.getProperty("gemfire.name"));
  }

  @Test
  public void createDiskStoresMakesTheMembersFolders() {
    System.setProperty("processName", "disks");
    Process process = new Process();
    process.setBaseDirectoryDiskStore("stores");
    process.createDiskStores();
    // One folder per entry of directories is created under base folder/process name, and the PDX
    // disk store path is set under the same root.
    for (String dir : process.directories) {
      assertTrue(dir, new File("stores/disks/" + dir).isDirectory());
    }
    assertEquals("stores/disks/pdxmetadata", System.getProperty("pdx.diskstore.path"));
  }

  @Test
  public void initializeWithoutCacheFailsClearly() {
    try {
      // No cache exists in this JVM, so initialize must throw CacheClosedException naming the
      // order it needs.
      new Process("noCache").initialize();
      fail();
    } catch (CacheClosedException e) {
      assertTrue(e.getMessage().contains("should initialize the cache before initialize() is called"));
    }
  }
}
