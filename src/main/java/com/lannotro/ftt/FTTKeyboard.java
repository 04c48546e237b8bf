/*
 * Manages single-line Android text fields laid over the game's content view and the soft keyboard
 * that edits them, with each field identified by an integer handle. Callers on other threads
 * create, place, enable or remove, fill and read fields by handle. Work on the views is posted to
 * the UI thread, while the handle list, cached text and enable state are updated on the calling
 * thread. All this is shared static state, so Initialise must run before any method that uses the
 * activity.
 */
package com.lannotro.ftt;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.ArrayList;

public class FTTKeyboard
{
	/**
	 * Every later call that posts to the UI thread or queries the window goes through the activity
	 * stored here, so it must be set first.
	 */
	public static void Initialise(FTTMainActivity activity)
	{
		mActivity = activity;
	}


	/**
	 * Pairs a handle with its view and cached strings. The view is created later on the UI thread,
	 * so mEditText can still be null just after AddTextfield returns.
	 */
	private static class EditTextContainer
	{
		/**
		 * When false, committed text is cut down to spaces, digits and ASCII letters before it
		 * reaches the field.
		 */
		boolean mAllowUnicode = false;

		EditTextContainer(int handle, boolean allowUnicode)
		{
			mHandle = handle;
			mAllowUnicode = allowUnicode;
		}

		private class CustomEditText extends AppCompatEditText
		{
			public CustomEditText(Context context)
			{
				super(context);
			}

			@Override
			public InputConnection onCreateInputConnection(EditorInfo outAttrs)
			{
				// The wrapper intercepts text commits and deletions coming from the input method
				// before they reach the editor.
				return new CustomInputConnection(super.onCreateInputConnection(outAttrs),true);
			}

			private class CustomInputConnection extends InputConnectionWrapper
			{
				public CustomInputConnection(InputConnection target, boolean mutable)
				{
					super(target, mutable);
				}

				@Override
				public boolean sendKeyEvent(KeyEvent event)
				{
					return super.sendKeyEvent(event);
				}

				@Override
				public boolean commitText(CharSequence text, int newCursorPosition)
				{
					if(mAllowUnicode)
					{
						return super.commitText(text, newCursorPosition);
					}
					else
					{
						// Only spaces, digits and ASCII letters are kept
						StringBuilder tempString = new StringBuilder();
						for (int i = 0; i < text.length(); i++)
						{
							char ch = text.charAt(i);
							if ((ch == ' ') || (ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'))
							{
								tempString.append(ch);
							}
						}

						// If filtering leaves nothing, nothing is committed and false is returned.
						// For example, "a-b" commits "ab", while "!?" commits nothing.
						if (tempString.length() > 0)
							return super.commitText(tempString, newCursorPosition);
					}

					return false;
				}

				@Override
				public boolean deleteSurroundingText(int beforeLength, int afterLength)
				{
					// A single backspace is sent as a DEL key press and release
					if ((beforeLength == 1) && (afterLength == 0))
					{
						return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
								&& sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
					}

					return super.deleteSurroundingText(beforeLength, afterLength);
				}
			}
		};

		CustomEditText	mEditText;
		int				mHandle;
		String 			msPlaceholder;
		String 			msUserSetText;
		/**
		 * -1 means the state was never set, so the first EnableTextfield call always runs; 1 means
		 * enabled and 0 means disabled.
		 */
		int				mEnableState = -1;
	}

	private static FTTMainActivity		mActivity;
	private static ArrayList<EditTextContainer> mEditTextArray = new ArrayList<EditTextContainer>();
	/**
	 * -1 means no field has focus. The focus listener installed in AddTextfield writes it.
	 */
	private static int	miCurrentTextHandle = -1;
	private static int	miNextHandle = 0;
	/**
	 * A single value for all fields, holding only the last limit passed to SetMaximumCharacters.
	 * The 512 default is not applied as a filter to new fields.
	 */
	private static int	miMaxChars = 512;
	private static int	miTextColour = Color.WHITE;
	private static boolean mKeyboardVisible = false;

