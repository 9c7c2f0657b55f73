/*
 * Sends a POST to the mobile user registration URL taken from SDKManager and only logs the
 * outcome, so callers get no result back.
 */
package com.MeltaRa.history;

import android.content.Context;
import android.content.ContextWrapper;

import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.network.NetworkClient;
import com.google.inject.Singleton;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guice creates a single instance of this class per injector.
 */
@Singleton
public class RegistrationManager {
	
    private static Logger LOGGER = LoggerFactory.getLogger(RegistrationManager.class);
	
    /**
     * Failure is logged with its HTTP code and message; on success the response stream is not
     * read.
     */
    private class RegisterNetworkHandler implements NetworkClient.NetworkResponseHandler{
      @Override
      public void handleNetworkFailure(final String errorMsg, final int httpErrorCode) {
    	  LOGGER.error("User Registration Fail httpErrorCode: " + httpErrorCode + " errorMsg: " + errorMsg);
      }

      @Override
      public void handleNetworkSuccess(final InputStream inputStream) {
    	  LOGGER.info("User Registration Success");
      }     
    }
	
    public void register(Context pContext) {
        try {
            final SDKManager s = SDKManager.getInstance(new ContextWrapper(pContext));
  
            final String url = s.getMobileUserApiRegisterUrl();
            final NetworkClient mobileApiRequest = new NetworkClient(pContext, new RegisterNetworkHandler());
    		// The new client is resumed before sendRequest is called.
    		mobileApiRequest.resume();
            mobileApiRequest.sendRequest(url, false, "POST");
        } catch (Exception e) {
            LOGGER.error("exception while making history merge request", e);
        }
        
    }

}
