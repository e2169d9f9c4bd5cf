/*
 * Carries a message, an optional cause, and an error code that callers set after construction; the
 * code reads 0 when it was never set.
 */
package com.adventnet.servicedesk;

/**
 * The help-desk's checked exception, with an optional numeric error code.
 */
public class ServiceDeskException extends Exception
{
	private int errorCode;

	public ServiceDeskException(String message)
	{
		super(message);
	}

	public ServiceDeskException(String message, Exception cause)
	{
		super(message, cause);
	}

	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
