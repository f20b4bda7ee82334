package com.tibco.tpcl.org.apache.log4j;

import org.apache.log4j.helpers.FormattingInfo;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.LoggingEvent;

/**
 * PatternParser that outputs {@link LoggerRepositoryEx} properties by
 * supporting a new 'R' conversion when configuring the layout in a properties
 * file (%R{key}).
 */
public class PatternParserEx extends PatternParser {

	public PatternParserEx(String pattern) {
		super(pattern);
	}

	@Override
	protected void finalizeConverter(char c) {
		// Only 'R' is handled here; every other character keeps its stock PatternParser meaning.
		if (c == 'R') {
			// The key is the text inside the braces following %R.
			String key = extractOption();
			this.addConverter(new LREPatternConverter(formattingInfo, key));

		} else {
			super.finalizeConverter(c);
		}
	}

	private static class LREPatternConverter extends PatternConverter {

		private final String key;

		LREPatternConverter(FormattingInfo formattingInfo, String key) {
			super(formattingInfo);
			this.key = key;
		}

		@Override
		public String convert(LoggingEvent event) {
			// query the logger-repository first and when nothing is found
			// query the MDC
			LoggerRepository lr = event.getLogger().getLoggerRepository();
			// Events from a repository without properties print nothing, not even a matching MDC
			// value.
			if (lr instanceof LoggerRepositoryEx) {
				LoggerRepositoryEx ler = (LoggerRepositoryEx) lr;

				// check for the property in the repository
				Object value = ler.getProperty(key);

				// If not found, check the MDC
				if (value == null) {
					value = event.getMDC(key);
				}
				// A null result makes PatternConverter write only the padding the format width
				// asks for.
				return value != null ? value.toString() : null;
			}

			return null;
		}
	}
}
