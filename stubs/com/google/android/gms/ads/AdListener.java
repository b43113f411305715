// Stand-in for the Google Mobile Ads library, which the registries here do not serve:
// only the members that the app calls; no network.
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void onAdLoaded()
	{
	}

	public void onAdFailedToLoad(int errorCode)
	{
	}
}
