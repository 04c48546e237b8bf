// Stand-in for the Facebook SDK (a sharing service): posts photo content at once; the result arrives
// through the CallbackManager, as from the real dialog.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog
{
	private static final int REQUEST_CODE = 64207;
	private static int sPosts;

	private CallbackManager mCallbackManager;

	public ShareDialog(Activity activity)
	{
	}

	/**
	 * True only for photo content; the real dialog also reports link content as showable.
	 */
	public static boolean canShow(Class<? extends ShareContent> contentType)
	{
		return contentType == SharePhotoContent.class;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback)
	{
		mCallbackManager = callbackManager;
		callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) ->
		{
			if (resultCode == Activity.RESULT_OK)
			{
				callback.onSuccess(new Sharer.Result(String.valueOf(++sPosts)));
			}
			else
			{
				callback.onCancel();
			}
			return true;
		});
	}

	public void show(ShareContent content)
	{
		Log.i("ShareDialog", "posting " + content);
		CallbackManager callbackManager = mCallbackManager;
		// No dialog is shown: the result is always RESULT_OK, so show never leads to onCancel,
		// unlike the real dialog.
		new Handler(Looper.getMainLooper()).post(() -> callbackManager.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, null));
	}
}
