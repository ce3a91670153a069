/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.vmomi.core;

/** The completion of a call: the server side sets its result or its fault. */
public interface Future<T> {
   void set(T result);

   void setException(Exception fault);

   /** Waits for the completion; returns the result or throws the fault. */
   T get();
}
