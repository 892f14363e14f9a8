/*
 * Starts CacheSpringProcess from a Spring context file and checks that the context creates the
 * cache and wires it back into the process.
 */
package com.pelretec.gemfire.utils.internal.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;

import org.junit.Test;

public class CacheSpringProcessTest {

	static class Process extends CacheSpringProcess {
		Cache wired;

		Process(String contextPath) {
			super(contextPath, "spring");
		}

		/**
		 * The context is expected to call this setter with the cache, which the first test checks
		 * by identity.
		 */
		public void setWired(Cache cache) {
			wired = cache;
		}
	}

	@Test
	public void contextCreatesTheCacheAndWiresTheProcess() {
		Process process = new Process("spring-test-context.xml");
		process.initialize();
		assertEquals("spring", CacheFactory.getAnyInstance().getName());
		assertSame(CacheFactory.getAnyInstance(), process.wired);
	}

	@Test
	public void noContextPathIsAnError() {
		try {
			// A null context path ends in a RuntimeException with exactly this message.
			new Process(null).initialize();
			fail();
		} catch (RuntimeException e) {
			assertEquals("Attempt to create a CacheSpringProcess without a context-xml path specified", e.getMessage());
		}
	}
}
