/*
 * Stand-in for Google Mobile Ads' banner AdView: a plain view, inflated from the layouts, that
 * asks no network and only keeps the state its lifecycle calls leave it in.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View
{
	private String mState = "new";

	public AdView(Context aContext, AttributeSet aAttributes)
	{
		super(aContext, aAttributes);
	}

	public void loadAd(AdRequest aAdRequest)
	{
		mState = "loaded";
	}

	public void pause()
	{
		mState = "paused";
	}

	public void resume()
	{
		mState = "resumed";
	}

	public void destroy()
	{
		mState = "destroyed";
	}

	/** What the last call did: "new", "loaded", "paused", "resumed" or "destroyed". */
	public String getState()
	{
		return mState;
	}
}
