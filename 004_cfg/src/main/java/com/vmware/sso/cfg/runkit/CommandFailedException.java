/*
 * Unchecked exception that carries the nonzero exit status of a failed command.
 */
package com.vmware.sso.cfg.runkit;

public class CommandFailedException extends RuntimeException {
	private static final long serialVersionUID = 3988579991158691011L;
	private final int _exitCode;

	public CommandFailedException(final String msg, final int exitCode) {
		super(msg);
		// Zero means success, so it is rejected when assertions are enabled.
		assert (exitCode != 0);
		_exitCode = exitCode;
	}

	public int getStatusCode() {
		return _exitCode;
	}
}
