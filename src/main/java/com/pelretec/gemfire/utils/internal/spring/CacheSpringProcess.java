package com.pelretec.gemfire.utils.internal.spring;

import com.pelretec.gemfire.utils.server.CacheProcess;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Abstract cache process that loads a Spring context from the class path and
 * autowires its own properties by type before initializing.
 */
public abstract class CacheSpringProcess extends CacheProcess {
	protected String contextPath;
	protected ClassPathXmlApplicationContext ctx;

	public CacheSpringProcess(String contextPath, String serverName) {
		super(serverName);
		this.contextPath = contextPath;
	}
	
	public CacheSpringProcess(String contextPath) {
		this.contextPath = contextPath;
	}
	
	public void setContextPath(String path) {
		contextPath = path;
	}
	

	@Override
	public void initialize() {
		// The single-argument constructor relies on CacheProcess's no-argument constructor. The
		// path can also be supplied later through setContextPath, as long as that happens before
		// this call.
		if (contextPath == null)
			throw new RuntimeException(
					"Attempt to create a CacheSpringProcess without a context-xml path specified");
		
		// First, set up the Spring Context
		ctx = new ClassPathXmlApplicationContext(contextPath);
		// Injects beans from the context into this object's own properties by type. Because the
		// dependency check is false, properties with no matching bean stay unset. This must run
		// before super.initialize so that initialization sees the injected values.
		ctx.getAutowireCapableBeanFactory().autowireBeanProperties(this,
				AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE, false);

		super.initialize();
	}
	
}
