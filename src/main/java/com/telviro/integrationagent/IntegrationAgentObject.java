/*
 * Base class that gives subclasses a per-instance logger, a shared system logger and three
 * collaborators set from outside. Each setter rejects null with NullArgumentException, and each
 * protected getter throws UnsetEntityException if its collaborator was never set, so setters must
 * be called before subclass code uses the getters.
 */
package com.telviro.integrationagent;

import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.exceptions.UnsetEntityException;
import com.telviro.integrationagent.soap.WebServiceAuth;

import org.apache.log4j.Logger;

public abstract class IntegrationAgentObject {
	private Logger logger;
	/**
	 * Static, so every instance of every subclass writes to this one logger.
	 */
	private static Logger sysLogger = Logger.getLogger("com.telviro.integrationagent.system");
	private MuleHelper muleHelper;
	private HealthMonitor healthMonitor;
	private WebServiceAuth wsAuth;
	
	protected IntegrationAgentObject() {
		// Ensures the logger is never null, defaulting to the concrete subclass name, e.g.
		// LoggingExceptionListenerImpl.
		setLogger(null);
	}
	
	public void setLogger(final String name) {
		String loggerName;
		// A whitespace-only name such as "  " also falls back to the runtime class name.
		if (name == null || name.trim().length() == 0) {
			loggerName = this.getClass().getName();
		} else {
			loggerName = name;
		}
		logger = Logger.getLogger(loggerName);
	}
	
	public void setMuleHelper(final MuleHelper muleHelper) {
		if (muleHelper == null) {
			throw new NullArgumentException("muleHelper");
		}
		this.muleHelper = muleHelper;
	}
	
	public void setHealthMonitor(final HealthMonitor healthMonitor) {
		if (healthMonitor == null) {
			throw new NullArgumentException("healthMonitor");
		}
		this.healthMonitor = healthMonitor;
	}
	
	public void setWsAuth(final WebServiceAuth wsAuth) {
		if (wsAuth == null) {
			throw new NullArgumentException("wsAuth");
		}
		this.wsAuth = wsAuth;
	}
	
	protected Logger getLogger() {
		return logger;
	}
	
	protected Logger getSysLogger() {
		return sysLogger;
	}
	
	protected MuleHelper getMuleHelper() {
		if (muleHelper == null) {
			throw new UnsetEntityException("muleHelper");
		}
		return muleHelper;
	}
	
	protected HealthMonitor getHealthMonitor() {
		if (healthMonitor == null) {
			throw new UnsetEntityException("healthMonitor");
		}
		return healthMonitor;
	}
	
	protected WebServiceAuth getWsAuth() {
		if (wsAuth == null) {
			throw new UnsetEntityException("wsAuth");
		}
		return wsAuth;
	}
}
