// Stand-in for the Facebook SDK (a sharing service): the result of a share.
package com.facebook.share;

public interface Sharer
{
	final class Result
	{
		private final String mPostId;

		public Result(String postId)
		{
			mPostId = postId;
		}

		public String getPostId()
		{
			return mPostId;
		}
	}
}
