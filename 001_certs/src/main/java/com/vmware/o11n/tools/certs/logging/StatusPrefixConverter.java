/*
 * Logback pattern converter that maps each event's level to a status prefix: ERROR and above get
 * "ERROR: ", WARN gets "WARNING: ", lower levels get nothing.
 */
package com.vmware.o11n.tools.certs.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

public final class StatusPrefixConverter extends ClassicConverter {

   @Override
   public String convert(ILoggingEvent event) {
      int level = event.getLevel().toInt();
      String prefix;
      if ( level >= Level.ERROR_INT ) {
         prefix = "ERROR: ";
      } else if ( level >= Level.WARN_INT ) {
         prefix = "WARNING: ";
      } else {
         // INFO, DEBUG and TRACE add no prefix.
         prefix = "";
      }

      return prefix;
   }

}
