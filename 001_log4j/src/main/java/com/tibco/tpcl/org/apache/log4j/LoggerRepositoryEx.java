/*
 * Declares a logger repository that also stores named properties, which can be written, read and
 * listed by name.
 */
package com.tibco.tpcl.org.apache.log4j;

import java.util.Enumeration;

import org.apache.log4j.spi.LoggerRepository;

public interface LoggerRepositoryEx extends LoggerRepository {

	public Object getProperty(String propertyName);

	public void setProperty(String propertyName, Object propertyValue);

	public Enumeration<String> getPropertyNames();
}
