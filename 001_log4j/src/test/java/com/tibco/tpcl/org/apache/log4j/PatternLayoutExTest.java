/*
 * Configures a PatternLayoutEx on a HierarchyEx repository and checks what %R{key} prints: the
 * repository's property when set, otherwise the thread's MDC value, and nothing under a stock
 * Hierarchy.
 */
package com.tibco.tpcl.org.apache.log4j;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;
import java.util.Properties;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.DefaultRepositorySelector;
import org.apache.log4j.spi.RootLogger;
import org.junit.Test;

public class PatternLayoutExTest {

	@Test
	public void printsRepositoryPropertyThenMdcThenPadding() {
		HierarchyEx repository = new HierarchyEx(new RootLogger(Level.DEBUG));
		repository.setProperty("app", "shop");
		// Routes LogManager, and so PropertyConfigurator and Logger.getLogger, to this repository;
		// the rootLogger INFO setting then overrides its DEBUG level.
		LogManager.setRepositorySelector(new DefaultRepositorySelector(repository), null);
		Properties config = new Properties();
		config.setProperty("log4j.rootLogger", "INFO, A");
		config.setProperty("log4j.appender.A", "org.apache.log4j.ConsoleAppender");
		config.setProperty("log4j.appender.A.layout", PatternLayoutEx.class.getName());
		// %-4R{user} pads on the right to four characters: "ann" gives "ann ", a missing value
		// gives four spaces.
		config.setProperty("log4j.appender.A.layout.ConversionPattern", "[%R{app}|%-4R{user}] %p %c %m%n");
		PropertyConfigurator.configure(config);
		StringWriter out = new StringWriter();
		// The console appender's writer is swapped for a StringWriter so the output can be
		// compared.
		WriterAppender appender = (WriterAppender) Logger.getRootLogger().getAppender("A");
		appender.setWriter(out);

		Logger logger = Logger.getLogger("shop.cart");
		MDC.put("app", "mdc");
		MDC.put("user", "ann");
		logger.info("one");
		MDC.remove("user");
		logger.warn("two");
		// With the property gone, the expected third line falls back to the MDC value "mdc".
		repository.setProperty("app", null);
		logger.info("three");
		// a stock Hierarchy: %R prints nothing, even with the key in the MDC
		Logger stock = new Hierarchy(new RootLogger(Level.DEBUG)).getLogger("other");
		stock.addAppender(appender);
		stock.error("four");
		// MDC values are per thread, so the key is removed to keep it out of later tests on this
		// thread.
		MDC.remove("app");

		assertEquals(String.format("[shop|ann ] INFO shop.cart one%n[shop|    ] WARN shop.cart two%n"
				+ "[mdc|    ] INFO shop.cart three%n[|    ] ERROR other four%n"), out.toString());
	}
}
