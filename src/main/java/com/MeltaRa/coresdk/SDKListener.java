package com.MeltaRa.coresdk;

/**
 * Hears how a licence activation goes: status 0 done, 1 failed, 2 request sent.
 */
public interface SDKListener {

	void licenseAcvationUpdate(int status, String message);
}
