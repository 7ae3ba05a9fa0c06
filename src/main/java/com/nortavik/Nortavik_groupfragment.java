/*
 * Runs a screen that sends one text to every phone number in a stored contact group, either
 * through a remote server or through the device's own SMS service, and keeps a draft in the system
 * SMS store when the screen closes without a send. onCreateView builds the UI, fills the text box
 * from the launching intent and the group spinner from the aggregator content provider, and wires
 * a route spinner whose choice decides how the sender-id spinner is filled. Server calls run on
 * plain threads that fill a shared list and then post to a Handler created on the main thread,
 * which reads that list and shows a dialog. Before a send, a price check or a draft save, smiley
 * image spans are turned back into text codes by getnoSmiledText, and group members are reduced to
 * a comma-joined list of digit strings by retrievegroupnum. A successful send sets
 * DraftSavelocation, which makes onDestroy delete matching drafts instead of saving one.
 */
package com.nortavik;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.drasarex.smiley.Tana_smileyActivity;
import com.drasarex.smiley.Tana_smileyprocessor;
import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;
import com.drasarex.tana.aggregator.database.AggregatorTableValues;
import com.drasarex.tana.ui.TanaGlobalSettings;
import com.drasarex.tana.utils.EmailValidator;
import com.drasarex.tanatrial.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the platform Fragment, so getActivity() is the hosting activity, whose intent, content
 * resolver and finish() this screen uses throughout.
 */
public class Nortavik_groupfragment extends Fragment{
	/**
	 * Holds the prefilled text with its smiley codes already rendered as image spans.
	 */
	Spanned smileymessage;
	EditText composeText;
	Spinner groupsText;
	/**
	 * Request code that ties startSmileyActivity to the branch in onActivityResult; results with
	 * any other code are ignored there.
	 */
	private static final int SMILEY_PICKER_RESULT = 1014;
	/**
	 * Set just before myDialog(0) or myDialog(7) is called, which read them as the dialog's title
	 * and body.
	 */
	String dialog_title,dialog_message;
	/**
	 * Account credentials read from default preferences in onCreateView and put into every server
	 * request body.
	 */
	String usern,passw;
    /**
     * Plain text with smiley codes, refreshed by getnoSmiledText before each send, price check and
     * draft save.
     */
    String sendmessage;
    /**
     * Text the screen was opened with; onDestroy uses it as a prefix to find an earlier draft to
     * update or delete.
     */
    String intentmessage;
    /**
     * An empty string means no default country is set, and the send button then shows dialog 3
     * instead of sending.
     */
    String storedDefaultCountryCodePreference;
	/**
	 * Null until a send succeeds; a non-null value tells onDestroy to remove drafts rather than
	 * save one.
	 */
	Uri DraftSavelocation;
	//for smiley picker
	SpannableStringBuilder resulta = new SpannableStringBuilder();

	private Dialog dialog = null;
	/**
	 * Keeps the intent's body extra from being applied a second time if onCreateView runs again on
	 * the same instance.
	 */
	private boolean intentsadded=false;
	/**
	 * Results of the group send, filled by the worker thread and read by its handler; the first
	 * entry's status decides the outcome.
	 */
	ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	/**
	 * Results of the price check, filled and read the same way as the send results.
	 */
	ArrayList<HashMap<String, String>> pricelist = new ArrayList<HashMap<String, String>>();
	/**
	 * Sender ids returned by the server for the online route, shared between the worker thread and
	 * the sender-id handler.
	 */
	ArrayList<HashMap<String, String>> mysenderidlist = new ArrayList<HashMap<String, String>>();
	/**
	 * Rows from getcontactgroups, each a map with groupid and groupname.
	 */
	ArrayList<HashMap<String, String>> mygrouplist = new ArrayList<HashMap<String, String>>();
	HashMap<String, String> countrycodes = new HashMap<String, String>();
	@Override
	public void onStop(){
		super.onStop();
	}
		@Override
	public void onStart(){
		super.onStart();

	 }
	 
	 
	 /**
	  * Saves or clears the draft when the screen is torn down for good, using the group selected
	  * and the text typed at that moment.
	  */
	 @Override
	  public void onDestroy() {
		 super.onDestroy();
		// A configuration change recreates the screen, and the new one saves the draft.
		if(getActivity().isChangingConfigurations()) return;
		/**save draft message*/
		if(DraftSavelocation==null){
		//no group to save the draft for
		if(groupsText == null || groupsText.getSelectedItem() == null){
			return;
		}
		// The draft is addressed to the group's comma-joined numbers, which may be null when no
		// member has a usable number.
		String sentto = retrievegroupnum(groupsText.getSelectedItem().toString());
		// Any failure here leaves sendmessage with its previous value, possibly null, which the
		// emptiness check below then treats as nothing to save.
		try{
		getnoSmiledText(composeText.getText());
		sendmessage =  resulta.toString();
		}catch(Exception e){
		}
		//save draft
			if (!TextUtils.isEmpty(sendmessage)) {
			// Columns for the system SMS provider; aggvalues carries the same address and text for
			// the app's aggregator table and is only used when an existing draft is updated.
			ContentValues values = new ContentValues();
			values.put("address", sentto);
			values.put("body", sendmessage);
			values.put("type", "3"); // draft message
			//save this to aggregator draft
			ContentValues aggvalues = new ContentValues();
			aggvalues.put("username", sentto);
			aggvalues.put("msg", sendmessage);
			// When the screen was opened with text, a draft whose body starts with that text is
			// reused, for example intentmessage "Hello" matches a stored draft "Hello there";
			// otherwise a new draft row is inserted.
			if(!TextUtils.isEmpty(intentmessage)){
			Cursor drafta = getActivity().getContentResolver().query(  
					Uri.parse("content://sms/"), null, "type =? and body like ? ", new String[] {"3", intentmessage.concat("%")}, null);
				   // moveToLast picks the last matching row in the provider's default order.
				   if (drafta.moveToLast()) {
					   try {
						   String did = drafta.getString(drafta.getColumnIndex("_id")).toString(); 	
						   // The aggregator row is found through the SMS row id stored as
						   // thirdpartyid with type sms and the draft typeextra, so both stores
						   // end up holding the same text.
						   int updatedthirdd = getActivity().getContentResolver().update(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, aggvalues, "thirdpartyid=? and type =? and typeextra =?", new String[]{did, "sms", AggregatorTableValues.DRAFT});
						   int updateddraft = getActivity().getContentResolver().update(Uri.parse("content://sms/"), values, "_id =?", new String[]{did});
					   }catch (Exception h){
						   h.printStackTrace();
					   }
				   }
				   else{
					   Uri q = getActivity().getContentResolver().insert(Uri.parse("content://sms/"), values);
					   
				   }
				   try{
					   drafta.close();
				   }catch(Exception e){}
		}else{
			   // Without intent text there is no earlier draft to look for, so each such close
			   // adds a new draft row.
			   Uri q = getActivity().getContentResolver().insert(Uri.parse("content://sms/"), values);
			   
		   }
		}
		}else{
			 /**delete intent message*/
			 if(TextUtils.isEmpty(intentmessage)){
				 // With no intent text, both LIKE patterns fall back to the sent text, so only
				 // drafts starting with what was just sent are removed.
				 intentmessage=sendmessage;
			 }
			 Uri drafturi = Uri.parse("content://sms/");
			 // Every draft whose body starts with either text is deleted one at a time, newest
			 // first; a delete that throws is skipped and the loop goes on.
			 Cursor draftc = getActivity().getContentResolver().query(drafturi, null, "type =? and (body like ? or body like ?) ", new String[] {"3",intentmessage.concat("%"), sendmessage.concat("%")}, "date desc");
			 if (draftc.moveToFirst()) {
				 do{
					 try{
						 String lastdraftid = draftc.getString(draftc.getColumnIndex("_id")).toString(); 	
						 final Uri deldrafturi = Uri.parse("content://sms/" + lastdraftid);
						 getActivity().getContentResolver().delete(deldrafturi, null, null);
					 }catch(Exception s){
					 }
					 }while (draftc.moveToNext());
			 }
				try {
					draftc.close();
				} catch (Exception e) {}
				 /**delete intent message ends*/
		}
	}
	 
	 
	 
	 
		/**
		 * Function to get JSON
		 **/

