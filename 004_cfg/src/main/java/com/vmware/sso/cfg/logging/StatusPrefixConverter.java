/*
 * Pattern converter giving "ERROR: " for ERROR level and above, "WARNING: " for WARN, and an empty
 * string for lower levels.
 */
package com.vmware.sso.cfg.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

public final class StatusPrefixConverter extends ClassicConverter {
	@Override
	public String convert(final ILoggingEvent event) {
		final int level = event.getLevel().toInt();

		if (level >= Level.ERROR_INT)
			return "ERROR: ";
		else if (level >= Level.WARN_INT)
			return "WARNING: ";

		return "";
	}
}
