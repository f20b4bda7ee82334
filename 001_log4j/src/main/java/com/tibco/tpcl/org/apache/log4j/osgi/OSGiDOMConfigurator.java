package com.tibco.tpcl.org.apache.log4j.osgi;

import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.xml.DOMConfigurator;
import org.osgi.framework.BundleContext;

/**
 * DOMConfigurator that loads the classes an XML configuration file names (appenders, layouts,
 * filters, ...) through the bundle of the given context.
 */
public class OSGiDOMConfigurator extends DOMConfigurator {

	private final BundleContext bundleContext;

	public OSGiDOMConfigurator(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}

	/**
	 * Configures the default logger repository from the file at once, through the bundle, then
	 * re-reads the file after each change, checking every delay milliseconds.
	 */
	public static void configureAndWatch(BundleContext bundleContext, String configFilename, long delay) {
		XMLWatchdog watchdog = new XMLWatchdog(bundleContext, configFilename);
		watchdog.doOnChange();
		watchdog.setDelay(delay);
		watchdog.start();
	}

	@Override
	public void doConfigure(String filename, LoggerRepository repository) {
		// log4j's Loader asks the thread's context class loader first: for the length of the call
		// it asks the bundle, then the previous loader.
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(new ClassLoader(previous) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				try {
					return bundleContext.getBundle().loadClass(name);
				} catch (ClassNotFoundException e) {
					return super.loadClass(name, resolve);
				}
			}
		});
		try {
			super.doConfigure(filename, repository);
		} finally {
			thread.setContextClassLoader(previous);
		}
	}
}
