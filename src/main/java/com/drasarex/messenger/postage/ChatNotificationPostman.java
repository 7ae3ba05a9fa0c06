package com.drasarex.messenger.postage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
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

/**
 * Posts pending read and delivery receipts for chat messages to the server, then marks as
 * delivered only the rows the server reports back.
 */
public class ChatNotificationPostman {

	private TanaApplication mApplication;
	private Context mContext;

	/**
	 * The "code" and "user" fields are sent as hex of the encrypted text.
	 */
	TanaMCrypt mcrypt = new TanaMCrypt();
	JSONArray transactiongroup;
	JSONObject sendjson;
	String usern;

	public ChatNotificationPostman(Context cxt) {
		mContext = cxt;
		// get the application instance
		if (mContext instanceof TanaApplication) {
			mApplication = (TanaApplication) mContext;
		}

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// An empty username is used when none is stored, and it is still sent.
		usern = prefs.getString("username", "");

	}

	/**
	 * The application flag stays true for the whole run. If one of the steps throws, the flag is
	 * not reset. This uses the application instance, so the context must be the application.
	 */
	public synchronized void sendingpendingnotifications() {
		// flag that pending notifications are being posted
		mApplication.setPostingPendingNotifications(true);

		// pending read receipts of incoming messages
		sendingpendingread();

		// pending delivery receipts of incoming messages
		sendingpendingdelivered();

		// read receipts of delivered outgoing messages
		updaterecipientread();

		// delivery receipts of delivered outgoing messages
		updaterecipientdelivered();

		// only then change the status..
		mApplication.setPostingPendingNotifications(false);

	}

	/**
	 * Incoming chat messages that are marked read but whose read receipt is still pending.
	 */
	private synchronized void sendingpendingread() {
		// incoming chat messages that have been read but whose read receipt
		// is still pending
		Cursor vt = mContext
				.getContentResolver()
				.query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
						null,
						"recipreadstatus = ? and direction = ? and type =? and read =? ",
						new String[] { "pending", "incoming", "chat", "read" },
						null);

		if (vt.moveToFirst()) {

			// A fresh array is made for each query. The field is shared between the four steps,
			// and synchronized keeps them from overlapping.
			transactiongroup = new JSONArray();

			// while loop to make the json array whilst looping each column

			do

			{
				String tanamessageid = vt
						.getString(vt
								.getColumnIndex("thirdpartyid"));

				JSONObject transactionjson = new JSONObject();
				// make the json object
				try {
					transactionjson.put("tanamessageid", tanamessageid);
					// Each entry is added as a JSON string, not as a nested object, so the server
					// receives an array of strings.
					transactiongroup.put(transactionjson.toString());
				} catch (Exception e) {

				}

			} while (vt.moveToNext());

			// post the json to the server
			sendjson = new JSONObject();
			// This check always passes when there is at least one row, because the array is
			// created only after moveToFirst succeeds.
			if (transactiongroup != null && transactiongroup.length() > 0) {

				try {

					// If encryption fails, the request is still posted without those fields.
					sendjson.put("code",
							mcrypt.bytesToHex(mcrypt.encrypt("TANA")));
					sendjson.put("user",
							mcrypt.bytesToHex(mcrypt.encrypt(usern)));
					sendjson.put("payload", transactiongroup);

				} catch (Exception e) {

				}
				// post all the collected ids in a single call to the server
				// and update the ones it returns

				try {
					JSONObject json = getJSONfromURL(
							mContext.getString(R.string.taname_messenger_postread),
							sendjson);

					// A failed or unparsable response leaves json null. The resulting exception is
					// caught, so the rows stay pending and are retried on the next run.
					JSONArray processresults = json.getJSONArray("message");

					// Only the ids the server returns are updated. Ids it omits stay pending.
					for (int i = 0; i < processresults.length(); i++) {
						String _ID = processresults.getJSONObject(i).getString(
								"tanamessageid");

						// mark the read receipt of this message as delivered

						try {

							ContentValues values = new ContentValues();
							values.put("recipreadstatus", "delivered");

							// The update is matched by the server id and type only, so every chat
							// row with this id changes, whatever its direction.
							mContext.getContentResolver()
									.update(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
											values,
											"thirdpartyid=? and type =?",
											new String[] { _ID, "chat" });

						} catch (Exception e) {

						}

					}

				} catch (JSONException e) {

				} catch (Exception e) {

				}
			}

		}

