package com.drasarex.tana.aggregator.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.drasarex.tana.TanaApplication;
import com.drasarex.tana.TanaMCrypt;
import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;
import com.drasarex.tanatrial.R;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the user's hashtag groups from the server into the hashtag table, where the message list
 * looks up the tag of each address.
 */
public class HashTagsLibrarian {

	JSONObject sendjson;
	TanaMCrypt mcrypt = new TanaMCrypt();
	private Context mContext;
	private TanaApplication mApplication;
	private String username;

	/**
	 * createhashtaggroup uses the application object, so cxt has to be the TanaApplication.
	 */
	public HashTagsLibrarian(Context cxt, String login) {
		mContext = cxt;
		if (mContext instanceof TanaApplication) {
			mApplication = (TanaApplication) mContext;
		}
		username = login;
	}

	/**
	 * Replaces the stored hashtag groups with the ones the server lists. Without a readable reply
	 * the stored groups are kept as they are.
	 */
	public synchronized void createhashtaggroup() {
		// Each step between here and the reset catches its own exceptions, so the flag is cleared
		// again even when the request fails.
		mApplication.setRetrievingKeywordsGroups(true);
		sendjson = new JSONObject();
		try {
			// If encryption throws, the remaining fields are left out and the request is still
			// sent.
			sendjson.put("code", TanaMCrypt.bytesToHex(mcrypt.encrypt("TANA")));
			sendjson.put("user", TanaMCrypt.bytesToHex(mcrypt.encrypt(username)));
		} catch (Exception e) {
		}

		JSONObject serverreply = getJSONfromURL(mContext.getString(R.string.tana_hashtaggroups), sendjson);
		try {
			// The whole reply is read before the table is touched, so a reply that breaks off
			// part way leaves the old groups in place.
			JSONArray processresults = serverreply.getJSONArray("message");
			ArrayList<ContentValues> groups = new ArrayList<ContentValues>();
			for (int i = 0; i < processresults.length(); i++) {
				JSONObject item = processresults.getJSONObject(i);
				// Only items whose status is the text "0" are stored; any other item is skipped.
				if (!item.getString("status").contentEquals("0")) continue;
				ContentValues values = new ContentValues();
				values.put("address", item.getString("address"));
				values.put("name", item.getString("name"));
				values.put("color", item.getString("color"));
				groups.add(values);
			}
			// A reply with an empty list still clears the table, so all stored groups are removed.
			mContext.getContentResolver().delete(AggregatorContentProvider.HASHTAG_CONTENT_URI, null, null);
			for (ContentValues values : groups) {
				mContext.getContentResolver().insert(AggregatorContentProvider.HASHTAG_CONTENT_URI, values);
			}
		} catch (JSONException e) {
		} catch (Exception e) {
		}
		mApplication.setRetrievingKeywordsGroups(false);
	}

	/**
	 * Returns null on a non-2xx response or any exception. The JSON travels as the form field
	 * "message". Only the connect timeout is set to 4 seconds.
	 */
	public JSONObject getJSONfromURL(String httplink, JSONObject json) {
		JSONObject jArray = null;
		try {
			OkHttpClient client = new OkHttpClient();
			client.setConnectTimeout(4L, TimeUnit.SECONDS);
			RequestBody body = new FormEncodingBuilder().add("message", json.toString()).build();
			Request request = new Request.Builder().url(httplink)
					.header("Content-type", "application/json; charset=iso-8859-1").post(body).build();
			Response response = client.newCall(request).execute();
			// A non-2xx reply leaves the result null, and so does a body that does not parse as a
			// JSON object.
			if (response.isSuccessful()) {
				// string() reads the whole body into memory before it is parsed.
				String result = response.body().string();
				jArray = new JSONObject(result);
			}
		} catch (Exception e) {
			Log.e("log_tag", "Error in http connection " + e.toString());
		}
		return jArray;
	}
}
