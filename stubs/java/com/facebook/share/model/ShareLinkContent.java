// Stand-in for the Facebook SDK (a sharing service): link content, named only for ShareDialog.canShow.
package com.facebook.share.model;

public final class ShareLinkContent extends ShareContent
{
	private ShareLinkContent()
	{
	}
}
