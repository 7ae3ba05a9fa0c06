/*
 * Fetches the current GCM registration token from InstanceID and stores it through
 * GCMTokenLibrarian when it is non-empty. It then posts the newest stored token row to a
 * registration endpoint and marks the rows named in the reply as sent. The application's
 * pending-token flag is set for the run and cleared at its end. getJSONfromURL does the
 * form-encoded POST and returns null on any failure, which leaves the row unmarked.
 */
package com.drasarex.messenger.postage;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.drasarex.messenger.helpers.GCMTokenLibrarian;
import com.drasarex.tana.TanaApplication;
import com.drasarex.tana.TanaMCrypt;
import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;
import com.drasarex.tanatrial.R;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMTokenPostman {
	
	private Context mContext;
	private TanaApplication mApplication;
	JSONArray transactiongroup;
	JSONObject sendjson;
	TanaMCrypt mcrypt = new TanaMCrypt();
	String usern;
	//Constructor
	public GCMTokenPostman(Context cxt){
		this.mContext = cxt;
		// Set only for a TanaApplication context; sendingpendinggcmtoken dereferences it, so
		// callers must pass the application context.
		if (mContext instanceof TanaApplication) this.mApplication = (TanaApplication) mContext;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		usern = prefs.getString("username", "");
	}
	
	public synchronized void sendingpendinggcmtoken(){
		this.mApplication.setPostingPendingGCMToken(true);
		InstanceID instanceID = InstanceID.getInstance(mContext);
	    String token = null;
		try {
			token = instanceID.getToken(mContext.getString(R.string.GCMSERVER_SENDERID),
			    "GCM", null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// When getToken throws or returns an empty token, nothing is saved and the newest token
		// already stored is posted instead.
		if (!TextUtils.isEmpty(token)){
	    	GCMTokenLibrarian gc = new GCMTokenLibrarian(mContext);
	    	gc.savegcmtoken(token);
	    }
		//take the most recently stored GCM token
		Cursor aggcursor = mContext.getContentResolver().query(AggregatorContentProvider.GCMTOKENS_CONTENT_URI, null, null, null, "_id" + " DESC");
		// Only the first row of the descending cursor is read, so each call posts a single token;
		// an empty table skips the post.
		if (aggcursor.moveToFirst()){
			transactiongroup = new JSONArray();
			String gcmtoken = aggcursor.getString(aggcursor.getColumnIndex("gcmtoken"));
			String transactionid = aggcursor.getString(aggcursor.getColumnIndex("_id"));
			JSONObject transactionjson = new JSONObject();
			try {
				transactionjson.put("transactionid", transactionid);
				transactionjson.put("token", gcmtoken);
				transactiongroup.put(transactionjson.toString());
			} catch (Exception e){
			}
			sendjson = new JSONObject();
			if (transactiongroup!=null && transactiongroup.length() > 0){
				try {
					// The user name was read at construction and is encrypted and hex-encoded like
					// the code value.
					sendjson.put("code", TanaMCrypt.bytesToHex(mcrypt.encrypt("TANA")));
					sendjson.put("user", TanaMCrypt.bytesToHex(mcrypt.encrypt(usern)));
					sendjson.put("payload", transactiongroup);
				} catch (Exception e){
					
				}
				try {
					JSONObject json = getJSONfromURL(mContext.getString(R.string.taname_messenger_register_gcmtoken), sendjson);
					// A null reply from getJSONfromURL throws here and is caught, so the row stays
					// unmarked.
					JSONArray processresults = json.getJSONArray("message");
				    for (int i = 0; i < processresults.length(); i++) {
				        JSONObject c = processresults.getJSONObject(i);
				        Log.d("Connection Logs Posted", c.getString("transactionid"));
				        String mID = c.getString("transactionid");
				        GCMTokenLibrarian gcmtokens = new GCMTokenLibrarian(mContext);
				        // Each transactionid in the reply is the row _id sent above and is marked
				        // sent through GCMTokenLibrarian.
				        gcmtokens.updategcmtokensent(mID);
					}
				} catch (JSONException e) {
					
				} catch (Exception e){
					
				}
			}
		}
		try { 
			aggcursor.close();
		} catch (Exception e) {
			
		}
		this.mApplication.setPostingPendingGCMToken(false);
	}
	
	/**
	 * Same exchange as in ChatPostman: the JSON goes in a single form field named message, with a
	 * 4-second connect timeout. It returns null on a failed status, a network error or a
	 * non-object body.
	 */
	public JSONObject getJSONfromURL(String httplink,JSONObject json) {
		//initialize
		JSONObject jArray = null;
		//http post
		try{
				OkHttpClient client = new OkHttpClient();
				client.setConnectTimeout(4, TimeUnit.SECONDS);
				RequestBody body = new FormEncodingBuilder()
				          .add("message", json.toString())
				          .build();
				Request request = new Request.Builder()
				          .url(httplink)
				          .header("Content-type", "application/json; charset=iso-8859-1")
				          .post(body)
				          .build();

				Response response = client.newCall(request).execute();
				if (response.isSuccessful()) {
					String result = response.body().string();
					jArray = new JSONObject(result);
				}
		}catch(Exception e){
		    Log.e("log_tag", "Error in http connection "+e.toString());
		}
		return jArray;     
	}
}
