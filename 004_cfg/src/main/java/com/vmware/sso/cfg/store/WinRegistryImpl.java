/*
 * Reads and writes string values in the Windows registry by running the reg tool through a RunKit.
 * Both public methods build the reg arguments and pass them to reg(), which hands the command and
 * an output buffer to the kit and returns its exit code. A query's output is then searched for the
 * REG_SZ line of the requested value.
 */
package com.vmware.sso.cfg.store;

import com.vmware.sso.cfg.runkit.RunKit;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** <p>Windows registry access through the <tt>reg</tt> command.</p> */
public final class WinRegistryImpl implements WinRegistry {
  private final RunKit kit;

  public WinRegistryImpl(final RunKit kit) {
    this.kit = kit;
  }

  @Override
  public String queryStringValue(final String keyPath, final String valueName) {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (reg(out, "query", keyPath, "/v", valueName) != 0) {
      return null;
    }
    // <4 spaces>name<4 spaces>REG_SZ<4 spaces>value
    final Matcher m = Pattern.compile("^\\s+" + Pattern.quote(valueName) + "\\s+REG_SZ\\s+(.*)$",
        Pattern.MULTILINE | Pattern.CASE_INSENSITIVE).matcher(out.toString(Charset.defaultCharset()));
    // The value name is quoted, so its characters match literally, and it is matched
    // case-insensitively. A value of another type, such as REG_DWORD, does not match the pattern
    // and gives null.
    return m.find() ? m.group(1).trim() : null;
  }

  @Override
  public boolean updateStringValue(final String keyPath, final String valueName, final String value) {
    // The /f flag overwrites an existing value without prompting. The result is true only when reg
    // exits with 0.
    return reg(new ByteArrayOutputStream(), "add", keyPath, "/v", valueName, "/t", "REG_SZ", "/d", value, "/f") == 0;
  }

  private int reg(final ByteArrayOutputStream out, final Object... args) {
    final Map<String, Object> spec = new HashMap<>();
    final Object[] cmd = new Object[args.length + 1];
    cmd[0] = "reg";
    System.arraycopy(args, 0, cmd, 1, args.length);
    spec.put("cmd", Arrays.asList(cmd));
    spec.put("stdout", out);
    spec.put("check", false);
    spec.put("quiet", true);
    return kit.run(spec);
  }
}
