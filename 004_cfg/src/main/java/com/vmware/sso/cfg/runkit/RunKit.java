package com.vmware.sso.cfg.runkit;

import java.util.List;
import java.util.Map;

public interface RunKit {
	/**
	 * Refers to a secret identified by name {@code key}.
	 * 
	 * @param key
	 *            unique ID of the secret
	 * @return object wrapping the secret
	 */
	Object secret(String key);

	/**
	 * Executes the command specified by {@code cmd}. Elements should be
	 * {@link String} or objects returned by {@link #secret}.
	 * 
	 * @param cmd
	 *            the command and its parameters
	 * @return status code of the command
	 */
	int run(Object... cmd);

	/**
	 * Executes the command specified by {@code cmd}. Elements should be
	 * {@link String} or objects returned by {@link #secret}.
	 * 
	 * @param cmd
	 *            the command and its parameters
	 * @return status code of the command
	 */
	int run(List<Object> cmd);

	/**
	 * Executes the command specified by {@code cmd}. Values should be
	 * {@link String} or objects returned by {@link #secret}.
	 * 
	 * @param cmd
	 *            the command and its parameters
	 * @return status code of the command
	 */
	int run(Map<String, Object> cmd);

	/**
	 * Places substitution with {@code params} and returns the result as a
	 * {@link String}.
	 * 
	 * @param params
	 *            a map that specifies how to translate parameters
	 * @return the substituted {@code String}
	 */
	String subst(Map<String, Object> params);
}