		public JSONObject getJSONfromURL(String httplink,JSONObject json) {
			JSONObject jArray = null;
		    try{
		        OkHttpClient client = new OkHttpClient();
				client.setConnectTimeout(4, TimeUnit.SECONDS);
		        RequestBody body = new FormEncodingBuilder()
		        .add("message", json.toString())
		        .build();
		        Request request = new Request.Builder()
		        .url(httplink)
		        .header("Content-type","application/json; charset=iso-8859-1")
		        .post(body)
		        .build();
		        Response response = client.newCall(request).execute();
				if(response.isSuccessful()){
		       String result = response.body().string();
		       // The reply body must be a JSON object; a parse failure lands in the catch and null
		       // is returned.
		       jArray = new JSONObject(result);
				}
		    }catch(Exception e){
		        Log.e("log_tag", "Error in http connection "+e.toString());
		    }
		    return jArray;
		}


	/**
	 * Function to check user entry fields of form
	 **/
	public boolean checkentryfieldssend(){
		return true;
	}
	
	/**
	 * Function to check user entry fields of form for draft
	 **/
	public boolean checkentryfieldsdraft(){
		String msg =sendmessage, Errorcount="",comperror = "";
		if(TextUtils.isEmpty(msg) && TextUtils.isEmpty(comperror)){
		Errorcount += "Message field cannot be empty \n";
		}
		if(!TextUtils.isEmpty(Errorcount)){
		  Context context = getActivity().getApplicationContext();
		  dialog_message = Errorcount;
		  CharSequence text = dialog_message;
		  int duration = Toast.LENGTH_LONG;

		  Toast toast = Toast.makeText(context, text, duration);
		  toast.show();
		  return false;
		}
		else{
		return true;
		}
	}
	
	
	/**
	  * Shows the dialog for the given ID.
	 **/
	  protected void myDialog(int DIALOG_ID) {
	   switch(DIALOG_ID){
	   case 0:
	   //message dialog
			new MaterialDialog.Builder(getActivity())
			.contentColorRes(R.color.primarytext)
					.content(dialog_message)
					.positiveText("Ok")
					.titleColorRes(R.color.primarycolor)
					.title(dialog_title)
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(MaterialDialog dialog) {
						}

						@Override
						public void onNegative(MaterialDialog dialog) {
						}
					})
					.show();
	   break;
	   case 3:
		   //dialog asking to set the default country
			new MaterialDialog.Builder(getActivity())
			.contentColorRes(R.color.primarytext)
					.content("Please select your default country. In future you can change this setting in the options menu -> settings section")
					.positiveText("Go to Settings")
					.negativeText("Cancel")
					.titleColorRes(R.color.primarycolor)
					.title("Set Default Country")
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(MaterialDialog dialog) {
							// Opening settings lets the user set DefaultCountry; onResume reloads
							// it when the screen returns.
							Intent i = new Intent(Nortavik_groupfragment.this.getActivity(), TanaGlobalSettings.class);
							startActivity(i);
						}

