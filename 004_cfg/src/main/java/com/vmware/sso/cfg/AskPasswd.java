/*
 * Reads one line from the Windows console with echo turned off and writes it to standard output,
 * for use as a password prompt. main binds a small kernel32 interface through JNA, reads the input
 * handle's current mode, clears the echo bit, reads the line, and in a finally block puts the
 * original mode back. osCheck reports a failed Windows call together with the system's text for
 * the last error code.
 */
package com.vmware.sso.cfg;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.W32APIOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/** <p>Reads data from standard input with no echo.</p><p>This program
 * uses JNA to directly call Windows function SetConsoleMode to disable
 * console echo while the standard input is read.</p> 
 */
public final class AskPasswd {
  public static void main(String[] args) {
    // Binds each ConsoleApi method to the kernel32 export of the same name.
    final ConsoleApi api =
      (ConsoleApi) Native.loadLibrary(
        "kernel32", ConsoleApi.class, W32APIOptions.UNICODE_OPTIONS);
    
    final WinNT.HANDLE console = api.GetStdHandle(ConsoleApi.STD_INPUT_HANDLE);
    osCheck("GetStdHandle", console != null);
    
    // JNA passes this one-element array by reference, so GetConsoleMode writes the current mode
    // flags into origMode[0].
    final int[] origMode = new int[1];
    osCheck("GetConsoleMode", api.GetConsoleMode(console, origMode));
    
    try {
      // Clears only the echo bit and keeps the other mode flags; for example, mode 7 becomes 3.
      final int noecho = origMode[0] &~ ConsoleApi.ENABLE_ECHO_INPUT;
      osCheck("SetConsoleMode", api.SetConsoleMode(console, noecho));

      final String passwd = new BufferedReader(
        new InputStreamReader(System.in)).readLine();
      // The line read goes to standard output for whatever process captures it; at end of input
      // readLine returns null and "null" is printed.
      System.out.println(passwd);
    }
    catch (final IOException e) {
      System.err.println(String.format(
        "I/O error reading from console: %s: %s", 
        e.getClass().getName(), e.getMessage()));
      return;
    }
    finally {
      // Runs on normal exit, on the IOException return and on unchecked exceptions, so the console
      // gets its echo back.
      api.SetConsoleMode(console, origMode[0]);
    }
  } /* main */


  /* ------------------------------------------------------------------------
   * implementation
   */
  private static void osCheck(final String call, final boolean successfull) {
    if (!successfull) {
      System.err.println(String.format("%s error: %s", call, 
        Kernel32Util.formatMessageFromLastErrorCode(
          Kernel32.INSTANCE.GetLastError())));
    }
  }


  public interface ConsoleApi extends WinNT {
    /**
     * These values match the Windows SDK constants for the standard handles and the console echo
     * flag.
     */
    public static final int STD_INPUT_HANDLE = -10;
    public static final int STD_OUTPUT_HANDLE = -11;
    public static final int STD_ERROR_HANDLE = -12;
    public static final int ENABLE_ECHO_INPUT = 4;
    
    HANDLE GetStdHandle(int stdHandle);
    boolean GetConsoleMode(HANDLE handle, int[] mode);
    boolean SetConsoleMode(HANDLE handle, int mode);
  } /* interface ConsoleApi */
} // end of class AskPasswd
