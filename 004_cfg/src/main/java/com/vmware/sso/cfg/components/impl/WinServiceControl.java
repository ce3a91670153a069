/*
 * Queries, stops and starts Windows services by running sc query and net through RunKit with check
 * turned off, capturing each command's output instead of logging it. isRunning treats any failure
 * of sc as not running, while stop and start raise ServiceControlException carrying the output.
 */
package com.vmware.sso.cfg.components.impl;

import com.vmware.sso.cfg.components.ServiceControl;
import com.vmware.sso.cfg.components.ServiceControlException;
import com.vmware.sso.cfg.runkit.RunKit;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/** <p>Windows services through <tt>sc query</tt> and <tt>net stop/start</tt>.</p> */
public final class WinServiceControl implements ServiceControl {
  /**
   * Matches a line such as "STATE : 4 RUNNING" anywhere in the output; with MULTILINE, ^ anchors
   * at the start of each line.
   */
  private static final Pattern RUNNING = Pattern.compile("^\\s*STATE\\s*:\\s*\\d+\\s+RUNNING", Pattern.MULTILINE);

  private final RunKit kit;

  public WinServiceControl(final RunKit kit) {
    this.kit = kit;
  }

  @Override
  public boolean isRunning(final String serviceName) {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A non-zero status, for example for an unknown service, returns false at once without reading
    // the output.
    return run(out, "sc", "query", serviceName) == 0
        && RUNNING.matcher(out.toString(Charset.defaultCharset())).find();
  }

  @Override
  public void stop(final String serviceName) {
    net("stop", serviceName);
  }

  @Override
  public void start(final String serviceName) throws ServiceControlException {
    net("start", serviceName);
  }

  private void net(final String verb, final String serviceName) {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (run(out, "net", verb, serviceName) != 0) {
      throw new ServiceControlException(String.format("net %s %s failed: %s", verb, serviceName,
          out.toString(Charset.defaultCharset()).trim()));
    }
  }

  private int run(final ByteArrayOutputStream out, final Object... cmd) {
    final Map<String, Object> spec = new HashMap<>();
    spec.put("cmd", Arrays.asList(cmd));
    spec.put("stdout", out);
    // With check off, RunKit returns a non-zero status instead of throwing, so each caller decides
    // what a failure means.
    spec.put("check", false);
    return kit.run(spec);
  }
}
