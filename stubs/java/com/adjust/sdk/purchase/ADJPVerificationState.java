// Stand-in for the Adjust purchase SDK (purchase verification): the verdicts.
package com.adjust.sdk.purchase;

public enum ADJPVerificationState
{
	ADJPVerificationStatePassed, ADJPVerificationStateFailed, ADJPVerificationStateUnknown, ADJPVerificationStateNotVerified
}
