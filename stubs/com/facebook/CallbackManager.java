// Stand-in for the Facebook SDK's CallbackManager (a sign-in service, not rebuilt here). The stand-in LoginButton
// signs in without a Facebook screen, so no activity result ever carries a login for it to hand on.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return (requestCode, resultCode, data) -> false;
		}
	}
}
