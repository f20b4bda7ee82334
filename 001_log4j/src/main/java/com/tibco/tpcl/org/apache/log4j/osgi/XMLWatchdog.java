package com.tibco.tpcl.org.apache.log4j.osgi;

import org.apache.log4j.LogManager;
import org.apache.log4j.helpers.FileWatchdog;
import org.osgi.framework.BundleContext;

/**
 * Helper class to detect changes of the XML configuration file.
 */
class XMLWatchdog extends FileWatchdog {

	private BundleContext bundleContext;
	
    XMLWatchdog(BundleContext bundleContext, String filename) {
        super(filename);
        // FileWatchdog's constructor has called doOnChange before the context is set, which did
        // nothing; a null context is rejected before any configuration runs.
        if (bundleContext == null) {
        	throw new NullPointerException("bundleContext");
        }
        this.bundleContext = bundleContext;
    }

    /**
     *  Calls {@link OSGiDOMConfigurator#doConfigure} on the Bundle's
     *  configuration file with the default logger repository.
     *  <p>This method will be called by {@link FileWatchdog#checkAndConfigure()} if a change
     was detected. */
    public 
    void doOnChange() {
    	if (bundleContext == null) {
    		return;
    	}
    	OSGiDOMConfigurator c = new OSGiDOMConfigurator(bundleContext);
    	// Reconfigures the default repository, not one tied to the bundle; filename is the path
    	// kept by FileWatchdog.
    	c.doConfigure(filename, LogManager.getLoggerRepository());
    }
}
