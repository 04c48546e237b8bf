// Stand-in for the Facebook SDK (a sign-in service): the outcome of a stand-in Graph request.
package com.facebook;

public final class GraphResponse
{
	private final FacebookRequestError mError;

	GraphResponse(FacebookRequestError error)
	{
		mError = error;
	}

	public FacebookRequestError getError()
	{
		return mError;
	}
}
