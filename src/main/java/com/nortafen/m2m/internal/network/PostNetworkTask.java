/*
 * Builds the POST body shared by the network tasks that extend this class. buildRequest collects
 * instance credentials, keywords, beacon time ranges, foreground state, build info and a request
 * id into one JSON object. It then hands that object to the subclass's processResponse to add its
 * own keys, and serializes the result. Through formBody a subclass chooses between a JSON body and
 * a form-encoded query string.
 */
package com.nortafen.m2m.internal.network;

import com.nortafen.m2m.data.Constants_BuildGenerated;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PostNetworkTask extends OkNetworkTask {

	public abstract JSONObject processResponse(JSONObject json) throws JSONException;

	/**
	 * When true, the body is encoded with Json.toQueryString and sent as FORM_MEDIA_TYPE;
	 * otherwise the JSON text is sent as JSON_MEDIA_TYPE.
	 */
	protected boolean formBody = false;

	@Override
	public Request.Builder buildRequest(Request.Builder builder) {
		JSONObject data = new JSONObject();

		// Any exception here is only logged, so the request is still posted with whatever keys
		// were added before the failure.
		try {
			M2MSvcConfig config = M2MSvcConfig.getInstance();
			if (config != null) {
				// The signature is sent only together with an id, and PublisherInitNetTask sets
				// both from its init reply. That is why PublisherInitNetTask itself is exempt from
				// the missing-id error log.
				if (config.getInstanceId() != null) {
					data.put("inst_id", config.getInstanceId());
					data.put("inst_sign", config.getInstanceIdSignature());
				}
				else if (!(this instanceof PublisherInitNetTask)) {
					//first init call will not include instance id, so don't log error in that case
					Log.network.error("M2M-Network", "instanceId is null");
				}
			}
			else {
				Log.network.error("M2M-Network", "Config is null");
			}

			if(State.getInstance().getKeywords() != null) {
				JSONObject j_keyword = new JSONObject(State.getInstance().getKeywords());
				
				data.put("keywords", JSONObjectInstrumentation.toString(j_keyword));
			}
			
			// add time range parameters
			if( this instanceof IBeaconNotifyWildNetTask)
			{
				if(State.getInstance().getLastBeaconTime() > 0) {
					// Times are held in milliseconds and sent as whole seconds, e.g. 90500 becomes
					// "90". A zero or negative value leaves the key out.
					data.put("range_start_time", String.valueOf(State.getInstance().getLastBeaconTime()/1000));
				}
				
				if(State.getInstance().getLastSleepTime() > 0) {
					data.put("range_end_time", String.valueOf(State.getInstance().getLastSleepTime()/1000));
				}
				
				if(State.getInstance().getSleepCount() > 0) {
					data.put("range_num", String.valueOf(State.getInstance().getSleepCount()));
				}
			}
			
			// add my isBackground parameter
			data.put("isBackground", State.getInstance().isForeground( State.getInstance().getContext() ) ? "0" : "1" );			
			
			
			// This puts a number here; processResponse runs after this block, so a subclass that
			// puts the same key replaces it.
			data.put("client_timestamp", System.currentTimeMillis() / 1000);
			data.put("m2m_rels", Constants_BuildGenerated.M2M_RELS);
			data.put("m2m_build", String.valueOf(Constants_BuildGenerated.M2M_BUILD));

			data.put("request_id", RequestID.nextRequestId());

			JSONObject clientStatus = new JSONObject();
			clientStatus.put("bt_broken", State.getInstance().isRunning());
			data.put("client_status", clientStatus);

			//this calls the abstract implementatino of processResponse,
			//where you put extras on the object before sending it
			processResponse(data);

		} catch (Exception e) {
			Log.network.error("M2M-Network", "Error buiding post for " + this.getClass().getSimpleName());
			Log.network.error("M2M-Network", "Error " + e.getMessage() + ":" + e.getCause());
			e.printStackTrace();
		}

		String theJson = formBody ? Json.toQueryString(data) : JSONObjectInstrumentation.toString(data);

		Log.network.verbose("M2M-Network", this.getClass().getSimpleName() + ":Request body: " + theJson);

		builder.post(
				RequestBody.create(formBody ? FORM_MEDIA_TYPE : JSON_MEDIA_TYPE, theJson));
		return builder;
	}

}
