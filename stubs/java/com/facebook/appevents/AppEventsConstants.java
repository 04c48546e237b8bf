// Stand-in for the Facebook SDK (an analytics service): app event parameter names.
package com.facebook.appevents;

public final class AppEventsConstants
{
	public static final String EVENT_PARAM_CONTENT_ID = "fb_content_id";
	public static final String EVENT_PARAM_CONTENT_TYPE = "fb_content_type";
	public static final String EVENT_PARAM_LEVEL = "fb_level";
	public static final String EVENT_PARAM_REGISTRATION_METHOD = "fb_registration_method";
	public static final String EVENT_PARAM_SUCCESS = "fb_success";
}
