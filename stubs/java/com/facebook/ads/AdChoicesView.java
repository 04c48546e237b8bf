// Stand-in for the Facebook Audience Network SDK (an ad service): the ad-choices badge, named only as a field type.
package com.facebook.ads;

public class AdChoicesView
{
}
