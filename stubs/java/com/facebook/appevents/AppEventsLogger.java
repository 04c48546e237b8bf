// Stand-in for the Facebook SDK (an analytics service): logs each app event on one line.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.TreeSet;

public final class AppEventsLogger
{
	private AppEventsLogger()
	{
	}

	public static AppEventsLogger newLogger(Context context)
	{
		return new AppEventsLogger();
	}

	public void logEvent(String eventName)
	{
		log(eventName, null, null);
	}

	public void logEvent(String eventName, Bundle parameters)
	{
		log(eventName, null, parameters);
	}

	public void logEvent(String eventName, double valueToSum, Bundle parameters)
	{
		log(eventName, valueToSum, parameters);
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency)
	{
		Bundle parameters = new Bundle();
		parameters.putString("fb_currency", currency.getCurrencyCode());
		log("fb_mobile_purchase", purchaseAmount, parameters);
	}

	private static void log(String eventName, Object valueToSum, Bundle parameters)
	{
		StringBuilder line = new StringBuilder(eventName);
		if (valueToSum != null)
		{
			line.append(" _valueToSum=").append(valueToSum);
		}
		if (parameters != null)
		{
			for (String key : new TreeSet<>(parameters.keySet()))
			{
				line.append(' ').append(key).append('=').append(parameters.get(key));
			}
		}
		// Events are only written to the log, whereas the real logger queues them and uploads them
		// to Facebook.
		Log.i("AppEvents", line.toString());
	}
}
