/*
 * Pairs an integer status code, such as one of the RESPONSE_ constants below, with a response body
 * string.
 */
package com.braranex.nearme;

public class ResponsePack {

	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_ERROR = 1;
	public static final int RESPONSE_BADDATA = 2;
	public static final int RESPONSE_IOERROR = 3;
	// Response Code attribute
	public int returnCode;
	// Body of the Response
	public String body;
	
	public ResponsePack(int code, String bodyIn) {
		this.returnCode = code;
		this.body = bodyIn;
	}
}
