package com.vmware.sso.cfg.logging;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public interface LogConst {
	/** Messages that should be quiet in well-known channels like console */
	Marker MARK_VERBOSE = MarkerFactory.getMarker("MARK_VERBOSE");

	String KEY_QUIETER = "quieter";
}
