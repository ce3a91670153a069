/*
 * Logback layout that formats each event with the first matching rule's pattern, falling back to a
 * default pattern. The outer layout owns every nested PatternLayout and forwards context, start
 * and stop to them. Rules and patterns should be set before start, because nested patterns are
 * only started there.
 */
package com.vmware.sso.cfg.logging;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Context;
import ch.qos.logback.core.LayoutBase;

import java.util.LinkedList;
import java.util.List;

public final class MultiPatternLayout extends LayoutBase<ILoggingEvent> {
	private final List<Rule> _rules = new LinkedList<>();
	private final PatternLayout _defaultLayout = new PatternLayout();

	/**
	 * Subclasses supply the matching test. The pattern is held in a PatternLayout that only the
	 * enclosing layout starts and uses.
	 */
	public static abstract class Rule {
		private final PatternLayout _pattern = new PatternLayout();

		public abstract boolean matches(ILoggingEvent event);

		public final String getPattern() {
			return _pattern.getPattern();
		}

		public final void setPattern(final String value) {
			_pattern.setPattern(value);
		}
	}

	@Override
	public void start() {
		super.start();

		_defaultLayout.setContext(getContext());
		_defaultLayout.start();

		for (Rule r : _rules) {
			r._pattern.setContext(getContext());
			r._pattern.start();
		}
	}

	@Override
	public void stop() {
		for (Rule r : _rules)
			r._pattern.stop();

		_defaultLayout.stop();
		super.stop();
	}

	@Override
	public void setContext(final Context context) {
		// The context is also pushed to nested layouts. Rules added after this call get it only
		// when start runs.
		super.setContext(context);

		_defaultLayout.setContext(context);

		for (Rule r : _rules)
			r._pattern.setContext(context);
	}

	@Override
	public String doLayout(final ILoggingEvent event) {
		// the first matching rule wins, otherwise the default pattern is used
		for (Rule r : _rules)
			if (r.matches(event))
				return r._pattern.doLayout(event);

		return _defaultLayout.doLayout(event);
	}

	/**
	 * Order of addition is the match priority.
	 */
	public void addRule(final Rule rule) {
		_rules.add(rule);
	}

	public void setDefault(final String value) {
		_defaultLayout.setPattern(value);
	}
}
