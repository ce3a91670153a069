/*
 * Unchecked exception for SSL configuration failures that carries a ServerSslConfigCodes value, so
 * a caller can map the failure to a numeric status and symbolic name through getConfigCode.
 */
package com.vmware.sso.cfg.components;

public class IllegalSslConfigException extends RuntimeException {
    private static final long serialVersionUID = -6931409658791030200L;

    private final ServerSslConfigCodes code;

    public IllegalSslConfigException(String msg, ServerSslConfigCodes code, Throwable cause) {
        super(msg, cause);
        this.code = code;
    }

    public IllegalSslConfigException(String msg, ServerSslConfigCodes code) {
        this(msg, code, null);
    }

    public ServerSslConfigCodes getConfigCode() {
        return code;
    }
}
