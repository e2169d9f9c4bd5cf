// Stands in for the maker's persistence framework (its database error).
package com.adventnet.persistence;

public class DataAccessException extends Exception
{
	public DataAccessException(Throwable cause)
	{
		super(cause);
	}
}
