/*
 * Matches logging events for a MultiPatternLayout rule by logger-name prefix.
 */
package com.vmware.sso.cfg.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;

public final class CategoryRule extends MultiPatternLayout.Rule {
	private String category;

	public void setCategory(final String value) {
		category = value;
	}

	@Override
	public boolean matches(final ILoggingEvent event) {
		// This is a plain prefix test, so category "a.b" also matches the logger "a.bc".
		return event.getLoggerName().startsWith(category);
	}
}
