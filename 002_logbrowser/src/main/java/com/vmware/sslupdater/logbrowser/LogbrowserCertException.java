/*
 * Checked exception carrying a text message, so callers must catch or declare it.
 */
package com.vmware.sslupdater.logbrowser;

public class LogbrowserCertException extends Exception 
{
    private static final long serialVersionUID = 974725380628118801L;

    public LogbrowserCertException (String message) {
       super(message);
    }
    
    /**
     * Chains the underlying throwable as the cause, so its stack trace is reported along with this
     * one.
     */
    public LogbrowserCertException(String message, Throwable cause) {
       super(message, cause);
    }
}
