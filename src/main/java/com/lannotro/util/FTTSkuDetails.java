/*
 * Holds a product's sku, display price, currency code and price in micros, either read from Google
 * Play sku JSON or derived from an Amazon product and marketplace. getRevenueValue divides the
 * micros by a million, so 1990000 gives 1.99.
 */
package com.lannotro.util;

import com.amazon.device.iap.model.Product;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;

public class FTTSkuDetails
{
	String mSku;
	String mPrice;
	String mCurrencyCode;
	long mPriceAmountMicros;

	// Sku details as the Google Play billing service describes them.
	public FTTSkuDetails(String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mPriceAmountMicros = o.optLong("price_amount_micros");
		mCurrencyCode = o.optString("price_currency_code");
	}

	// An Amazon product has only a formatted price: the amount is read from it and the currency is
	// that of the user's marketplace (a country code), null when unknown.
	public FTTSkuDetails(Product product, String marketplace)
	{
		mSku = product.getSku();
		mPrice = product.getPrice();
		try
		{
			// Locale and Currency throw for a null or unrecognised marketplace and for a country
			// without a currency; every such case leaves the code null.
			mCurrencyCode = Currency.getInstance(new Locale("", marketplace)).getCurrencyCode();
		}
		catch (RuntimeException e)
		{
			mCurrencyCode = null;
		}
		// The last '.' or ',' is the decimal point when at most two digits follow it.
		String digits = mPrice.replaceAll("[^0-9.,]", "");
		int point = Math.max(digits.lastIndexOf('.'), digits.lastIndexOf(','));
		// For "€1,99" the digits are "1,99" and the comma sits at index 1 of 4, so there are two
		// decimals; "199" moved four places right gives 1990000. For "1,234" three digits follow
		// the comma, so it is not a decimal point and the result is 1234000000.
		int decimals = point >= 0 && digits.length() - point < 4 ? digits.length() - point - 1 : 0;
		digits = digits.replaceAll("[.,]", "");
		mPriceAmountMicros = digits.isEmpty() ? 0 : new BigDecimal(digits).movePointRight(6 - decimals).longValue();
	}

	public String getSku()
	{
		return mSku;
	}

	public String getPrice()
	{
		return mPrice;
	}

	public String getCurrencyCode()
	{
		return mCurrencyCode;
	}

	public long getPriceAmountMicros()
	{
		return mPriceAmountMicros;
	}

	public double getRevenueValue()
	{
		return mPriceAmountMicros / 1000000.0;
	}
}
