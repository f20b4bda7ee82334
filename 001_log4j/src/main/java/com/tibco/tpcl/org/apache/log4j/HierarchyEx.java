/*
 * Extends the log4j logger hierarchy with a map of named properties that can be set, read back and
 * listed, alongside the loggers the hierarchy already manages.
 */
package com.tibco.tpcl.org.apache.log4j;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Logger;

public class HierarchyEx extends Hierarchy implements LoggerRepositoryEx {

	private final Map<String, Object> properties = new HashMap<>();

	public HierarchyEx(Logger root) {
		super(root);
	}

	@Override
	public Object getProperty(String propertyName) {
		// Returns null when the name was never set.
		return properties.get(propertyName);
	}

	@Override
	public Enumeration<String> getPropertyNames() {
		return Collections.enumeration(properties.keySet());
	}

	@Override
	public void setProperty(String propertyName, Object propertyValue) {
		properties.put(propertyName, propertyValue);
	}
}
