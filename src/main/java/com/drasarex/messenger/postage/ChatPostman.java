/*
 * Gathers outgoing chat rows from the aggregator content provider and packs each row into a JSON
 * string inside a payload array. It posts that envelope as a form field to a messenger endpoint
 * and writes the per-row results back through ChatsLibrarian. One method sends every pending chat
 * that has no local media in one batch; the other sends the single row with a given _id, adding
 * media fields and a caller-supplied URL. Both methods rebuild the shared transactiongroup and
 * sendjson fields, and being synchronized keeps two calls on one instance from doing so at once.
 * getJSONfromURL does the HTTP exchange for both and returns null on any failure.
 */
package com.drasarex.messenger.postage;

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
import com.drasarex.messenger.helpers.ChatsLibrarian;
import com.drasarex.tana.TanaApplication;
import com.drasarex.tana.TanaMCrypt;
import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;
import com.drasarex.tanatrial.R;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatPostman {
	
	private Context mContext;
	/**
	 * Set only when the constructor receives a TanaApplication; sendingpendingoutgoingchatmessages
	 * dereferences it, so callers of that method must pass the application context.
	 */
	private TanaApplication mApplication;
	JSONArray transactiongroup;
	JSONObject sendjson;
	TanaMCrypt mcrypt;
	String usern;
	//Constructor
	public ChatPostman(Context cxt){
		this.mContext = cxt;
		mcrypt = new TanaMCrypt();
		if (mContext instanceof TanaApplication) this.mApplication = (TanaApplication) mContext;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Read once here, so a later change to the preference is not seen by this instance; an
		// unset preference gives an empty user name.
		usern = prefs.getString("username", "");
	}
	
	public synchronized void sendingpendingoutgoingchatmessages(){
		// Marks on the shared application object that a batch send is running, until the last line
		// of this method clears it.
		this.mApplication.setPostingPendingChats(true);
		//find all chatmessages that haven't been delivered to Tana Message
		Cursor aggcursor = mContext.getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, null, "type" + "= ? and "+
																"deliverystatus" + " = ? and "+ "direction"+  " = ? and ("
																+ "medialocalurl"+  " is null or  "+ "medialocalurl"+  " = ? )", 
																new String[]{"chat", "pending", "outgoing", ""}, null);	
		// The query keeps only pending, outgoing chat rows whose medialocalurl is null or empty,
		// so rows with a local media file are skipped. With no match, only the cursor close and
		// the flag reset run.
		if (aggcursor.moveToFirst()){
			// A fresh array per call, so rows from an earlier call never leak into this batch.
			transactiongroup = new JSONArray();
			do {
				String chatmessage = aggcursor.getString(aggcursor.getColumnIndex("msg"));	
				String phone = aggcursor.getString(aggcursor.getColumnIndex("phone"));
				String username = aggcursor.getString(aggcursor.getColumnIndex("username"));
				String threadid = aggcursor.getString(aggcursor.getColumnIndex("threadid"));
				String chatsubject = aggcursor.getString(aggcursor.getColumnIndex("subject"));
				String chattype = aggcursor.getString(aggcursor.getColumnIndex("typeextra"));
				String chatdate = aggcursor.getString(aggcursor.getColumnIndex("date"));
				String chatdatemilli = aggcursor.getString(aggcursor.getColumnIndex("datemilli"));
				String lat = aggcursor.getString(aggcursor.getColumnIndex("lat"));
				String lon = aggcursor.getString(aggcursor.getColumnIndex("lon"));
				String vcard = aggcursor.getString(aggcursor.getColumnIndex("vcard"));
				String transactionid = aggcursor.getString(aggcursor.getColumnIndex("_id"));
				JSONObject transactionjson = new JSONObject();
				try {
					transactionjson.put("transactionid", transactionid);
					transactionjson.put("chatmessage", chatmessage);
					transactionjson.put("phone", phone);
					transactionjson.put("username", username);
					transactionjson.put("subject", chatsubject);
					transactionjson.put("type", chattype);
					transactionjson.put("chatdate", chatdate);
					transactionjson.put("chattimestamp", chatdatemilli);
					transactionjson.put("lat", lat);
					transactionjson.put("lon", lon);
					transactionjson.put("vcard", vcard);
					// Each row goes in as a JSON string, not a nested object, so the payload is an
					// array of strings. A row whose put throws is left out of the batch without
					// notice.
					transactiongroup.put(transactionjson.toString());
				} catch (Exception e){}
			} while (aggcursor.moveToNext());
			sendjson = new JSONObject();
			// The length check skips the network call when every row failed to serialise.
			if (transactiongroup!=null && transactiongroup.length() > 0){
				try {
					// Only code and user are encrypted with TanaMCrypt and hex-encoded; the
					// payload stays plain JSON.
					sendjson.put("code", TanaMCrypt.bytesToHex(mcrypt.encrypt("TANA")));
					sendjson.put("user", TanaMCrypt.bytesToHex(mcrypt.encrypt(usern)));
					sendjson.put("payload", transactiongroup);
				} catch (Exception e){
					
				}
				try {
					// If getJSONfromURL returns null or the reply has no "message" array, the
					// exception lands in a catch and no row changes. The rows stay pending and
					// match the query again on the next call.
					JSONObject json = getJSONfromURL(mContext.getString(R.string.taname_messenger_send_chatmessage), sendjson);
					JSONArray processresults = json.getJSONArray("message");
				    for (int i = 0; i < processresults.length(); i++) {
				        JSONObject c = processresults.getJSONObject(i);
				        String mID = c.getString("transactionid");
				        String tanamessageid = c.getString("tanamessageid");
				        String mresult = c.getString("result");
				        ChatsLibrarian chatmessages = new ChatsLibrarian(mContext);
				        // The returned transactionid is the row _id sent above; this stores the
				        // server's result and its message id on that row.
				        chatmessages.updatechatmessagesent(mID, mresult, tanamessageid);
					}
				} catch (JSONException e) {
					
				} catch (Exception e){
					
				}
			}
		}
		try { 
			// Closing inside its own try keeps a close failure from skipping the flag reset below.
			aggcursor.close();
		} catch (Exception e) {
			
		}
		this.mApplication.setPostingPendingChats(false);
	}
	
	/**
	 * Sends the row with the given _id whether or not it is pending, and does not touch the
	 * application's posting flag.
	 */
	public synchronized void sendingmediachatnotification(String rowid, String url){
		Cursor aggcursor = mContext.getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, null,
																"_id" + "= ? ", 
																new String[]{rowid}, null);	
		if (aggcursor.moveToFirst()){
			transactiongroup = new JSONArray();
			do {
				String chatmessage = aggcursor.getString(aggcursor.getColumnIndex("msg"));	
				String phone = aggcursor.getString(aggcursor.getColumnIndex("phone"));
				String username = aggcursor.getString(aggcursor.getColumnIndex("username"));
				String threadid = aggcursor.getString(aggcursor.getColumnIndex("threadid"));
				String chatsubject = aggcursor.getString(aggcursor.getColumnIndex("subject"));
				String chattype = aggcursor.getString(aggcursor.getColumnIndex("typeextra"));
				String chatdate = aggcursor.getString(aggcursor.getColumnIndex("date"));
				String chatdatemilli = aggcursor.getString(aggcursor.getColumnIndex("datemilli"));
				String medianame = aggcursor.getString(aggcursor.getColumnIndex("medianame"));
				String mediatype = aggcursor.getString(aggcursor.getColumnIndex("mediatype"));
				String mediasize = aggcursor.getString(aggcursor.getColumnIndex("mediasize"));
				String transactionid = aggcursor.getString(aggcursor.getColumnIndex("_id"));
				JSONObject transactionjson = new JSONObject();
				try {
					transactionjson.put("transactionid", transactionid);
					transactionjson.put("chatmessage", chatmessage);
					transactionjson.put("phone", phone);
					transactionjson.put("username", username);
					transactionjson.put("subject", chatsubject);
					transactionjson.put("type", chattype);
					transactionjson.put("chatdate", chatdate);
					transactionjson.put("chattimestamp", chatdatemilli);
					transactionjson.put("medianame", medianame);
					transactionjson.put("mediasize", mediasize);
					transactionjson.put("mediaurl", url);
					// The mediatype column value is sent under the key mediextension.
					transactionjson.put("mediextension", mediatype);
					transactiongroup.put(transactionjson.toString());
				} catch (Exception e){
				}
			} while (aggcursor.moveToNext());
			sendjson = new JSONObject();
			if (transactiongroup!=null && transactiongroup.length() > 0){
				try {
					// Unlike the batch method, code and user are sent here as plain text.
					sendjson.put("code", "TANA");
					sendjson.put("user", usern);
					sendjson.put("payload", transactiongroup);
				} catch (Exception e){
					
				}
				try{
					JSONObject json = getJSONfromURL(mContext.getString(R.string.taname_messenger_send_chatmessage), sendjson);
					JSONArray processresults = json.getJSONArray("message");
					    for (int i = 0; i < processresults.length(); i++) {
					        JSONObject c = processresults.getJSONObject(i);
					        String mID = c.getString("transactionid");
					        String tanamessageid = c.getString("tanamessageid");
					        String mMedianame = c.getString("medianame");
					        String mMediaurl= c.getString("mediaurl");
					        String mresult = c.getString("result");
					        //Post this result to transaction
					        ChatsLibrarian chatmessages = new ChatsLibrarian(mContext);
					        // The media URL and name stored are the ones echoed by the server, not
					        // the url argument.
					        chatmessages.updatemediamessageupload(mID, mMediaurl, mMedianame, mresult, tanamessageid);
					    }
					} catch (JSONException e) {
						
					} catch (Exception e) {
					
					}
				}
		}
		try { 
			aggcursor.close();
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Posts the JSON as the value of a single form field named message, on a new client each call.
	 * It returns the parsed body only on a successful status; a failed status gives null, and so
	 * does a network error or an unparsable body after logging.
	 */
	public JSONObject getJSONfromURL(String httplink,JSONObject json) {
		//initialize
		JSONObject jArray = null;
		//http post
		try{
				OkHttpClient client = new OkHttpClient();
				// Only the connect timeout is set; read and write timeouts keep the client
				// defaults.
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
					// A body that is not a JSON object throws here and is caught below, so the
					// method returns null.
					jArray = new JSONObject(result);
				}
		}catch(Exception e){
		    Log.e("log_tag", "Error in http connection "+e.toString());
		}
		return jArray;     
	}
}
