package com.lannotro.ftt;

import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * onStart must run before any other call, because until then mClipboard is null.
 */
public class FTTClipboardMngr {

	// Singleton param for accessing the clipboard buffer
	private static ClipboardManager mClipboard;
	private static Context mContext;

	public static void onStart(Context context) {
		// Set context for needs on setting/pasting
		mContext = context;
		mClipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
	}
	
	/**
	 * Returns the clip description as text, not image bytes, and returns null when the clipboard
	 * is empty.
	 */
	public static String getPngData() {
		// Nothing to return if the clipboard is empty
		if (!mClipboard.hasPrimaryClip()) {
			return null;
		}
		ClipDescription desc = mClipboard.getPrimaryClipDescription();

		mContext.getContentResolver();
		mClipboard.getPrimaryClip().getItemAt(0);

		// Only the clip description is returned, as a string
		return desc.toString();
	}
	
	public static void setText(String text) {
		// Set the text in the clipboard
		mClipboard.setText(text);
	}
	
	/**
	 * Returns null unless the primary clip is declared as plain text.
	 */
	public static String getText() {
		//First check if there is text in the clipboard
		if (mClipboard.hasPrimaryClip()) {
			// Does it match the format for "plain old text"?
			if (mClipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
				// Attempt to retrieve and cast item as string-data
				CharSequence pastedText = mClipboard.getPrimaryClip().getItemAt(0).coerceToText(mContext);
				String returnValue = pastedText.toString();
				if (returnValue != null) {
					return returnValue;
				}
			}
		}
		
		// Otherwise the object isn't a 'usable' / text-clip type, or there is nothing in the clipboard
		return null;
	}

	public static boolean haveText() {
		return mClipboard.hasText();
	}
	
}
