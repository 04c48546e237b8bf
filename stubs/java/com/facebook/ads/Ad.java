// Stand-in for the Facebook Audience Network SDK (an ad service): what the ad listeners are told about.
package com.facebook.ads;

public interface Ad
{
}
