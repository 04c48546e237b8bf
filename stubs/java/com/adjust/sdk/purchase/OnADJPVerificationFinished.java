// Stand-in for the Adjust purchase SDK (purchase verification): receives a verification result.
package com.adjust.sdk.purchase;

public interface OnADJPVerificationFinished
{
	void onVerificationFinished(ADJPVerificationInfo info);
}
