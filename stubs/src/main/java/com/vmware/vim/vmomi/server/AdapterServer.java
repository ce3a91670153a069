/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.vmomi.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hosts managed objects at one path of an HTTP server. Each call (managed object id, method name,
 * arguments) runs on the object's method of that name and argument count. The answer is
 * {result, fault}, serialized.
 */
public class AdapterServer {
   private final Map<String, Object> objects = new ConcurrentHashMap<>();

   public AdapterServer(HttpServer http, String path) {
      http.createContext(path, this::handle);
   }

   public void register(String moId, Object managedObject) {
      objects.put(moId, managedObject);
   }

   private void handle(HttpExchange exchange) throws IOException {
      Object[] answer;
      // This stub reads each call as a Java-serialized array and answers the same way, whereas
      // VMware's vmomi server takes SOAP requests and decodes them against its VMODL type
      // registry.
      try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
         Object[] call = (Object[]) in.readObject();
         answer = call((String) call[0], (String) call[1], (Object[]) call[2]);
      } catch (ClassNotFoundException e) {
         answer = new Object[] { null, new IllegalArgumentException(e.toString()) };
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
         out.writeObject(answer);
      }
      exchange.sendResponseHeaders(200, bytes.size());
      try (OutputStream body = exchange.getResponseBody()) {
         bytes.writeTo(body);
      }
   }

   private Object[] call(String moId, String name, Object[] args) {
      Object target = objects.get(moId);
      if (target == null) {
         return new Object[] { null, new IllegalArgumentException("No managed object " + moId) };
      }
      try {
         Method plain = find(target, name, args.length);
         if (plain == null) {
            return new Object[] { null, new IllegalArgumentException("No method " + name + " on " + moId) };
         }
         return new Object[] { plain.invoke(target, args), null };
      } catch (InvocationTargetException e) {
         return new Object[] { null, serializable(e.getCause()) };
      } catch (RuntimeException | IllegalAccessException e) {
         return new Object[] { null, serializable(e) };
      }
   }

   private static Method find(Object target, String name, int count) {
      for (Method m : target.getClass().getMethods()) {
         if (m.getName().equals(name) && m.getParameterCount() == count) {
            m.setAccessible(true);
            return m;
         }
      }
      return null;
   }

   private static Throwable serializable(Throwable t) {
      return t instanceof Serializable ? t : new RuntimeException(String.valueOf(t));
   }
}
