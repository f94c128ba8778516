/*
 * Stand-in for Google Mobile Ads' InterstitialAd: it asks no network and never has an ad loaded.
 */
package com.google.android.gms.ads;

public class InterstitialAd
{
	public void setAdListener(AdListener aAdListener)
	{
	}

	public void loadAd(AdRequest aAdRequest)
	{
	}

	public boolean isLoaded()
	{
		return false;
	}

	public void show()
	{
	}
}
