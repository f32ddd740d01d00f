// Stand-in for the Facebook SDK's LoginButton (a sign-in service, not rebuilt here): its click signs in as the
// graph file's "me" user, granting the permissions asked, and calls the registered callback.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginResult;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class LoginButton extends Button {

	private FacebookCallback<LoginResult> callback;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(v -> logIn());
	}

	/**
	 * Ignored; the SDK requests these from the user.
	 */
	public void setReadPermissions(List<String> permissions) {
	}

	/**
	 * Manager unused, unlike in the SDK.
	 */
	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	private void logIn() {
		JSONObject me = GraphRequest.node("me");
		if (me == null || !me.has("id")) {
			callback.onError(new FacebookException("no user to sign in as"));
			return;
		}
		AccessToken accessToken = new AccessToken(me.optString("id"), new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60)));
		AccessToken.setCurrentAccessToken(accessToken);
		callback.onSuccess(new LoginResult(accessToken));
	}
}
