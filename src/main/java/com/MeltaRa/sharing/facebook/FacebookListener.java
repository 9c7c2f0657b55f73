package com.MeltaRa.sharing.facebook;

/**
 * Callbacks of the Facebook login; a screen overrides those it reacts to.
 */
public interface FacebookListener
{
	default void onFacebookError(Exception e) {}

	default void onFacebookLogin() {}

	default void onFacebookLogout() {}

	default void onFacebookAuthSuccess() {}
}
