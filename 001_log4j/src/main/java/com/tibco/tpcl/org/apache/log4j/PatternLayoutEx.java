package com.tibco.tpcl.org.apache.log4j;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternParser;

/**
 * PatternLayout with an extra 'R' conversion character to output
 * {@link LoggerRepositoryEx} properties.
 */
public class PatternLayoutEx extends PatternLayout {

	@Override
	protected PatternParser createPatternParser(String pattern) {
		return new PatternParserEx(pattern);
	}
}
