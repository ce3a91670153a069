package com.vmware.sso.cfg.runkit;

import com.vmware.sso.cfg.logging.LogConst;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/** <p>Runs commands as child processes. A secret is handed to the process
 * as it is but is shown masked wherever the command line is logged.</p>
 */
public final class RunKitImpl implements RunKit {
  private final Logger log = LoggerFactory.getLogger(getClass());

  /** A value that must not be logged. */
  private static final class Secret {
    private final String value;

    Secret(final String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return "********";
    }
  }

  @Override
  public Object secret(final String key) {
    return new Secret(key);
  }

  @Override
  public int run(final Object... cmd) {
    return run(Arrays.asList(cmd));
  }

  @Override
  public int run(final List<Object> cmd) {
    return run(Collections.<String, Object>singletonMap("cmd", cmd));
  }

  /** <p>Keys: <tt>cmd</tt> the command (a list), <tt>stdout</tt> an
   * OutputStream receiving the output (logged otherwise), <tt>check</tt>
   * (default true) fail with {@link CommandFailedException} on a non-zero
   * exit, <tt>quiet</tt> keep verbose records off the console meanwhile.</p>
   */
  @Override
  public int run(final Map<String, Object> spec) {
    final List<?> cmd = (List<?>) spec.get("cmd");
    final OutputStream stdout = (OutputStream) spec.get("stdout");
    final boolean check = !Boolean.FALSE.equals(spec.get("check"));
    final boolean quiet = Boolean.TRUE.equals(spec.get("quiet"));
    final String shown = StringUtils.join(cmd, " ");

    final String wasQuiet = MDC.get(LogConst.KEY_QUIETER);
    if (quiet) {
      MDC.put(LogConst.KEY_QUIETER, "true");
    }
    try {
      log.info(LogConst.MARK_VERBOSE, "Running: {}", shown);
      final List<String> args = new ArrayList<>();
      for (final Object o : cmd) {
        args.add(plain(o));
      }
      final Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
      final int status;
      try (InputStream out = process.getInputStream()) {
        if (stdout != null) {
          out.transferTo(stdout);
        } else {
          final ByteArrayOutputStream buf = new ByteArrayOutputStream();
          out.transferTo(buf);
          for (final String line : buf.toString(Charset.defaultCharset()).split("\\R")) {
            if (!line.isEmpty()) {
              log.info(LogConst.MARK_VERBOSE, line);
            }
          }
        }
        status = process.waitFor();
      }
      if (status != 0 && check) {
        throw new CommandFailedException(String.format("Command failed with status %d: %s", status, shown), status);
      }
      return status;
    }
    catch (final IOException e) {
      throw new CommandFailedException(String.format("Cannot run %s: %s", shown, e.getMessage()), -1);
    }
    catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new CommandFailedException("Interrupted while running " + shown, -1);
    }
    finally {
      if (wasQuiet == null) {
        MDC.remove(LogConst.KEY_QUIETER);
      }
    }
  }

  /** Replaces each <tt>${name}</tt> in the <tt>template</tt> value of
   * {@code params} with the value of <tt>name</tt>; secrets are put in as
   * they are. */
  @Override
  public String subst(final Map<String, Object> params) {
    String result = String.valueOf(params.get("template"));
    for (final Map.Entry<String, Object> e : params.entrySet()) {
      result = result.replace("${" + e.getKey() + "}", plain(e.getValue()));
    }
    return result;
  }

  /** The value as handed to a process: a secret as it is, a file as its path. */
  private static String plain(final Object o) {
    return o instanceof Secret ? ((Secret) o).value : o instanceof File ? ((File) o).getPath() : String.valueOf(o);
  }
}
