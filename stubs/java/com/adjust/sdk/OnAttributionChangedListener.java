// Stand-in for the Adjust SDK (attribution and event tracking): receives the install attribution.
package com.adjust.sdk;

public interface OnAttributionChangedListener
{
	void onAttributionChanged(AdjustAttribution attribution);
}
