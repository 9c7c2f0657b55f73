/*
 * Decides whether the device's current carrier is in the build configuration's list of carriers
 * whose inbox is disabled. isInboxDisabledForCurrentCarrier takes that list from
 * SLBuildConfigManager and the carrier name from the SLDeviceInfo table, under the key returned by
 * getCurrentCarrierName, then compares them ignoring case.
 */
package com.MeltaRa.hub;

import android.content.Context;

import com.MeltaRa.device.SLDeviceInfo;
import com.MeltaRa.manager.SLBuildConfigManager;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class HubHelper {
	private static Logger LOGGER = LoggerFactory.getLogger(HubHelper.class);
    
	private SLBuildConfigManager mBuildConfigManager;
	private SLDeviceInfo mSLDeviceInfo;

	/**
	 * Leaves both collaborators unset; the carrier check reads them, so it needs the injected
	 * constructor.
	 */
	public HubHelper() {
	}

	@Inject
	public HubHelper(SLBuildConfigManager buildConfigManager, SLDeviceInfo slDeviceInfo) {
		this.mBuildConfigManager = buildConfigManager;
		this.mSLDeviceInfo = slDeviceInfo;
	}
	
	public String getCurrentCarrierName(){
		// Returns the key looked up in the device info table, not a carrier name itself.
		return "sl_current_carrier_name";
	}

	public Map<String, String> getInfoTableHeaders(Context applicationContext) {
		return this.mSLDeviceInfo.getInfoTable();
	}
	
	public boolean isInboxDisabledForCurrentCarrier(Context applicationContext) {

        // An empty list returns false without reading device info, and a null table or one without
        // the key also returns false. Otherwise, for example, a list of {"abc"} with a table value
        // of "ABC" returns true at the first match.
        String[] carriers = mBuildConfigManager.getListOfCarriersWithDisabledInbox();

        if (carriers.length > 0) {
            Map<String, String> deviceInfoMap = getInfoTableHeaders(applicationContext);

            //Do we have a carrier name?
            if (null != deviceInfoMap && deviceInfoMap.containsKey(getCurrentCarrierName())) {
                String currentCarrierName = deviceInfoMap.get(getCurrentCarrierName());

                for (String carrier : carriers) {
                    if (carrier.equalsIgnoreCase(currentCarrierName)) {
                    	LOGGER.debug("Found carrier:" + currentCarrierName + " disabling Qustodian inbox");
                        return true;
                    }
                }
            }
        }
		
		return false;
	}
	

}