	/**
	 * Linear search by handle, returning null for a handle never issued or already removed. It
	 * holds the same class lock as the removal loop in EnableTextfield.
	 */
	private static synchronized EditTextContainer GetTextfield(int iTextFieldHandle)
	{
		for(int i = 0; i < mEditTextArray.size(); i++)
		{
			EditTextContainer container = mEditTextArray.get(i);
			if(container.mHandle == iTextFieldHandle)
			{
				return container;
			}
		}
		return null;
	}

	public static int GetActiveTextfieldHandle()
	{
		return miCurrentTextHandle;
	}

	/**
	 * The handle is issued and the container listed at once on the caller's thread, but the view
	 * is built later on the UI thread. Handles only count upward, so a removed handle is never
	 * reused.
	 */
	public static synchronized int AddTextfield(boolean AllowUnicode)
	{
		final EditTextContainer editTextContainer = new EditTextContainer(miNextHandle, AllowUnicode);

		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				editTextContainer.mEditText = editTextContainer.new CustomEditText(mActivity);
				editTextContainer.mEditText.setGravity(Gravity.CENTER);
				editTextContainer.mEditText.setSingleLine();
				editTextContainer.mEditText.setTextColor(miTextColour);
				editTextContainer.mEditText.setPadding(0, 0, 0, 0);
				editTextContainer.mEditText.setBackgroundColor(Color.TRANSPARENT);
				editTextContainer.mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN|EditorInfo.IME_ACTION_DONE);
				editTextContainer.mEditText.setVisibility(View.VISIBLE);
				// The view starts at zero size; SetTextFieldPosition gives it a real size.
				mActivity.addContentView(editTextContainer.mEditText,  new ViewGroup.LayoutParams(0,0));
				// Default size is 20 dp; at density 2.0 that gives 40 px.
				final float fFontSize = pxFromDp(20, mActivity.getApplicationContext());
				editTextContainer.mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX,fFontSize);

