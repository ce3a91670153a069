/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.vmomi.server;

import com.vmware.vim.vmomi.core.Future;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/** The future a server hands to a managed object's method, carrying the request's activation. */
public class ServerFuture<T> implements Future<T> {
   private final Activation activation;
   private final CompletableFuture<T> result = new CompletableFuture<>();

   public ServerFuture(Activation activation) {
      this.activation = activation;
   }

   public Activation getActivation() {
      return activation;
   }

   @Override
   public void set(T value) {
      result.complete(value);
   }

   @Override
   public void setException(Exception fault) {
      result.completeExceptionally(fault);
   }

   @Override
   public T get() {
      try {
         return result.get();
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new IllegalStateException(e);
      } catch (ExecutionException e) {
         if (e.getCause() instanceof RuntimeException) {
            throw (RuntimeException) e.getCause();
         }
         throw new IllegalStateException(e.getCause());
      }
   }
}
