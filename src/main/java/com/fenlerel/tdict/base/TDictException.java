/*
 * Talking-dictionary failure that carries one of the TDictErrorIds codes and an optional message.
 */
package com.fenlerel.tdict.base;

public class TDictException extends Exception
{
	public TDictException(int errId)
	{
		_errId = errId;
	}

	public TDictException(int errId, String message)
	{
		super(message);
		_errId = errId;
	}

	public int getErrId()
	{
		return _errId;
	}

	private int _errId;
};
