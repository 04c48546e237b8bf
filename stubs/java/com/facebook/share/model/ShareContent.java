// Stand-in for the Facebook SDK (a sharing service): the base of what a share dialog posts.
package com.facebook.share.model;

public abstract class ShareContent
{
}
