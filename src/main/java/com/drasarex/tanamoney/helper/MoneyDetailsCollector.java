/*
 * Finds money transactions in the aggregator content provider that are not yet delivered and asks
 * a server for their status. It writes each returned result back as that row's delivery status.
 * retrievependingmoneydetails drives the whole flow: it encrypts and hex-encodes each packet id
 * with TanaMCrypt, posts the batch through getJSONfromURL, and calls updatemoneydetailsretrieved
 * once per reply item. While it runs it raises the application's busy flag and lowers it at the
 * end. Being synchronized, it serializes runs on one instance, which share the sendjson and
 * transactiongroup fields.
 */
package com.drasarex.tanamoney.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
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

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoneyDetailsCollector {
	private String botjid;
	/**
	 * Both fields are rebuilt on every run of retrievependingmoneydetails that finds pending rows.
	 */
	JSONObject sendjson;
	JSONArray transactiongroup;
	TanaMCrypt mcrypt = new TanaMCrypt();
	private Context mContext;
	private TanaApplication mApplication;
	private String username;

	public MoneyDetailsCollector(Context cxt, String user) {
		mContext = cxt;
		// mApplication is set only when the given context is the TanaApplication object itself.
		if (mContext instanceof TanaApplication) {
			mApplication = (TanaApplication) mContext;
		}
		username = user;
	}

	// Asks the server for the status of every money transaction that is not yet delivered
	public synchronized void retrievependingmoneydetails() {
		// Without a user name the method returns before touching the busy flag or the provider.
		if (TextUtils.isEmpty(username)) return;

		mApplication.setRetrievependingmoneytransactionstatus(true);
		String[] projection = new String[] { "_id", "packetid" };
		// Selects rows of type "money" whose deliverystatus is anything but "delivered"; only
		// packetid is read back.
		Cursor pending = mContext.getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
				projection, "deliverystatus != ? and type = ?", new String[] { "delivered", "money" }, null);

		// An empty cursor skips building the payload and the network call.
		if (pending.moveToFirst()) {
			transactiongroup = new JSONArray();
			do {
				String transactionid = pending.getString(pending.getColumnIndex("packetid"));
				JSONObject transactionjson = new JSONObject();
				try {
					// Each JSON object is added as a string, so payload is an array of JSON text
					// such as ["{\"transactionid\":\"…\"}"]. A failure to encrypt one id drops
					// only that entry.
					transactionjson.put("transactionid", TanaMCrypt.bytesToHex(mcrypt.encrypt(transactionid)));
					transactiongroup.put(transactionjson.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} while (pending.moveToNext());

			sendjson = new JSONObject();
			// If every encryption failed, the array is empty and no request is sent.
			if (transactiongroup != null && transactiongroup.length() > 0) {
				try {
					sendjson.put("code", TanaMCrypt.bytesToHex(mcrypt.encrypt("TANA")));
					sendjson.put("user", TanaMCrypt.bytesToHex(mcrypt.encrypt(username)));
					sendjson.put("payload", transactiongroup);
				} catch (Exception e) {
				}

				// getJSONfromURL returns null on any network or parse failure; the catch below
				// then absorbs the failed lookup and no row is updated.
				JSONObject serverreply = getJSONfromURL(mContext.getString(R.string.tana_moneydetailsupdate), sendjson);
				try {
					// The reply is read as {"message":[{"transactionid":…,"result":…},…]}. Each
					// result string is stored verbatim as the deliverystatus of rows whose
					// packetid equals the returned transactionid.
					JSONArray processresults = serverreply.getJSONArray("message");
					for (int i = 0; i < processresults.length(); i++) {
						JSONObject item = processresults.getJSONObject(i);
						Log.d("Money Transaction status Sucessfully retrieved", item.getString("transactionid"));
						String _ID = item.getString("transactionid");
						String _STATUS = item.getString("result");
						updatemoneydetailsretrieved(_ID, _STATUS);
					}
				} catch (JSONException e) {
				} catch (Exception e) {
				}
			}
		}

		try {
			pending.close();
		} catch (Exception e) {
		}
		// The busy flag is lowered only after the cursor is closed.
		mApplication.setRetrievependingmoneytransactionstatus(false);
	}

	/**
	 * Updates every row with the given packetid; a match count of zero and any exception pass
	 * silently.
	 */
	public synchronized void updatemoneydetailsretrieved(String rowid, String status) {
		try {
			ContentValues values = new ContentValues();
			values.put("deliverystatus", status);
			mContext.getContentResolver().update(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, values,
					"packetid=?", new String[] { rowid });
		} catch (Exception e) {
		}
	}

	public JSONObject getJSONfromURL(String httplink, JSONObject json) {
		JSONObject jArray = null;
		try {
			OkHttpClient client = new OkHttpClient();
			// Only the connect timeout is set, to 4 seconds; other timeouts keep the client
			// defaults.
			client.setConnectTimeout(4L, TimeUnit.SECONDS);
			// The whole JSON text travels as the value of a single form field named "message".
			RequestBody body = new FormEncodingBuilder().add("message", json.toString()).build();
			Request request = new Request.Builder().url(httplink)
					.header("Content-type", "application/json; charset=iso-8859-1").post(body).build();
			Response response = client.newCall(request).execute();
			// A non-2xx reply has its body closed and yields null. A 2xx body that is not a JSON
			// object throws, is logged, and also yields null.
			if (response.isSuccessful()) {
				String result = response.body().string();
				jArray = new JSONObject(result);
			} else {
				response.body().close();
			}
		} catch (Exception e) {
			Log.e("log_tag", "Error in http connection " + e.toString());
		}
		return jArray;
	}
}
