/*
 * Starts an embedded Felix framework and installs a bundle holding its own copies of the
 * PatternLayoutEx classes. A layout class that differs from the test's own PatternLayoutEx shows
 * that OSGiDOMConfigurator loaded it through that bundle. The second test also checks that
 * configureAndWatch applies a changed file, and that a call with a null context fails without
 * touching the live configuration.
 */
package com.tibco.tpcl.org.apache.log4j.osgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.apache.log4j.Appender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

import com.tibco.tpcl.org.apache.log4j.PatternLayoutEx;

public class OSGiDOMConfiguratorTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** A bundle's context; the bundle holds its own copy of PatternLayoutEx. */
	private static BundleContext context;

	@BeforeClass
	public static void installLayoutBundle() throws Exception {
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, tmp.newFolder().getPath());
		// The system bundle exports these log4j packages from the class path and the bundle
		// imports the same list, so both share one set of log4j types and only the copied classes
		// differ.
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.apache.log4j,org.apache.log4j.helpers,org.apache.log4j.spi");
		Felix felix = new Felix(config);
		felix.start();
		File dir = tmp.newFolder();
		new File(dir, "META-INF").mkdir();
		Files.write(Paths.get(dir.getPath(), "META-INF/MANIFEST.MF"), ("Bundle-ManifestVersion: 2\nBundle-SymbolicName: layout\nImport-Package: "
				+ config.get(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA) + "\n").getBytes());
		File pkg = new File(dir, "com/tibco/tpcl/org/apache/log4j");
		pkg.mkdirs();
		for (String name : new String[] { "LoggerRepositoryEx", "PatternLayoutEx", "PatternParserEx", "PatternParserEx$LREPatternConverter" }) {
			// Resolving the class files through getResource and Paths.get needs them to be plain
			// files on disk, not entries inside a jar.
			Files.copy(Paths.get(PatternLayoutEx.class.getResource(name + ".class").toURI()), new File(pkg, name + ".class").toPath());
		}
		// The "reference:" location makes Felix use the directory in place instead of copying it.
		Bundle bundle = felix.getBundleContext().installBundle("reference:" + dir.toURI());
		bundle.start();
		context = bundle.getBundleContext();
	}

	private static File write(File file, String pattern) throws Exception {
		// The pattern is put into a single-quoted XML attribute unescaped, so it must not contain
		// quotes, "<" or "&".
		Files.write(file.toPath(), ("<!DOCTYPE log4j:configuration SYSTEM 'log4j.dtd'><log4j:configuration xmlns:log4j='http://jakarta.apache.org/log4j/'>"
				+ "<appender name='A' class='org.apache.log4j.ConsoleAppender'><layout class='" + PatternLayoutEx.class.getName()
				+ "'><param name='ConversionPattern' value='" + pattern + "'/></layout></appender>"
				+ "<root><level value='info'/><appender-ref ref='A'/></root></log4j:configuration>").getBytes());
		return file;
	}

	/** Logs through appender A, whose layout must be the bundle's. */
	private static String log(String message) {
		WriterAppender appender = (WriterAppender) Logger.getRootLogger().getAppender("A");
		assertNotSame(PatternLayoutEx.class, appender.getLayout().getClass());
		StringWriter out = new StringWriter();
		// A fresh writer per call makes the result hold only this message; the patterns end
		// without %n, so no line separator follows.
		appender.setWriter(out);
		Logger.getLogger("test").info(message);
		return out.toString();
	}

	@Test
	public void configuresThroughTheBundle() throws Exception {
		File file = write(tmp.newFile(), "%p %m");
		new OSGiDOMConfigurator(context).doConfigure(file.getPath(), LogManager.getLoggerRepository());
		assertEquals("INFO hello", log("hello"));
	}

	@Test
	public void configureAndWatchRereadsAfterChange() throws Exception {
		File file = write(tmp.newFile(), "first %m");
		// configureAndWatch configures once before the watchdog starts, so the first assertion
		// needs no wait.
		OSGiDOMConfigurator.configureAndWatch(context, file.getPath(), 50);
		assertEquals("first a", log("a"));
		Appender first = Logger.getRootLogger().getAppender("A");
		// Moving the timestamp two seconds ahead makes the change visible even where the file
		// system keeps coarse times.
		write(file, "second %m").setLastModified(file.lastModified() + 2000);
		// Polls up to 100 rounds of 50 ms, 5 seconds in all, until the reread has replaced
		// appender A.
		for (int i = 0; i < 100 && Logger.getRootLogger().getAppender("A") == first; i++) {
			Thread.sleep(50);
		}
		assertEquals("second b", log("b"));

		Appender second = Logger.getRootLogger().getAppender("A");
		String other = write(tmp.newFile(), "third %m").getPath();
		assertThrows(NullPointerException.class, () -> OSGiDOMConfigurator.configureAndWatch(null, other, 50));
		// The failed call must leave the appender from the second configuration in place.
		assertSame(second, Logger.getRootLogger().getAppender("A"));
	}
}
