// Stand-in for the Facebook SDK's AccessTokenTracker (a sign-in service, not rebuilt here).
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracking starts only via startTracking, unlike the SDK.
 */
public abstract class AccessTokenTracker {

	static final List<AccessTokenTracker> TRACKERS = new CopyOnWriteArrayList<>();

	protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

	public void startTracking() {
		if (!TRACKERS.contains(this)) {
			TRACKERS.add(this);
		}
	}

	public void stopTracking() {
		TRACKERS.remove(this);
	}
}
