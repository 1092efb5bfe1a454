// Stand-in for the host framework's DataAccessException class; not the host's code.
package com.adventnet.persistence;

public class DataAccessException extends Exception
{
	public DataAccessException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
