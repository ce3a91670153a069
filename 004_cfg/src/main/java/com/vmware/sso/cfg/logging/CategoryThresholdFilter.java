/*
 * Logback filter that denies events from loggers whose name starts with the configured category
 * when their level is below the threshold, and returns NEUTRAL for everything else. Both setters
 * must run before start, or the filter never starts and stays neutral.
 */
package com.vmware.sso.cfg.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

public final class CategoryThresholdFilter extends Filter<ILoggingEvent> {
	private Level _threshold;
	private String _category;

	@Override
	public FilterReply decide(final ILoggingEvent event) {
		if (!isStarted())
			return FilterReply.NEUTRAL;

		// This is a plain prefix test, so category "com.a" also covers "com.ab".
		if (!event.getLoggerName().startsWith(_category))
			return FilterReply.NEUTRAL;

		// Events at or above the threshold are passed on as NEUTRAL, not ACCEPT, so later filters
		// still decide.
		return event.getLevel().isGreaterOrEqual(_threshold)
			? FilterReply.NEUTRAL : FilterReply.DENY;
	}

	public void setLevel(final String value) {
		_threshold = Level.toLevel(value);
	}

	public void setCategory(final String value) {
		_category = value;
	}

	@Override
	public void start() {
		if (_threshold == null || _category == null)
			return;

		super.start();
	}
}
