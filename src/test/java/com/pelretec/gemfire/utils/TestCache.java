package com.pelretec.gemfire.utils;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Creates the one cache of a test JVM, logging to a file that the tests read back.
 */
public final class TestCache {

	public static Cache create(String name) {
		return new CacheFactory().set("name", name).set("log-file", name + ".log").create();
	}

	/** Waits up to five seconds for the text to appear in the log of the named cache. */
	public static boolean logged(String name, String text) throws Exception {
		for (int i = 0; i < 50; i++) {
			if (new String(Files.readAllBytes(Paths.get(name + ".log"))).contains(text))
				return true;
			Thread.sleep(100);
		}
		return false;
	}
}
