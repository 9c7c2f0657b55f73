package com.MeltaRa.sharing;

/**
 * Callbacks of a sharing service (Twitter, ...).
 */
public interface ShareServiceListener
{
	/** The signed-in user's profile, as the query string to post to the resolver. */
	public void onProfileAvailable(int sharingMethod, Object data);

	/** The share went out through the given service (ShareManager.SHARE_VIA_*). */
	public void onShareFinished(int serviceID, ShareData shareData);
}
