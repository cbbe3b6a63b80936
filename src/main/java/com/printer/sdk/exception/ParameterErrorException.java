/*
 * Checked exception that carries only a message, for rejecting invalid parameters.
 */
package com.printer.sdk.exception;

/**
 * 参数不合法时抛出的异常
 */
public class ParameterErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParameterErrorException(String message) {
		super(message);
	}

}
