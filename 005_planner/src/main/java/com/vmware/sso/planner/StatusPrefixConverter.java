/*
 * Logback pattern converter that yields an "ERROR: " or "WARNING: " prefix by event level, and an
 * empty string for lower levels.
 */
package com.vmware.sso.planner;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

public final class StatusPrefixConverter extends ClassicConverter {
  @Override
  public String convert(
    final ILoggingEvent event)
  {
    String     result = "";
    final int  level  = event.getLevel().toInt();

    // ERROR is tested first because an error's level also passes the WARN threshold.
    if (level >= Level.ERROR_INT)
    {
      result = "ERROR: ";
    }
    else if (level >= Level.WARN_INT)
    {
      result = "WARNING: ";
    }

    return(result); 
  }
}
