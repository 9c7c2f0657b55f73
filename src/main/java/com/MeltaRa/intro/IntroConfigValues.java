package com.MeltaRa.intro;

/**
 * What the introduction pages may depend on (the pages read only whether this is an upgrade).
 */
public class IntroConfigValues {

	private final boolean upgrade;

	public IntroConfigValues(boolean facebookSupported, boolean isUpgrade, boolean didFacebookLoginOnce) {
		this.upgrade = isUpgrade;
	}

	public boolean isUpgrade() {
		return upgrade;
	}
}
