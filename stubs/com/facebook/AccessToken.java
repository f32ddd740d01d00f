// Stand-in for the Facebook SDK's AccessToken (a sign-in service, not rebuilt here): the signed-in user's token.
package com.facebook;

import java.util.Date;

public final class AccessToken {

	private static AccessToken currentAccessToken;

	private final String userId;
	private final Date expires;

	public AccessToken(String userId, Date expires) {
		this.userId = userId;
		this.expires = expires;
	}

	public static AccessToken getCurrentAccessToken() {
		return currentAccessToken;
	}

	// Tells every tracker that started tracking, as the SDK does when the user signs in or out
	public static void setCurrentAccessToken(AccessToken accessToken) {
		AccessToken oldAccessToken = currentAccessToken;
		currentAccessToken = accessToken;
		// Calls trackers directly; the SDK tells them by broadcast.
		for (AccessTokenTracker tracker : AccessTokenTracker.TRACKERS) {
			tracker.onCurrentAccessTokenChanged(oldAccessToken, accessToken);
		}
	}

	public String getUserId() {
		return userId;
	}

	public boolean isExpired() {
		return new Date().after(expires);
	}
}
