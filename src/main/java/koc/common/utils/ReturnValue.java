/*
 * Mutable public-field holder pairing error details and a message with an untyped result.
 */
package koc.common.utils;

public class ReturnValue {
	public String ErrorCode;
	public int ErrorInt;
	
	public boolean HasError = false;
	
	public String Message = "";

	public Object ReturnObject;
}
