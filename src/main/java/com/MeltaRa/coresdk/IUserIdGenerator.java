package com.MeltaRa.coresdk;

import android.content.Context;

/**
 * Makes user ids for a carrier build; loaded by class name when such a build provides one.
 */
public interface IUserIdGenerator {

	void init(Context context);

	String getNewUserId();
}
