package com.vmware.sso.cfg.store;

public interface WinRegistry {
	/**
	 * Returns the {@code String} value {@code valueName} under
	 * {@code keyPath}, or {@code null} if it cannot be found or is not a
	 * {@code String}.
	 * 
	 * @param keyPath
	 *            the registry key to read from
	 * @param valueName
	 *            the value name
	 * @return {@code String} value, or {@code null}
	 */
	String queryStringValue(String keyPath, String valueName);

	/**
	 * Updates or creates the registry value {@code valueName} under
	 * {@code keyPath} with {@code value}.
	 * 
	 * @param keyPath
	 *            the registry key to write to
	 * @param valueName
	 *            name of the registry value to write
	 * @param value
	 *            the value to write
	 * @return {@code true} if value is successfully set, otherwise
	 *         {@code false}.
	 */
	boolean updateStringValue(String keyPath, String valueName, String value);

}