				editTextContainer.mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
				{
					@Override
					public void onFocusChange(View view, boolean hasFocus)
					{
						// Losing focus always resets the handle to -1, whichever field it held.
						if (hasFocus)
						{
							miCurrentTextHandle = editTextContainer.mHandle;
						}
						else
						{
							miCurrentTextHandle = -1;
						}
					}
				});
			}
		});

		mEditTextArray.add(editTextContainer);
		miNextHandle++;

		return editTextContainer.mHandle;
	}

	public static int GetMaximumCharacters()
	{
		return miMaxChars;
	}

	public static void	SetMaximumCharacters(final int iTextFieldHandle, final int iMax)
	{
		// The stored limit is global, while the length filter below applies only to the given
		// field and replaces any filters it had.
		miMaxChars = iMax;

		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				final InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new InputFilter.LengthFilter(iMax);
				
				EditTextContainer editTextContainer = GetTextfield(iTextFieldHandle);

				if(editTextContainer != null)
				{
					editTextContainer.mEditText.setFilters(FilterArray);
				}
			}
		});
	}

	public static void SetTextColour(int iColour)
	{
		miTextColour = iColour;
	}

	public static void EnableTextfield(final int iTextFieldHandle, final boolean bEnable, final boolean bRemove)
	{
		final EditTextContainer editTextContainer = GetTextfield(iTextFieldHandle);

		if(editTextContainer != null)
		{
			// Repeating the current state is skipped unless removal is requested, which always
			// goes through.
			if( (editTextContainer.mEnableState == 1) && (bEnable == true) && (bRemove == false) )
			{
				return;
			}
			else if( (editTextContainer.mEnableState == 0) && (bEnable == false) && (bRemove == false) )
			{
				return;
			}

			// Recorded on the caller's thread before the UI work runs, so a quick repeat of the
			// same call is already skipped.
			editTextContainer.mEnableState = bEnable ? 1 : 0;

			mActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (bEnable)
					{
						editTextContainer.mEditText.setVisibility(View.VISIBLE);
						editTextContainer.mEditText.setTextColor(miTextColour);
						editTextContainer.mEditText.setFocusableInTouchMode(true);
						editTextContainer.mEditText.setHint(editTextContainer.msPlaceholder);
					}
					else
					{
						// A disabled field is hidden, drawn transparent and made unfocusable.
						// Re-enabling restores its hint from msPlaceholder, which the disable path
						// clears.
						editTextContainer.mEditText.setVisibility(View.GONE);
						editTextContainer.mEditText.setTextColor(Color.TRANSPARENT);
						editTextContainer.mEditText.setFocusable(false);
						editTextContainer.mEditText.setHint("");
					}

					if(bRemove)
					{
						// The view leaves the layout with its entry, so nothing of it stays over the game.
						((ViewGroup)mActivity.findViewById(android.R.id.content)).removeView(editTextContainer.mEditText);
						// The entry is dropped only when this runnable runs, so GetTextfield can
						// still find the handle until then.
						synchronized (FTTKeyboard.class)
						{
							for(int i = 0; i < mEditTextArray.size(); i++)
							{
								EditTextContainer container = mEditTextArray.get(i);
								if(container.mHandle == iTextFieldHandle)
								{
									mEditTextArray.remove(i);
									break;
								}
							}
						}
					}
				}
			});

		}
	}

	public static void	SetTextFieldPosition(final int iTextFieldHandle, int iX, int iY, int iWidth, int iHeight)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				EditTextContainer editTextContainer = GetTextfield(iTextFieldHandle);

				if(editTextContainer != null)
				{
					ViewGroup.LayoutParams params = editTextContainer.mEditText.getLayoutParams();

					Resources resources = mActivity.getApplicationContext().getResources();
					DisplayMetrics dm = resources.getDisplayMetrics();

					Log.d("FTTKeyboard", "dm.widthPixels = " + dm.widthPixels);
					Log.d("FTTKeyboard", "dm.heightPixels = " + dm.heightPixels);

					Log.d("FTTKeyboard", "GetViewportWidth() = " + FTTMainActivity.GetViewportWidth());
					Log.d("FTTKeyboard", "GetViewportHeight() = " + FTTMainActivity.GetViewportHeight());

					// Maps game viewport coordinates to screen pixels. For example, a 1280-wide
					// viewport on a 1920-pixel screen gives 1.5, so x 100 becomes 150 and width
					// 200 becomes 300.
					float xScaleFactor = ((float)dm.widthPixels) / ((float)FTTMainActivity.GetViewportWidth());
					float yScaleFactor = ((float)dm.heightPixels) / ((float)FTTMainActivity.GetViewportHeight());

					float fxPos = ((float)iX) * xScaleFactor;
					float fyPos = ((float)iY) * yScaleFactor;

					editTextContainer.mEditText.setX(fxPos);
					editTextContainer.mEditText.setY(fyPos);

					// The cast truncates, so a scaled width of 300.9 becomes 300.
					int iIntWidth = (int)(((float)iWidth) * xScaleFactor);
					int iIntHeight = (int)(((float)iHeight) * yScaleFactor);

					params.width = iIntWidth;
					params.height = iIntHeight;

					editTextContainer.mEditText.setLayoutParams(params);
				}
			}
		});

	}

	public static boolean Visible()
	{
		final Rect r = new Rect();
		
		View activityRootView = mActivity.getWindow().getDecorView();
		activityRootView.getWindowVisibleDisplayFrame(r);
		
		
		// The keyboard counts as shown when the visible frame ends more than 100 px above the
		// default height. With a height of 1080, a bottom of 700 gives true and 1000 gives false.
		if(r.bottom < (mActivity.GetDefaultHeight() - 100))
		{
			mKeyboardVisible = true;
		}
		else
		{
			mKeyboardVisible = false;
		}

		// Immersive mode is re-applied on every call, whatever the result.
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mActivity.SetImmersiveMode();
			}
		});

		return mKeyboardVisible;
	}

	public static void ShowKeyboard(final int iTextFieldHandle)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				EditTextContainer editTextContainer = GetTextfield(iTextFieldHandle);

				if(editTextContainer != null)
				{
					InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					editTextContainer.mEditText.setVisibility(View.VISIBLE);
					// Focus is taken first so the input method attaches to this view when asked to
					// show.
					editTextContainer.mEditText.requestFocus();
					imm.showSoftInput(editTextContainer.mEditText, InputMethodManager.SHOW_IMPLICIT);
					// This flag is written only when the runnable runs, or by Visible.
					// ToggleKeyboard reads it on the caller's thread.
					mKeyboardVisible = true;
				}
			}
		});
	}

	public static void HideKeyboard(final int iTextFieldHandle)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				EditTextContainer editTextContainer = GetTextfield(iTextFieldHandle);

				if(editTextContainer != null)
				{
					InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editTextContainer.mEditText.getWindowToken(),0);
					// Clearing focus also sets the active handle back to -1 through the focus
					// listener.
					editTextContainer.mEditText.clearFocus();
					editTextContainer.mEditText.setVisibility(View.INVISIBLE);
					mKeyboardVisible = false;
				}
			}
		});
	}

	public static void ToggleKeyboard(int iTextFieldHandle)
	{
		if(mKeyboardVisible)
			HideKeyboard(iTextFieldHandle);
		else
			ShowKeyboard(iTextFieldHandle);
	}

	public static void SetPlaceHolderText(final int iTextFieldHandle, final String sText)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				EditTextContainer editTextContainer = GetTextfield(iTextFieldHandle);

				if(editTextContainer != null)
				{
					// The placeholder is cached so EnableTextfield can restore the hint after
					// disabling clears it.
					editTextContainer.msPlaceholder = sText;
					editTextContainer.mEditText.setHint(sText);
					editTextContainer.mEditText.setHintTextColor(Color.GRAY);
				}
			}
		});

	}

	public static void SetText(final int iTextFieldHandle, final String sText)
	{
		final EditTextContainer editTextContainer = GetTextfield(iTextFieldHandle);

		if(editTextContainer != null)
		{
			// Cached at once so GetText can return it before the view exists.
			editTextContainer.msUserSetText = sText;

			mActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					editTextContainer.mEditText.setText(sText, TextView.BufferType.NORMAL);
					// Puts the cursor after the last character of the new text.
					editTextContainer.mEditText.setSelection(editTextContainer.mEditText.getText().length());
				}
			});
		}
	}

	/**
	 * Returns null for an unknown handle. Otherwise it returns the cached text while the view is
	 * not yet built, and the view's live text after that.
	 */
	public static String GetText(int iTextFieldHandle)
	{
		EditTextContainer editTextContainer = GetTextfield(iTextFieldHandle);

		if(editTextContainer != null)
		{
			if(editTextContainer.mEditText == null)
				return editTextContainer.msUserSetText;
			else
				return editTextContainer.mEditText.getText().toString();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns 0 both for an unknown handle and for null text.
	 */
	public static int GetTextLength(int iTextFieldHandle)
	{
		String tempString = GetText(iTextFieldHandle);

		if (tempString != null)
			return tempString.length();
		else
			return 0;
	}

	public static void SetFontSize(final int iTextFieldHandle, final int iSize)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				EditTextContainer editTextContainer = GetTextfield(iTextFieldHandle);

				if(editTextContainer != null)
				{
					// iSize is taken in dp; 16 at density 3.0 gives 48 px.
					final float fFontSize = pxFromDp(iSize, mActivity.getApplicationContext());
					editTextContainer.mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX,fFontSize);

				}
			}
		});

	}

	/**
	 * Multiplies by display density; for example, 20 dp at density 2.5 gives 50 px.
	 */
	private static float pxFromDp(float dp, Context context)
	{
		return dp * context.getResources().getDisplayMetrics().density;
	}

}
