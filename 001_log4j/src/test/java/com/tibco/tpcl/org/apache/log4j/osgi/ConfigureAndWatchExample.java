package com.tibco.tpcl.org.apache.log4j.osgi;

import java.nio.file.Files;
import java.util.Collections;

import org.apache.felix.framework.Felix;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.spi.DefaultRepositorySelector;
import org.apache.log4j.spi.RootLogger;
import org.osgi.framework.Constants;

import com.tibco.tpcl.org.apache.log4j.HierarchyEx;

/**
 * Example: configures log4j from the XML file named on the command line through the bundle
 * context of an embedded Felix framework, and logs a line a second while the file is watched.
 */
public class ConfigureAndWatchExample {

	public static void main(String[] args) throws Exception {
		Felix felix = new Felix(Collections.singletonMap(Constants.FRAMEWORK_STORAGE,
				Files.createTempDirectory("felix").toString()));
		felix.start();
		HierarchyEx repository = new HierarchyEx(new RootLogger(Level.DEBUG));
		repository.setProperty("app", "example");
		LogManager.setRepositorySelector(new DefaultRepositorySelector(repository), null);

		OSGiDOMConfigurator.configureAndWatch(felix.getBundleContext(), args[0], 1000);
		Logger logger = Logger.getLogger(ConfigureAndWatchExample.class);
		for (int i = 1; i <= 20; i++) {
			MDC.put("user", i % 2 == 0 ? "ann" : "bob");
			logger.info("line " + i + " of 20");
			Thread.sleep(1000);
		}
		felix.stop();
		felix.waitForStop(0);
	}
}
