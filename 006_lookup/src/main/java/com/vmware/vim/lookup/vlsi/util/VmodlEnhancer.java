/*
 * Runs a service call and completes a VMOMI Future with its result, or turns any failure into a
 * VMODL fault on that Future, so the Future is completed on every path. Checked exceptions from
 * the call are mapped by type: security to SecurityError, site mismatch and missing entry to their
 * lookup faults, bad arguments to InvalidArgument, and everything else to ServiceFault. The catch
 * order matters, because the two expected subclasses of ServiceException must be caught before the
 * general ServiceException branch.
 */
package com.vmware.vim.lookup.vlsi.util;

import com.vmware.vim.binding.lookup.fault.EntryNotFoundFault;
import com.vmware.vim.binding.lookup.fault.ServiceFault;
import com.vmware.vim.binding.lookup.fault.UnsupportedSiteFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.lookup.exception.EntryNotFoundException;
import com.vmware.vim.lookup.exception.LsSecurityException;
import com.vmware.vim.lookup.exception.ServiceException;
import com.vmware.vim.lookup.exception.UnsupportedSiteException;
import com.vmware.vim.vmomi.core.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VmodlEnhancer {

   private static final Logger log = LoggerFactory.getLogger(VmodlEnhancer.class);

   public interface VmodlMethod<T> {

      /**
       * Invokes the wrapped method and returns its result.
       */
      T call() throws Exception;
   }

   /**
    * The result is logged before the Future is set, so a call that succeeds still produces a debug
    * line.
    */
   public static <T> void invokeVmodlMethod(VmodlMethod<T> method, Future<T> future) {
      try {
         T result = method.call();
         logReturnValue(result);
         future.set(result);
      } catch (LsSecurityException e) {
         future.setException(new SecurityError());
      } catch (UnsupportedSiteException e) {
         // Expected internal exception: logged without error level
         logExpected(e);
         UnsupportedSiteFault fault = new UnsupportedSiteFault();
         fault.setOperatingSite(e.getOperatingSite());
         fault.setRequestedSite(e.getRequestedSite());
         future.setException(fault);
      } catch (EntryNotFoundException e) {
         // Expected internal exception: logged without error level
         logExpected(e);
         EntryNotFoundFault fault = new EntryNotFoundFault();
         fault.setErrorMessage(e.getMessage());
         fault.setName(e.getName());
         future.setException(fault);
      } catch (ServiceException e) {
         // Only a plain ServiceException should reach this branch; any other subclass means a new
         // exception type was not given its own branch above.
         assert e.getClass() == ServiceException.class : e.getClass().getName();
         log.error(e.getMessage(), e);
         future.setException(new ServiceFault(e.getMessage()));
      } catch (IllegalArgumentException e) {
         log.error(e.getMessage(), e);
         future.setException(new InvalidArgument(e.getMessage()));
      } catch (Exception e) {
         log.error(e.getMessage(), e);
         future.setException(new ServiceFault(e.getMessage()));
      } catch (Throwable t) {
         // Errors that are not Exceptions still complete the Future, with their message as a
         // ServiceFault.
         future.setException(new ServiceFault(t.getMessage()));
      }
   }

   /**
    * Logs with the stack trace only when trace is enabled; otherwise it logs only the message, at
    * info.
    */
   private static <E extends ServiceException> void logExpected(E ex) {
      String msg = ex.getMessage();
      if (log.isTraceEnabled()) {
         log.trace(msg, ex);
      } else {
         log.info(msg);
      }
   }

   private VmodlEnhancer() {
   }

   private static void logReturnValue(Object o) {
      // The check skips building the String.format message when debug logging is off.
      if (log.isDebugEnabled()) {
         log.debug(String.format("Vmodl method return value is '%s'", o));
      }
   }

}
