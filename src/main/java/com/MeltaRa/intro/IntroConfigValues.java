package com.MeltaRa.intro;

/**
 * What the introduction pages may depend on.
 */
public class IntroConfigValues {

	private final boolean facebookSupported;
	private final boolean upgrade;
	private final boolean didFacebookLoginOnce;

	public IntroConfigValues(boolean facebookSupported, boolean isUpgrade, boolean didFacebookLoginOnce) {
		this.facebookSupported = facebookSupported;
		this.upgrade = isUpgrade;
		this.didFacebookLoginOnce = didFacebookLoginOnce;
	}

	public boolean isUpgrade() {
		return upgrade;
	}
}
