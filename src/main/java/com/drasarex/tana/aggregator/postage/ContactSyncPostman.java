package com.drasarex.tana.aggregator.postage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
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
import com.drasarex.tana.aggregator.database.AggregatorTableValues;
import com.drasarex.tanatrial.R;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the phone numbers of the phonebook to the server, which answers with those that belong to
 * Tana users; each of them is saved in the contact list.
 */
public class ContactSyncPostman {

	private Context mContext;
	private TanaApplication mApplication;
	JSONArray transactiongroup;
	JSONObject sendjson;
	TanaMCrypt mcrypt;
	String usern;
	//Constructor
	public ContactSyncPostman(Context cxt){
		this.mContext = cxt;
		mcrypt = new TanaMCrypt();
		// synccontacts uses the application object, so cxt has to be the TanaApplication.
		if (mContext instanceof TanaApplication) this.mApplication = (TanaApplication) mContext;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Read only once here, so a username saved later is not seen by this instance. With no
		// username saved, the empty string is encrypted and sent.
		usern = prefs.getString("username", "");
	}

	/**
	 * Reads every phonebook number, stores the list as the pending payload and posts it. A reply
	 * clears the payload; without one it stays stored until the next run replaces it.
	 */
	public synchronized void synccontacts(){
		// Cleared again at the end of this method.
		this.mApplication.setPostingContacts(true);
		// The numbers are sent the way the composers look contacts up: digits only, in the
		// international format without the plus. The number as the phonebook has it is kept as
		// rawphone.
		HashMap<String, String> rawphones = new HashMap<String, String>();
		transactiongroup = new JSONArray();
		// getString(0) and getString(1) follow the order of this projection: number first, then
		// name.
		Cursor phonebook = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
				null, null, null);
		if (phonebook.moveToFirst()){
			do {
				String number = phonebook.getString(0);
				String name = phonebook.getString(1);
				if (TextUtils.isEmpty(number)) continue;
				// Only these five characters are removed: "+1 (555) 010-9999" becomes
				// "15550109999". A number with dots or slashes fails the digit check and is
				// skipped.
				String phone = number.replace("+", "").replace("-", "").replace("(", "").replace(")", "").replace(" ", "");
				if (TextUtils.isEmpty(phone) || !TextUtils.isDigitsOnly(phone)) continue;
				phone = AggregatorTableValues.getphonenumberformatted(phone, mContext).replace("+", "");
				// The first phonebook entry for a number wins. Later entries with the same number
				// add neither their name nor their raw form.
				if (rawphones.containsKey(phone)) continue;
				rawphones.put(phone, number);
				JSONObject transactionjson = new JSONObject();
				try {
					transactionjson.put("phone", phone);
					// A contact with no display name is sent with an empty name.
					transactionjson.put("name", name == null ? "" : name);
					transactiongroup.put(transactionjson);
				} catch (Exception e){}
			} while (phonebook.moveToNext());
		}
		try {
			phonebook.close();
		} catch (Exception e) {

		}
		// The new payload replaces any earlier one that was never answered.
		mContext.getContentResolver().delete(AggregatorContentProvider.CONTACTSYNCPAYLOAD_CONTENT_URI, null, null);
		// With no usable numbers, nothing is posted, but any older payload has already been
		// removed.
		if (transactiongroup.length() > 0){
			ContentValues values = new ContentValues();
			values.put("payload", transactiongroup.toString());
			mContext.getContentResolver().insert(AggregatorContentProvider.CONTACTSYNCPAYLOAD_CONTENT_URI, values);

			sendjson = new JSONObject();
			try {
				sendjson.put("code", TanaMCrypt.bytesToHex(mcrypt.encrypt("TANA")));
				sendjson.put("user", TanaMCrypt.bytesToHex(mcrypt.encrypt(usern)));
				sendjson.put("payload", transactiongroup);
			} catch (Exception e){

			}
			try {
				// A null reply makes getJSONArray throw; the catch keeps the payload stored.
				JSONObject json = getJSONfromURL(mContext.getString(R.string.tana_synccontacts), sendjson);
				JSONArray processresults = json.getJSONArray("message");
				for (int i = 0; i < processresults.length(); i++) {
					JSONObject c = processresults.getJSONObject(i);
					// Only items whose status is the text "0" are saved.
					if (!c.getString("status").contentEquals("0")) continue;
					String phone = c.getString("phone");
					// rawphone is found only if the server echoes the phone in the form it was
					// sent. Otherwise it is null, and savecontact leaves the stored rawphone as it
					// is.
					savecontact(c.getString("username"), phone, c.optString("name"), rawphones.get(phone));
				}
				// Reached only after every item has been saved. An exception in the loop keeps the
				// payload stored.
				mContext.getContentResolver().delete(AggregatorContentProvider.CONTACTSYNCPAYLOAD_CONTENT_URI, null, null);
			} catch (JSONException e) {

			} catch (Exception e){

			}
		}
		this.mApplication.setPostingContacts(false);
	}

	/**
	 * Upserts a contact by username. Only the columns the sync knows are written, so the e-mail,
	 * avatar and status message of a contact already in the list are kept.
	 */
	private void savecontact(String username, String phone, String name, String rawphone) {
		ContentValues values = new ContentValues();
		// Username is the key. A contact whose number changes keeps its row, and phone is always
		// overwritten.
		values.put("username", username);
		values.put("phone", phone);
		if (!TextUtils.isEmpty(name))
			values.put("name", name);
		if (!TextUtils.isEmpty(rawphone))
			values.put("rawphone", rawphone);
		Cursor existing = mContext.getContentResolver().query(AggregatorContentProvider.CONTACTLIST_CONTENT_URI,
				new String[]{"_id"}, "username=?", new String[]{username}, null);
		// If several rows share the username, the update changes all of them.
		if (existing.moveToFirst()) {
			mContext.getContentResolver().update(AggregatorContentProvider.CONTACTLIST_CONTENT_URI, values, "username=?", new String[]{username});
		} else {
			mContext.getContentResolver().insert(AggregatorContentProvider.CONTACTLIST_CONTENT_URI, values);
		}
		try {
			existing.close();
		} catch (Exception e) {

		}
	}

	/**
	 * Sends the JSON as a form field named "message" with a 4 second connect timeout. It returns
	 * null on any exception or non-2xx response.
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
				// A non-2xx reply leaves the result null, and so does a body that does not parse
				// as a JSON object.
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
