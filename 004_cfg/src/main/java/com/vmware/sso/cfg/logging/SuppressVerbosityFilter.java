/*
 * Drops logging events marked verbose while the current thread's MDC holds the quieter key,
 * leaving every other decision to later filters.
 */
package com.vmware.sso.cfg.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import org.slf4j.MDC;

public final class SuppressVerbosityFilter extends Filter<ILoggingEvent> {
	@Override
	public FilterReply decide(final ILoggingEvent event) {
		if (!isStarted())
			return FilterReply.NEUTRAL;

		final boolean marked = event.getMarker() != null
			&& event.getMarker().contains(LogConst.MARK_VERBOSE);
		final boolean shouldBeQuiet = MDC.get(LogConst.KEY_QUIETER) != null;
		// Both conditions must hold. NEUTRAL, not ACCEPT, lets the rest of the filter chain
		// decide.
		return marked && shouldBeQuiet
			? FilterReply.DENY : FilterReply.NEUTRAL;
	}
}
