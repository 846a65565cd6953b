/*
 * Stand-in for the Google Mobile Ads SDK's banner view, which no registry here serves. The ad
 * service is not rebuilt: this view takes the ad size's room and serves no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	private String adUnitId;
	private AdSize adSize = AdSize.a;
	private AdListener adListener;

	public AdView(Context context) {

		super(context);
	}

	public void setAdUnitId(String adUnitId) {

		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {

		this.adSize = adSize;
	}

	public void setAdListener(AdListener adListener) {

		this.adListener = adListener;
	}

	/**
	 * Serves no ad and calls no listener method.
	 */
	public void loadAd(AdRequest request) {

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (adSize.width * density), widthMeasureSpec),
				resolveSize((int) (adSize.height * density), heightMeasureSpec));
	}
}