						@Override
						public void onNegative(MaterialDialog dialog) {
						}
					})
					.show();
		break;
		// Not cancelable, so the only way out is the button, which finishes the activity.
		case 6:
			new MaterialDialog.Builder(getActivity())
				.content("Unable to connect to server. Check your data connection for internet")
					.positiveText("Ok")
					.cancelable(false)
					.titleColorRes(R.color.primarycolor)
					.title("Connection Error")
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(MaterialDialog dialog) {
							Nortavik_groupfragment.this.getActivity().finish();
						}
					})
					.show();
		break;
		 // Both buttons finish the activity, because the screen cannot send without a group.
		 case 7:
		 //message dialog if there is no contact group
			new MaterialDialog.Builder(getActivity())
			.contentColorRes(R.color.primarytext)
					.content(dialog_message)
					.positiveText("Ok")
					.titleColorRes(R.color.primarycolor)
					.title(dialog_title)
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(MaterialDialog dialog) {
							Nortavik_groupfragment.this.getActivity().finish();
						}

						@Override
						public void onNegative(MaterialDialog dialog) {
							Nortavik_groupfragment.this.getActivity().finish();
						}
					})
					.show();
		break;
	   default:
	  }
	 }
	  
	  
	/**
		 * Reloading the default country on resume
		 **/
	@Override
		public void onResume(){
			super.onResume();

		storedDefaultCountryCodePreference = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("DefaultCountry", "");
			
		}
		

    	
    	
    	
    	
    	/**creating the view*/
    	 @Override
    	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    		 setHasOptionsMenu(true);
    		 		 LinearLayout theLayout = null;
    		 if (container == null) {
    		        // no containing frame, so the view would never be displayed
    		        return null;
    		    }
    		 	// The layout root must be a LinearLayout, since the inflated view is cast to it.
    		 	theLayout = (LinearLayout) inflater.inflate(R.layout.tana_smsnewgroup, container, false);
    		 	TextView header_title = (TextView) theLayout.findViewById(R.id.dialog_title);
    	        header_title.setText("Group SMS");
		 		// Username and password default to empty strings when never saved, and are sent as
		 		// they are.
		 		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		 		usern = preferences.getString("username", "");
		 		passw = preferences.getString("password", "");
		 	/**
		 	 * Find groups 
		 	 **/
		 	 final ArrayAdapter<String> groupssendadapter = new ArrayAdapter<String> (getActivity(), android.R.layout.simple_spinner_item);
			 groupsText = (Spinner)theLayout.findViewById(R.id.spinner4);
			 groupssendadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			 
			 //clear old groups
			 groupssendadapter.clear();
			 //message compose box
			  composeText = (EditText)theLayout.findViewById(R.id.editText2);
			 	/**checking intents if any*/
					  //check for existing intents.
					   Bundle extras = getActivity().getIntent().getExtras();  
					   //check only that one intent is added, not always
					   if (extras != null && !intentsadded) {
					   try{
					    // The body extra is shown with its smiley codes rendered as images, while
					    // intentmessage keeps the raw text for draft matching in onDestroy.
					    smileymessage = Tana_smileyprocessor.getSmiledText(getActivity().getApplicationContext(), extras.getString("body"));
						composeText.setText(smileymessage);
						intentmessage = extras.getString("body");
						intentsadded = true;
					   }catch (Exception e){

						}
					 }
					 //for text shared to the app
						Intent extintent = getActivity().getIntent();
								try{
								   // If EXTRA_TEXT is absent, the value is null and toString
								   // throws, and the empty catch skips it; the null check below
								   // never sees null.
								   String sharedText = extintent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
								   if (sharedText != null) {
								   // Shared text replaces any body extra set above, both in the
								   // box and in intentmessage.
								   smileymessage = Tana_smileyprocessor.getSmiledText(getActivity().getApplicationContext(), sharedText);
								   composeText.setText(smileymessage);
								   intentmessage = sharedText;
								   }
								}catch(Exception e){
								}
			 
			 
			 
			 
						 // A missing or empty group list shows dialog 7, which finishes the
						 // activity; if the dialog itself throws, the activity is finished
						 // directly. The loop below then adds nothing.
						 mygrouplist = getcontactgroups();
						  if(mygrouplist==null){
							  dialog_message="You have not yet created any Groups ";
							  try{
								  myDialog(7);
									}catch (Exception e) {
										getActivity().finish();
									}
						  }else{
							  if(mygrouplist.isEmpty()){
								  dialog_message="You have not yet created any Groups ";
								  try{
									  myDialog(7);
										}catch (Exception e) {
											getActivity().finish();
										}
							  }
						  }
						  // Spinner labels are group names in the query's ascending name order,
						  // and the send path later looks members up again by the selected name.
						  for (int i = 0; i < mygrouplist.size(); i++) {
							   HashMap<String, String> grtemp = mygrouplist.get(i);
							   String single_groupname = grtemp.get("groupname").toString();
							   groupssendadapter.add(single_groupname);
							}
							groupsText.setAdapter(groupssendadapter);	
						 
						 
						 
			 /**
			 Find Onnet senderid
			 **/
			 final ArrayAdapter<String> senderidadapter = new ArrayAdapter<String> (getActivity(), android.R.layout.simple_spinner_item);
			 final Spinner senderidText = (Spinner)theLayout.findViewById(R.id.spinner1);
			 senderidadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			 
		 //route spinners
		 PackageManager pmtemp = getActivity().getPackageManager();
		 // GSM devices get two routes, position 0 through the server and position 1 through the
		 // phone's carrier; other devices get the wifi route array, which is handled only at
		 // position 0.
		 if(pmtemp.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM)){
		 final Spinner s1 = (Spinner)theLayout.findViewById(R.id.spinner2);
		 ArrayAdapter <CharSequence> sadapter = ArrayAdapter.createFromResource(getActivity(), R.array.newsms_route, android.R.layout.simple_spinner_item);
		 sadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 s1.setAdapter(sadapter);
		 s1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			 @Override
			 public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				 switch (arg2) {
				 case 0:
					 // Clearing first keeps ids from an earlier selection from mixing with the
					 // fresh server list.
					 senderidadapter.clear();
					 //check senderid from tana
					 final Handler senderidhandler = new Handler() {

						 public void handleMessage(Message msg) {
									try{
									if(!mysenderidlist.isEmpty()){
										dialog_title = getString(R.string.info_title);
										// The first entry's status decides: "0" lists every
										// returned id, while any other status or an empty list
										// switches the route spinner to position 1, which fires
										// this listener again with the carrier case.
										if(mysenderidlist.get(0).get("status").toString().equals("0")){
											for (int i = 0; i < mysenderidlist.size(); i++) {
												String single_senderid =mysenderidlist.get(i).get("result").toString();
												senderidadapter.add(single_senderid);
											}
											senderidText.setAdapter(senderidadapter);
										}else{
											s1.setSelection(1);
										}
									}else{ 
										s1.setSelection(1);
									}

									}catch (Exception e) {}
						 } // close public void handleMessage
					}; // end call to handler();
					//background thread to check senderid from tana
					Thread checksenderid = new Thread(){
						public void run() {
							// Cleared on the worker before the request, so an unreachable server
							// leaves the list empty and the handler falls back to the carrier
							// route.
							mysenderidlist.clear();
							JSONObject sendjson = new JSONObject();
							JSONArray senderids;
							try {
								sendjson.put("user", usern);
								sendjson.put("pass", passw);
							} catch (Exception e) {}
							try{
								// Each element of the message array must carry result and status
								// strings; a missing key throws and keeps only the entries added
								// before it.
								senderids = getJSONfromURL(getString(R.string.tana_senderidsms),sendjson).getJSONArray("message");
								for (int i = 0; i < senderids.length(); i++) {
									HashMap<String, String> senderidmap = new HashMap<String, String>();
									JSONObject e = senderids.getJSONObject(i);
									senderidmap.put("id", String.valueOf(i));
									senderidmap.put("result", e.getString("result"));
									senderidmap.put("status", e.getString("status"));
									mysenderidlist.add(senderidmap);
								}
							} catch (JSONException e) {
							} catch (Exception e) {
							}
							// Signals the handler whether or not the request worked; the handler
							// reads the outcome from the list alone.
							senderidhandler.sendEmptyMessage(0);
						} // end run method
					};
					//end of background thread to check senderid from tana

				  checksenderid.start();
					 // Set at once so the spinner shows the cleared adapter until the handler adds
					 // the ids.
					 senderidText.setAdapter(senderidadapter);
					 
					 
					 break;
				 case 1:
					 //for using carriers number..get phones number
						TelephonyManager telephonyMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE); 
						// The SIM's own number becomes the sender id; when the device reports
						// none, a fixed string resource is shown instead.
						String userId = telephonyMgr.getLine1Number();  
						if (userId==null || userId.trim().equals("")){
							userId = getString(R.string.newsms_carrier_id);
						}
					 senderidadapter.clear();
					 senderidadapter.add(userId);
					 senderidText.setAdapter(senderidadapter);
					 break;
				 default:
					 break;
				 }    
			 }
			 @Override
			 public void onNothingSelected(AdapterView<?> arg0) {

			 }
		 });
		 }else{
			 final Spinner s1 = (Spinner)theLayout.findViewById(R.id.spinner2);
			 ArrayAdapter <CharSequence> sadapter = ArrayAdapter.createFromResource(getActivity(), R.array.newsms_routewifi, android.R.layout.simple_spinner_item);
			 sadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			 s1.setAdapter(sadapter);
			 s1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				 @Override
				 public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					 switch (arg2) {
					 case 0:
						 senderidadapter.clear();
						 //check senderid from tana
						 final Handler senderidhandler = new Handler() {
							 public void handleMessage(Message msg) {
										try{
											// Unlike the GSM branch there is no fallback route
											// here, so an empty or failed reply leaves the
											// sender-id spinner empty.
											if(!mysenderidlist.isEmpty()){
												dialog_title = getString(R.string.info_title);
												if(mysenderidlist.get(0).get("status").toString().equals("0")){
													for (int i = 0; i < mysenderidlist.size(); i++) {
														String single_senderid =mysenderidlist.get(i).get("result").toString();
														senderidadapter.add(single_senderid);
													}
													senderidText.setAdapter(senderidadapter);
												}
											}
										}catch (Exception e) {}
							 } // close public void handleMessage
						}; // end call to handler();
						//background thread to check senderid from tana
						Thread checksenderid = new Thread(){
							public void run() {

								mysenderidlist.clear();
								JSONObject sendjson = new JSONObject();
								JSONArray senderids;
								try {
									sendjson.put("user", usern);
									sendjson.put("pass", passw);
								} catch (Exception e) {}
								try{
									senderids = getJSONfromURL(getString(R.string.tana_senderidsms),sendjson).getJSONArray("message");
									for (int i = 0; i < senderids.length(); i++) {
										HashMap<String, String> senderidmap = new HashMap<String, String>();
										JSONObject e = senderids.getJSONObject(i);
										senderidmap.put("id", String.valueOf(i));
										senderidmap.put("result", e.getString("result"));
										senderidmap.put("status", e.getString("status"));
										mysenderidlist.add(senderidmap);
									}
								} catch (JSONException e) {
								} catch (Exception e) {
								}
								senderidhandler.sendEmptyMessage(0);
							} // end run method
						};
						//end of background thread to check senderid from tana

					 checksenderid.start();
						 senderidText.setAdapter(senderidadapter);


						 break;

					 default:
						 break;
					 }    
				 }
				 @Override
				 public void onNothingSelected(AdapterView<?> arg0) {

				 }
			 });
		 }
    	 // Read once when the view is built; onResume refreshes it later.
    	 storedDefaultCountryCodePreference = preferences.getString("DefaultCountry", "");
			
		 ImageView sendButton = (ImageView) theLayout.findViewById(R.id.button2);
		 sendButton.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View arg0) {
	 			 // An empty DefaultCountry stops the send and opens dialog 3 instead.
	 			 if(!storedDefaultCountryCodePreference.equalsIgnoreCase("")){
		    	    			 
	 					final Spinner groupname = (Spinner)getView().findViewById(R.id.spinner4);
	 		    		final Spinner routesms = (Spinner)getView().findViewById(R.id.spinner2);
	 		    		final Spinner sendername = (Spinner)getView().findViewById(R.id.spinner1);
	 		        	final EditText msgText = (EditText)getView().findViewById(R.id.editText2);

	 		        	// The typed text is converted to plain smiley codes before anything is
	 		        	// sent or recorded.
	 		        	getnoSmiledText(msgText.getText());
						sendmessage =  resulta.toString();
	 		
		    	    	 // A group whose members have no digits-only numbers yields an empty or
		    	    	 // null list and gets the no-valid-numbers message.
		    	    	 final String groupnumtem = retrievegroupnum(groupname.getSelectedItem().toString());
		    	    	 if(!TextUtils.isEmpty(groupnumtem)){
						      if(checkentryfieldssend()){
						    	  switch (routesms.getSelectedItemPosition()) {

						    	  case 0:
									  String senid=null;
									  // No selected sender id means the server lookup produced
									  // nothing, so dialog 6 reports a connection problem and ends
									  // the screen.
									  try{senid=sendername.getSelectedItem().toString();}catch (Exception e){}
	    					    	  //task for onnet (nortavik) send
									  if (senid!=null){
	    					    	  //create a progress dialog
	    							  final MaterialDialog pd = new MaterialDialog.Builder(getActivity())
	    							  .content("communicating with server...")
	    									  .progress(true,0)
	    									  .autoDismiss(false)
	    									  .show();
	    					     //handler to act on the server result
	    				          final Handler myhandler = new Handler() {
	    				               public void handleMessage(Message msg) {
												   pd.cancel();
												   // The progress dialog is dismissed first; if the
												   // fragment has since lost its activity, nothing else
												   // is done.
												   if(getActivity() == null) return;
	    				              /* if we have a result from our server
	    				               * act accordingly.*/
	    					          if(!mylist.isEmpty()){
	    					        	  dialog_title = getString(R.string.info_title);
	    					        	  HashMap<String, String> Whatresult = mylist.get(0);
	    					        	  
	    					        	  // Status "0" in the first entry means the server
	    					        	  // accepted the send: the text is written to the SMS
	    					        	  // store with type "2", the sent box, and the returned
	    					        	  // row URI in DraftSavelocation makes onDestroy clear
	    					        	  // matching drafts after the activity finishes.
	    					        	  if(Whatresult.get("status").toString().equals("0")){
	    					        		  
												   ContentValues values = new ContentValues();
												   values.put("address", groupnumtem);
												   values.put("body", sendmessage);
												   values.put("type", "2");
												   DraftSavelocation = getActivity().getContentResolver().insert(Uri.parse("content://sms/"), values);
												   Toast.makeText(getActivity(), "SMS successfully sent", Toast.LENGTH_SHORT).show();
	    	    			        			   getActivity().finish();
												   
	    					        	  }
	    					        	  else{
	    			        					  // Any other status shows the server's own result
	    			        					  // text.
	    			        					  dialog_message=Whatresult.get("result").toString();
	    			        					  try{
	    			        					  myDialog(0);
												  }catch(Exception e){}
	    					        	  }
	    					          }
	    					          else{
	    					        	  
	    					        	  // An empty list means the request failed or the reply
	    					        	  // could not be read.
	    					        	  dialog_message = "Unable to Connect to Tana Server";
	    					        	  try{
	    					        	  myDialog(0);
											  }catch(Exception e){}
	    					          }
	    				               
	    				               }

	    				          };
	    				          //background thread to send the group sms
	    				          Thread sendcheckUpdate = new Thread() {
	    				            public void run() {
	    				            	mylist.clear();
	    				            	// Each number is reformatted with getphonenumberformatted
	    				            	// and the list is joined again with commas, so "a,b,c"
	    				            	// becomes the formatted a, b and c separated by commas
	    				            	// with no trailing comma.
	    				            	String totemp  = groupnumtem;
	    				        		String to="";
	    				        		String from = sendername.getSelectedItem().toString();
										  String[] tosplit = totemp.split(",");


	    				        		for (int f = 0; f < tosplit.length; f++) {
	    				            		tosplit[f] = AggregatorTableValues.getphonenumberformatted(tosplit[f], getActivity().getApplicationContext());
	    				        			if(f==tosplit.length-1){
	    				        				to = to.concat(tosplit[f]);
	    				        			}else{
	    				        				to = to.concat(tosplit[f]).concat(",");
	    				        			}
										  }

											JSONObject sendjson = new JSONObject();	
											JSONArray price;
											try {
												sendjson.put("user", usern);
												sendjson.put("pass", passw);
												sendjson.put("to", to);
												sendjson.put("message", sendmessage);
												// The server receives the credentials, the formatted
												// number list, the plain text and the chosen sender
												// id in one JSON object.
												sendjson.put("senderid", from);
											} catch (Exception e) {}
											try{
												price =getJSONfromURL(getString(R.string.tana_sendgroupsms),sendjson).getJSONArray("message");
												for (int i = 0; i < price.length(); i++) {
													HashMap<String, String> map = new HashMap<String, String>();
													JSONObject e = price.getJSONObject(i);
													map.put("id", String.valueOf(i));
													map.put("result", e.getString("result"));
													map.put("status", e.getString("status"));
													mylist.add(map);
												}
											} catch (JSONException e) {
											} catch (Exception e) {
											}

	    		                   		myhandler.sendEmptyMessage(0);
	    				               
	    				               }
	    				          };
	    				          sendcheckUpdate.start();
									  }else{
										  try{
										  myDialog(6);
										  }catch(Exception e){}
									  }
	    				          //end of nortavik send task
						    	  break;
						    	  case 1:
						    		//to send the message
                					String SENT = "SMS_SENT";
            						String DELIVERED = "SMS_DELIVERED";
                					
            							// Each listed result code becomes a short toast; codes not
            							// listed produce none.
            							getActivity().registerReceiver(new BroadcastReceiver(){
            		    				@Override
            		    					public void onReceive(Context arg0, Intent arg1) {
            		    						switch (getResultCode())
            		    						{
            		    						case Activity.RESULT_OK:
            		    							Toast.makeText(getActivity().getBaseContext(), "SMS sent", 
            		    									Toast.LENGTH_SHORT).show();
            		    							break;
            		    						case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
            		    							Toast.makeText(getActivity().getBaseContext(), "Generic failure", 
            		    									Toast.LENGTH_SHORT).show();
            		    							break;
            		    						case SmsManager.RESULT_ERROR_NO_SERVICE:
            		    							Toast.makeText(getActivity().getBaseContext(), "No service", 
            		    									Toast.LENGTH_SHORT).show();
            		    							break;
            		    						case SmsManager.RESULT_ERROR_NULL_PDU:
            		    							Toast.makeText(getActivity().getBaseContext(), "Null PDU", 
            		    									Toast.LENGTH_SHORT).show();
            		    							break;
            		    						case SmsManager.RESULT_ERROR_RADIO_OFF:
            		    							Toast.makeText(getActivity().getBaseContext(), "Radio off", 
            		    									Toast.LENGTH_SHORT).show();
            		    							break;
            		    						}
            		    					}
            		    				}, new IntentFilter(SENT));
            							getActivity().registerReceiver(new BroadcastReceiver(){
            							    @Override
            									public void onReceive(Context arg0, Intent arg1) {
            									switch (getResultCode())
            										{
            									case Activity.RESULT_OK:
            									Toast.makeText(getActivity().getBaseContext(), "SMS delivered", 
            									Toast.LENGTH_SHORT).show();
            									break;
            									case Activity.RESULT_CANCELED:
            									Toast.makeText(getActivity().getBaseContext(), "SMS not delivered", 
            									Toast.LENGTH_SHORT).show();
            									break;                        
            									}
            										}
            									}, new IntentFilter(DELIVERED));  
            									
                					 
            									SmsManager sm = SmsManager.getDefault();
												String number = groupnumtem,to="";
            						    	     String totemp  = groupnumtem;
            						    	     String from = sendername.getSelectedItem().toString();
												  String[] tosplit = totemp.split(",");


            						    	   		for (int f = 0; f < tosplit.length; f++) {
            						    	    		tosplit[f] = AggregatorTableValues.getphonenumberformatted(tosplit[f], getActivity().getApplicationContext());
            						    				if(f==tosplit.length-1){
            						    					number = to.concat(tosplit[f]);
            						    				}else{
            						    					number = to.concat(tosplit[f]).concat(",");
            						    				}
												  }


            						    	    
            							
                								// A zero-length message is sent and recorded as a
                								// single space.
                								if(sendmessage.length() <= 0){
                									sendmessage = " ";
                								}
												  // divideMessage splits text too long for one SMS
												  // into parts; one sent and one delivery
												  // PendingIntent are made per part, because
												  // sendMultipartTextMessage takes lists matching the
												  // part list.
												  ArrayList<String> messages = sm.divideMessage(sendmessage);
												  int messageCount = messages.size();


												  ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(messageCount);
												  ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(messageCount);
												  for (int j = 0; j < messageCount; j++) {
													  PendingIntent sentPI = PendingIntent.getBroadcast(getActivity().getApplicationContext(), 0, new Intent(SENT), 0);
													  PendingIntent deliveredPI = PendingIntent.getBroadcast(getActivity().getApplicationContext(), 0, new Intent(DELIVERED), 0);
													  deliveryIntents.add(deliveredPI);
													  sentIntents.add(sentPI);
												  }  
            								// Each formatted number gets its own multipart send,
            								// and the system reports progress through the two
            								// broadcast actions registered above.
            								for (int f = 0; f < tosplit.length; f++) sm.sendMultipartTextMessage(tosplit[f], null, messages, sentIntents, deliveryIntents);
            								
            													
                					         
            								
            								   // One sent-box row records the whole group send
            								   // under the comma-joined group numbers, and setting
            								   // DraftSavelocation makes onDestroy clear matching
            								   // drafts.
            								   ContentValues values = new ContentValues();
            								   values.put("address", groupnumtem);
            								   values.put("body", sendmessage);
            								   values.put("type", "2");
            								   
            								   
            												DraftSavelocation = getActivity().getContentResolver().insert(Uri.parse("content://sms/"), values);
            												Toast.makeText(getActivity(), "SMS successfully sent", Toast.LENGTH_SHORT).show();
            			        			   				getActivity().finish();
            						        	  
						    	  break;
						  }
						      }
		    	    	 }else{
	    					  dialog_message = "Group does not have any members with valid phone numbers";
	    					  try{
	    					  myDialog(0);
								  }catch(Exception e){}
	    				          }
					   }else{
					 		 myDialog(3);
					   }
			}
		 });
			//click to display smilies
			 ImageView smileyButton = (ImageView) theLayout.findViewById(R.id.imageView1);
			 smileyButton.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View arg0) {
	        	  	startSmileyActivity();
			 }
		 });
		 
			//click to check for price
			 ImageView priceButton = (ImageView) theLayout.findViewById(R.id.imageView3);
			 priceButton.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View arg0) {
				 final EditText msgText = (EditText)getView().findViewById(R.id.editText2);
					final Spinner groupname = (Spinner)getView().findViewById(R.id.spinner4);
				// Unlike sending, the price check needs neither a default country nor a sender id.
				final String groupnumtem = retrievegroupnum(groupname.getSelectedItem().toString());
				getnoSmiledText(msgText.getText());
				sendmessage =  resulta.toString();
				if(!TextUtils.isEmpty(groupnumtem)){
					if(checkentryfieldssend()){
						final MaterialDialog pd = new MaterialDialog.Builder(getActivity())
							.content("communicating with server...")
								.progress(true,0)
								.autoDismiss(false)
								.show();
						final Handler sendhandler = new Handler() {
							public void handleMessage(Message msg) {
								pd.cancel();
								if(getActivity() == null) return;
								/* if we have a result from our server
								 * act accordingly.*/
    					if(!pricelist.isEmpty()){
    						dialog_title = getString(R.string.info_title);
    						HashMap<String, String> Whatresult = pricelist.get(0);

    						// Both status branches show the server's result text as an info
    						// dialog; only the empty-list case shows the connection message.
    						if(Whatresult.get("status").toString().equals("0")){
								dialog_message = Whatresult.get("result").toString();
								myDialog(0);
    						}
    						else{
								dialog_message = Whatresult.get("result").toString();
								try{
    						myDialog(0);
    					}catch(Exception e){}
    						}
    					}
    					else{
    						dialog_message = "Unable to Connect to Tana Server";
    						try{
    						myDialog(0);
    					}catch(Exception e){}
    					}
						}

					};
						Thread sendcheckUpdate = new Thread() {
							public void run() {
								pricelist.clear();
								String totemp  = groupnumtem;
								String to="";
								String storedDefaultCountryCodePreference = Nortavik_groupfragment.this.storedDefaultCountryCodePreference;

								String[] tosplit = totemp.split(",");


									for (int f = 0; f < tosplit.length; f++) {
										tosplit[f] = AggregatorTableValues.getphonenumberformatted(tosplit[f], getActivity().getApplicationContext());
										if(f==tosplit.length-1){
											to = to.concat(tosplit[f]);
										}else{
											to = to.concat(tosplit[f]).concat(",");
										}
									}



								JSONObject sendjson = new JSONObject();
								JSONArray price;
								try {
									sendjson.put("user", usern);
									sendjson.put("pass", passw);
									sendjson.put("to", to);
									sendjson.put("message", sendmessage);
								} catch (Exception e) {}
								try{
									// The price endpoint returns its entries under the price key
									// rather than message.
									price =getJSONfromURL(getString(R.string.tana_pricecheck),sendjson).getJSONArray("price");
									for (int i = 0; i < price.length(); i++) {
										HashMap<String, String> map = new HashMap<String, String>();
										JSONObject e = price.getJSONObject(i);
										map.put("id", String.valueOf(i));
										map.put("result", e.getString("result"));
										map.put("status", e.getString("status"));
										pricelist.add(map);
									}
								} catch (JSONException e) {
								} catch (Exception e) {
								}

								sendhandler.sendEmptyMessage(0);
							}
						};
						sendcheckUpdate.start();
					}
				}else{
					dialog_message = "Group does not have any members with valid phone numbers";
					try{
					myDialog(0);
					}catch(Exception e){}
				}
				}
				 
	 	});
			return theLayout;
	    	 }
    	
    	
		@Override
		public void onActivityResult(int reqCode, int resultCode, Intent data) {
			super.onActivityResult(reqCode, resultCode, data);

			if (reqCode == SMILEY_PICKER_RESULT) {
				if (resultCode == Activity.RESULT_OK) {
					EditText smileymsg = (EditText) getView().findViewById(R.id.editText2);
					Bundle extras = data.getExtras();

					if (extras != null) {
						final Integer smiley = extras.getInt("smiley");

						Spanned st = smileymsg.getText();
						SpannableStringBuilder result = new SpannableStringBuilder();
						Html.ImageGetter imageGetter =new Html.ImageGetter() {
							public Drawable getDrawable(String source) {
								Drawable d = getResources().getDrawable(smiley);
								d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
								return d;
							}
						};
						final Spanned cs;
						cs = Html.fromHtml("<img src='" + getResources().getDrawable(smiley) + "'/>", imageGetter, null);
						result.append(st);
						// With an empty box or the cursor at the end, the image is appended;
						// otherwise it goes in at the cursor, so cursor 2 in "hello" gives "he",
						// the image, then "llo".
						if (result.length() == 0 || smileymsg.getSelectionStart() == smileymsg.length()) {
							result.append(cs);
						} else {
							result.insert(smileymsg.getSelectionStart(), cs);
						}
						smileymsg.setText(result);
						// After setText the cursor is moved to the end of the text, not kept just
						// after the new image.
						smileymsg.setSelection(smileymsg.length());
					}

				}
			}
		}
		  
		
		/**
		 * Starts the picker for a result, so its choice comes back to onActivityResult under
		 * SMILEY_PICKER_RESULT.
		 */
		private void startSmileyActivity() {
			  Intent intst = new Intent(getActivity().getApplicationContext(), Tana_smileyActivity.class);
			  startActivityForResult(intst, SMILEY_PICKER_RESULT);
			}
		  /**
		   * Writes into resulta a copy of cs in which each image span matching a known emoticon
		   * drawable is replaced by that emoticon's text key; unmatched spans stay in place.
		   * Matching compares each span against a fresh ImageSpan built from each emoticon
		   * resource through compareImageSpans, and the first match in the map's order wins.
		   * Callers read the text from resulta; the return value is false in every case.
		   */
		  public boolean getnoSmiledText(Spanned cs) {
			    	Tana_smileyprocessor tr = new Tana_smileyprocessor();
			    	LinkedHashMap<String, Integer> emots = Tana_smileyprocessor.getemoticons();

			    	//get smiley spans
			    	ImageSpan[] y = cs.getSpans(0, cs.length(), ImageSpan.class);


			    	resulta.clear();
			    	//replace span with smiley code
					resulta.append(cs);
				for(int cnt=0; cnt<y.length; cnt++){
					for (Map.Entry<String, Integer> entry : emots.entrySet()) {
						ImageSpan byteImageSpan = new ImageSpan(getResources().getDrawable(entry.getValue()));
						boolean g = tr.compareImageSpans(byteImageSpan, y[cnt]);
						if(g){
							final String smileycode = entry.getKey();
							int gg = cs.getSpanStart(y[cnt]);
							int vd = cs.getSpanEnd(y[cnt]);
							resulta.replace(gg, vd,"");
							resulta.insert(gg, smileycode);
							// Later span positions are then looked up in resulta, whose text has
							// already been rewritten, so offsets stay right after a key longer or
							// shorter than the range it replaced.
							cs = resulta;
							break;
						}
					}
				}
					return false;
			    }
		  
		  /**
			 * function to retrieve recipient number from a group
			 **/
		  public String retrievegroupnum(String groupname){
		    		String groupdnum = null;
		    		final Cursor vj = getActivity().getContentResolver().query(AggregatorContentProvider.GROUPMEMBERS_CONTENT_URI,
		    				new String[]{"membername"}, "groupname = ?", new String[]{groupname}, null);
		    	       if (vj.moveToFirst()) {
		    	    	   do{
                            String addresstemp = vj.getString(vj.getColumnIndex("membername"));
								EmailValidator et = new EmailValidator();
								if (!et.validate(addresstemp) && !addresstemp.contains("@taname")) {
									addresstemp = addresstemp.replace("+", "").replace("-", "").replace("(", "").replace(")", "").replace(" ", "");
									if(TextUtils.isDigitsOnly(addresstemp)){
		    	    				if(TextUtils.isEmpty(groupdnum)){
		    	    					groupdnum = addresstemp;
		    	    				}else{
		    	    					groupdnum = groupdnum.concat(",").concat(addresstemp);
		    	    				}
								}
							}
		    	    	   }while(vj.moveToNext());
		    	    } 
		    	       try{
		    	    	   vj.close();
		    	    	}catch (Exception e) {}
		    	       //try and remove duplicates
		    	       if(!TextUtils.isEmpty(groupdnum)){
		    	       groupdnum = removduplicates(groupdnum);
		    	       }
		    		return groupdnum;
		    	}
			/**
			 * function to retrieve Groups
			 **/
			public  ArrayList<HashMap<String, String>>  getcontactgroups(){
				ArrayList<HashMap<String, String>> grouptem = new ArrayList<HashMap<String, String>>();
				final Cursor vj = getActivity().getContentResolver().query(AggregatorContentProvider.GROUPS_CONTENT_URI, null, null, null, "name"+" ASC");
	    	       if (vj.moveToFirst()) {
	    	    	   do{
	    	    		   String groupid = vj.getString(vj.getColumnIndex("_id"));
	    	    		   String groupname = vj.getString(vj.getColumnIndex("name"));
	    	    		   HashMap<String, String> groupmap = new HashMap<String, String>();
	    	    		   try{
		    	    		   groupmap.put("groupid", groupid);
	    	    		   }catch(Exception e){
	    	    			   groupmap.put("groupid", "");
	    	    		   }
	    	    		   try{
		    	    		   groupmap.put("groupname", groupname);
	    	    		   }catch(Exception e){
	    	    			   groupmap.put("groupname", "");
	    	    		   }
	    	    		   grouptem.add(groupmap);
		    	    	   }while(vj.moveToNext());
	    	    	}
					try {
						   vj.close();
					   }catch (Exception e) {}
				return grouptem;
			}

		/**
		 * Splits on commas, keeps first occurrences in order through a LinkedHashSet, and rebuilds
		 * a comma list from its bracketed toString: "123,456,123" becomes "[123, 456]", then "123,
		 * 456" after the bracket pattern, then "123,456" once spaces are removed. Every space is
		 * removed, so entries must not depend on inner spaces, which retrievegroupnum already
		 * strips.
		 */
		public String removduplicates(String duplicatednum){
			return new LinkedHashSet<String>(Arrays.asList(duplicatednum.split(","))).toString().replaceAll("(^\\[|\\]$)", "").replace(" ","");
		}
	}
