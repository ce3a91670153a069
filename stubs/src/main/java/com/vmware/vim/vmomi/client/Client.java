/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.vmomi.client;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * A client of one server URI. Each call on a stub is sent as (managed object id, method name,
 * arguments) over plain HTTP with Java serialization, whatever the URI's scheme; the answer is the
 * result or the fault, which is thrown. An unreachable server gives an {@link UncheckedIOException}.
 */
public final class Client {
   private final URL url;
   private final int timeoutMs;

   private Client(URI uri, HttpConfiguration config) {
      try {
         // Whatever the URI's scheme, this stub connects over plain http and sends Java-serialized
         // arrays, unlike VMware's vmomi client, which speaks SOAP and uses TLS for an https URI.
         url = new URI("http", null, uri.getHost(), uri.getPort(), uri.getPath(), null, null).toURL();
      } catch (Exception e) {
         throw new IllegalArgumentException("Invalid server URI " + uri, e);
      }
      timeoutMs = config == null ? 60000 : config.getTimeoutMs();
   }

   public <T> T createStub(Class<T> type, ManagedObjectReference ref) {
      final String moId = ref.getValue();
      return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
            (proxy, method, args) -> method.getDeclaringClass() == Object.class
                  ? objectMethod(proxy, method, args, moId)
                  : invoke(moId, method.getName(), args == null ? new Object[0] : args)));
   }

   private static Object objectMethod(Object proxy, Method method, Object[] args, String moId) {
      switch (method.getName()) {
      case "equals":
         return proxy == args[0];
      case "hashCode":
         return System.identityHashCode(proxy);
      default:
         return "stub:" + moId;
      }
   }

   private Object invoke(String moId, String method, Object[] args) throws Throwable {
      Object[] answer;
      try {
         HttpURLConnection conn = (HttpURLConnection) url.openConnection();
         conn.setConnectTimeout(timeoutMs);
         conn.setReadTimeout(timeoutMs);
         conn.setDoOutput(true);
         conn.setRequestMethod("POST");
         try (ObjectOutputStream out = new ObjectOutputStream(conn.getOutputStream())) {
            out.writeObject(new Object[] { moId, method, args });
         }
         if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
         }
         try (ObjectInputStream in = new ObjectInputStream(conn.getInputStream())) {
            answer = (Object[]) in.readObject();
         }
      } catch (IOException e) {
         throw new UncheckedIOException("Cannot reach " + url + ": " + e.getMessage(), e);
      }
      if (answer[1] != null) {
         throw (Throwable) answer[1];
      }
      return answer[0];
   }

   public static final class Factory {
      private Factory() {
      }

      public static Client createClient(URI uri, Class<?> version, VmodlContext context, HttpConfiguration config) {
         return new Client(uri, config);
      }
   }
}
