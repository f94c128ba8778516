/*
 * Stand-in for Google Mobile Ads' InterstitialAd: it asks no network, so no ad is ever loaded
 * and a load reports failure to the listener.
 */
package com.google.android.gms.ads;

public class InterstitialAd
{
	private AdListener mAdListener;

	public void setAdListener(AdListener aAdListener)
	{
		mAdListener = aAdListener;
	}

	public void loadAd(AdRequest aAdRequest)
	{
		if (mAdListener != null)
		{
			mAdListener.onAdFailedToLoad(0);
		}
	}

	public boolean isLoaded()
	{
		return false;
	}

	public void show()
	{
	}
}
