/*
 * Stand-in for Google Mobile Ads' AdRequest (an ad service, not served by any registry here): a
 * request carries nothing and is only handed to AdView.loadAd and InterstitialAd.loadAd.
 */
package com.google.android.gms.ads;

public class AdRequest
{
	public static class Builder
	{
		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
