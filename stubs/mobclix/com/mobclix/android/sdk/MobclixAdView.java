// Stand-in for the ad SDK: a plain view that shows nothing and loads no ad.
package com.mobclix.android.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MobclixAdView extends View {

	public MobclixAdView(Context context) {
		super(context);
	}

	public MobclixAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// no ad ever loads here, so the listener is never called
	public void addMobclixAdViewListener(MobclixAdViewListener listener) {
	}
}
