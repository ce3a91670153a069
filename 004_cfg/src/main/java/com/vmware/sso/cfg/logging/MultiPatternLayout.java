package com.vmware.sso.cfg.logging;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Context;
import ch.qos.logback.core.LayoutBase;

import java.util.LinkedList;
import java.util.List;

public final class MultiPatternLayout extends LayoutBase<ILoggingEvent> {
	private final List<Rule> _rules = new LinkedList<>();
	private final PatternLayout _def = new PatternLayout();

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

		_def.setContext(getContext());
		_def.start();

		for (Rule r : _rules) {
			r._pattern.setContext(getContext());
			r._pattern.start();
		}
	}

	@Override
	public void stop() {
		for (Rule r : _rules)
			r._pattern.stop();

		_def.stop();
		super.stop();
	}

	@Override
	public void setContext(final Context context) {
		super.setContext(context);

		_def.setContext(context);

		for (Rule r : _rules)
			r._pattern.setContext(context);
	}

	@Override
	public String doLayout(final ILoggingEvent event) {
		// the first matching rule wins, otherwise the default pattern is used
		for (Rule r : _rules)
			if (r.matches(event))
				return r._pattern.doLayout(event);

		return _def.doLayout(event);
	}

	public void addRule(final Rule e) {
		_rules.add(e);
	}

	public void setDefault(final String value) {
		_def.setPattern(value);
	}
}