		try {
			vt.close();

		} catch (Exception e) {
		}

	}

	/**
	 * Same flow as the read receipts, but for the delivery status of incoming chat messages.
	 */
	private synchronized void sendingpendingdelivered() {
		// incoming chat messages whose delivery receipt is still pending
		Cursor vt = mContext
				.getContentResolver()
				.query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
						null,
						"recipdeliverystatus = ? and direction = ? and type =? ",
						new String[] { "pending", "incoming", "chat" }, null);

		if (vt.moveToFirst()) {

			transactiongroup = new JSONArray();

			// while loop to make the json array whilst looping each column

			do

			{
				String tanamessageid = vt
						.getString(vt
								.getColumnIndex("thirdpartyid"));

				JSONObject transactionjson = new JSONObject();
				// make the json object
				try {
					transactionjson.put("tanamessageid", tanamessageid);
					transactiongroup.put(transactionjson.toString());
				} catch (Exception e) {

				}

			} while (vt.moveToNext());

			// post the json to the server
			sendjson = new JSONObject();
			if (transactiongroup != null && transactiongroup.length() > 0) {

				try {

					sendjson.put("code",
							mcrypt.bytesToHex(mcrypt.encrypt("TANA")));
					sendjson.put("user",
							mcrypt.bytesToHex(mcrypt.encrypt(usern)));
					sendjson.put("payload", transactiongroup);

				} catch (Exception e) {

				}
				// post all the collected ids in a single call to the server
				// and update the ones it returns

				try {
					JSONObject json = getJSONfromURL(
							mContext.getString(R.string.taname_messenger_postdelivered),
							sendjson);

					JSONArray processresults = json.getJSONArray("message");

					for (int i = 0; i < processresults.length(); i++) {
						String _ID = processresults.getJSONObject(i).getString(
								"tanamessageid");

						// mark the delivery receipt of this message as
						// delivered

						try {

							ContentValues values = new ContentValues();
							values.put("recipdeliverystatus", "delivered");

							mContext.getContentResolver()
									.update(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
											values,
											"thirdpartyid=? and type =?",
											new String[] { _ID, "chat" });

						} catch (Exception e) {

						}

					}

				} catch (JSONException e) {

				} catch (Exception e) {

				}
			}

		}

		try {
			vt.close();

		} catch (Exception e) {
		}

	}

	/**
	 * Outgoing messages are included only once their own delivery status is "delivered".
	 */
	private synchronized void updaterecipientread() {
		// outgoing chat messages already delivered whose recipient read
		// status is still pending
		Cursor vt = mContext
				.getContentResolver()
				.query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
						null,
						"recipreadstatus = ? and direction = ? and type =? and deliverystatus =? ",
						new String[] { "pending", "outgoing", "chat",
								"delivered" }, null);

		if (vt.moveToFirst()) {

			transactiongroup = new JSONArray();

			// while loop to make the json array whilst looping each column

			do

			{
				String tanamessageid = vt
						.getString(vt
								.getColumnIndex("thirdpartyid"));

				JSONObject transactionjson = new JSONObject();
				// make the json object
				try {
					transactionjson.put("tanamessageid", tanamessageid);
					transactiongroup.put(transactionjson.toString());
				} catch (Exception e) {

				}

			} while (vt.moveToNext());

			// post the json to the server
			sendjson = new JSONObject();
			if (transactiongroup != null && transactiongroup.length() > 0) {

				try {

					sendjson.put("code",
							mcrypt.bytesToHex(mcrypt.encrypt("TANA")));
					sendjson.put("user",
							mcrypt.bytesToHex(mcrypt.encrypt(usern)));
					sendjson.put("payload", transactiongroup);

				} catch (Exception e) {

				}
				// post all the collected ids in a single call to the server
				// and update the ones it reports as read

				try {
					JSONObject json = getJSONfromURL(
							mContext.getString(R.string.taname_messenger_updateread),
							sendjson);

					JSONArray processresults = json.getJSONArray("message");

					for (int i = 0; i < processresults.length(); i++) {
						JSONObject receiptobj = processresults
								.getJSONObject(i);
						String _ID = receiptobj.getString("tanamessageid");
						String readstatus = receiptobj
								.getString("readstatus");

						// The server reports the status as text, and only "1" counts as read. Any
						// other value leaves the row pending.
						if (readstatus.equalsIgnoreCase("1")) {

							try {

								ContentValues values = new ContentValues();
								values.put("recipreadstatus", "delivered");

								mContext.getContentResolver()
										.update(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
												values,
												"thirdpartyid=? and type =?",
												new String[] { _ID, "chat" });

							} catch (Exception e) {

							}

						}

					}

				} catch (JSONException e) {

				} catch (Exception e) {

				}
			}

		}

		try {
			vt.close();

		} catch (Exception e) {
		}

	}

	/**
	 * Same as the read check, but uses the server's "deliverystatus" field and the recipient
	 * delivery column.
	 */
	private synchronized void updaterecipientdelivered() {
		// outgoing chat messages already delivered whose recipient delivery
		// status is still pending
		Cursor vt = mContext
				.getContentResolver()
				.query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
						null,
						"recipdeliverystatus = ? and direction = ? and type =? and deliverystatus =? ",
						new String[] { "pending", "outgoing", "chat",
								"delivered" }, null);

		if (vt.moveToFirst()) {

			transactiongroup = new JSONArray();

			// while loop to make the json array whilst looping each column

			do

			{
				String tanamessageid = vt
						.getString(vt
								.getColumnIndex("thirdpartyid"));

				JSONObject transactionjson = new JSONObject();
				// make the json object
				try {
					transactionjson.put("tanamessageid", tanamessageid);
					transactiongroup.put(transactionjson.toString());
				} catch (Exception e) {

				}

			} while (vt.moveToNext());

			// post the json to the server
			sendjson = new JSONObject();
			if (transactiongroup != null && transactiongroup.length() > 0) {

				try {

					sendjson.put("code",
							mcrypt.bytesToHex(mcrypt.encrypt("TANA")));
					sendjson.put("user",
							mcrypt.bytesToHex(mcrypt.encrypt(usern)));
					sendjson.put("payload", transactiongroup);

				} catch (Exception e) {

				}
				// post all the collected ids in a single call to the server
				// and update the ones it reports as delivered

				try {
					JSONObject json = getJSONfromURL(
							mContext.getString(R.string.taname_messenger_updatedelivered),
							sendjson);

					JSONArray processresults = json.getJSONArray("message");

					for (int i = 0; i < processresults.length(); i++) {
						JSONObject receiptobj = processresults
								.getJSONObject(i);
						String _ID = receiptobj.getString("tanamessageid");
						String deliverystatus = receiptobj
								.getString("deliverystatus");

						if (deliverystatus.equalsIgnoreCase("1")) {

							try {

								ContentValues values = new ContentValues();
								values.put("recipdeliverystatus", "delivered");

								mContext.getContentResolver()
										.update(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
												values,
												"thirdpartyid=? and type =?",
												new String[] { _ID, "chat" });

							} catch (Exception e) {

							}

						}

					}

				} catch (JSONException e) {

				} catch (Exception e) {

				}
			}

		}

		try {
			vt.close();

		} catch (Exception e) {
		}

	}

	/**
	 * Returns null on any failure, including a non-2xx status, a network error or a body that is
	 * not a JSON object. Callers must treat null as "nothing processed".
	 */
	public JSONObject getJSONfromURL(String httplink, JSONObject json) {
		JSONObject jArray = null;
		try {
			OkHttpClient client = new OkHttpClient();
			// Only the connect timeout is set here. Read time is left at the client default.
			client.setConnectTimeout(4, TimeUnit.SECONDS);

			// The JSON is sent as a form field named "message", not as a raw body. The explicit
			// Content-type header sits alongside that form body.
			RequestBody formBody = new FormEncodingBuilder()
					.add("message", json.toString()).build();
			Request request = new Request.Builder().url(httplink)
					.header("Content-type", "application/json; charset=iso-8859-1")
					.post(formBody).build();
			Response response;

			response = client.newCall(request).execute();

			// A non-successful status yields null without reading the body.
			if (response.isSuccessful()) {
				String result = response.body().string();

				jArray = new JSONObject(result);

			}
		} catch (Exception e) {
			Log.e("log_tag", "Error in http connection " + e.toString());
		}
		return jArray;

	}

}
