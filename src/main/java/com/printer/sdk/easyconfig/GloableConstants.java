/*
 * Handler message codes; EasyConfig sends scan results, no-reply and ping-finished codes.
 */
package com.printer.sdk.easyconfig;

public class GloableConstants {

	public static final int RECEIVE_DATA_FROM_PRINTER = 0x271A;
	
	public static final int FINISHI_PING = 0x271D;
	public static final int NO_DATA_FROM_PRINTER = 0x271B;
	public static final int TOAST_SHOW = 0x271C;
	
}
