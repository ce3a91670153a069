/*
 * Signals that a registration hook failed with a given exit status, keeping the hook file and
 * status for callers.
 */
package com.vmware.sso.cfg.hooks;

import java.io.File;

public class LegacyHookExecutionException extends Exception {
   private static final long serialVersionUID = -7428581310618545011L;
   private final File hook;
   private final int status;

   public LegacyHookExecutionException(File hook, int status) {
      // The hook must not be null, because its name is read to build the message.
      super(String.format("Registration hook execution failure: hook %s failed with stauts: %d", hook.getName(), status));
      this.hook = hook;
      this.status = status;
   }

   public File getHook() {
      return hook;
   }

   public int getStatus() {
      return status;
   }
}
