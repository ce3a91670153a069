package com.vmware.sso.cfg.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

public final class CategoryThresholdFilter extends Filter<ILoggingEvent> {
	private Level _t;
	private String _cat;

	@Override
	public FilterReply decide(final ILoggingEvent event) {
		if (!isStarted())
			return FilterReply.NEUTRAL;

		if (!event.getLoggerName().startsWith(_cat))
			return FilterReply.NEUTRAL;

		return event.getLevel().isGreaterOrEqual(_t)
			? FilterReply.NEUTRAL : FilterReply.DENY;
	}

	public void setLevel(final String value) {
		_t = Level.toLevel(value);
	}

	public void setCategory(final String value) {
		_cat = value;
	}

	@Override
	public void start() {
		if (_t == null || _cat == null)
			return;

		super.start();
	}
}
