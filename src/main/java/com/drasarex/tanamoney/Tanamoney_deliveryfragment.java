/*
 * Lets a signed-in user request a cash delivery: they enter a recipient and address, pick a
 * country and city, and get a charge quote, a transfer preview and then the transfer itself. Each
 * server call follows the same path: a UI-thread method checks the form, a worker thread encrypts
 * and hex-encodes the fields into sendjson and posts them through getJSONfromURL, and the parsed
 * rows go into a shared list. A Handler created on the UI thread then reads the first row of that
 * list and updates spinners or shows a dialog. The country list loads on view creation, and
 * choosing a real country loads its cities. The first successful city load also applies any
 * recipient number or saved delivery record id passed in the activity's intent extras.
 */
package com.drasarex.tanamoney;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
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
import com.drasarex.tana.TanaMCrypt;
import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;
import com.drasarex.tana.ui.GeneralDialogFragmentActivity;
import com.drasarex.tana.ui.TanaGlobalSettings;
import com.drasarex.tana.ui.GeneralFragmentActivity;
import com.drasarex.tanatrial.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tanamoney_deliveryfragment extends Fragment {
	/**
	 * Set once the intent extras have been read, so a recreated view on the same fragment instance
	 * does not read them again.
	 */
	private boolean intentsadded=false;
	EditText recipientnameText;
	EditText recipientphoneText;
	EditText suburbText;
	EditText streetText;
	EditText amountText;
	Spinner cityText;
	Spinner countryText;
	ArrayAdapter<String> countryadapter;
	ArrayAdapter<String> cityadapter;
	TanaMCrypt mcrypt;
	/**
	 * Replaced with a fresh object by each worker thread before filling, so a request never
	 * carries keys left over from an earlier call.
	 */
	JSONObject sendjson = new JSONObject();
	/**
	 * Rows parsed from the transfer response; only row 0 is examined by the handler.
	 */
	ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	/**
	 * Shared by getcharge and gettransferpreview; each clears it on its worker thread before
	 * refilling, and its handler reads row 0.
	 */
	ArrayList<HashMap<String, String>> pricelist = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> amountslist = new ArrayList<HashMap<String, String>>();
	String dialog_message;
	String dialog_title;
	String confirmtransferdialog_message;
	String storedDefaultCountryCodePreference;
	/**
	 * Service id returned by the preview and sent with the transfer; reset to "" at the start of
	 * every preview.
	 */
	String serviceid;
	/**
	 * Country rows in server order; the country spinner holds the same names shifted by one
	 * because of the leading placeholder entry.
	 */
	ArrayList<HashMap<String, String>> countrylist = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> citylist = new ArrayList<HashMap<String, String>>();
	/**
	 * Recipient number and saved record id come from the intent extras; country and city come from
	 * the saved record looked up in manageincomingintent.
	 */
	String intentphonenumber, intentmoneyid, intentcountry, intentcity;
	/**
	 * intentprocessed turns true once manageincomingintent has run; intentprocessedcity turns true
	 * once the saved city has been selected, so each step happens at most once.
	 */
	Boolean intentprocessed = false, intentprocessedcity = false;

	@Override
	public void onStop()
	{
		super.onStop();
	}
	@Override
	public void onStart()
	{
		super.onStart();
	}
	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Collects every failed check into one newline-separated message and shows it as a single long
	 * Toast; returns true only when no check failed.
	 */
	public boolean checkentryfieldssend() {
		String recipname = recipientnameText.getText().toString();
		String recipphone = recipientphoneText.getText().toString();
		String suburb = suburbText.getText().toString();
		String street = streetText.getText().toString();
		String country = null;
		// getSelectedItem returns null when nothing is selected, so toString throws and the caught
		// exception leaves country null, which is then reported as empty.
		try {
			country = countryText.getSelectedItem().toString();
		} catch (Exception w) {
		}
		String city = null;
		try {
			city = cityText.getSelectedItem().toString();
		} catch (Exception w) {
		}
		String amount = amountText.getText().toString();
		String Errorcount = "";

		// Spaces are stripped from a local copy only; the request threads read and normalise the
		// text field themselves.
		if (TextUtils.isEmpty(recipphone))
			Errorcount = Errorcount + "Recipient Mobile Number cannot be empty \n";
		else {
			recipphone = recipphone.replace(" ", "");
			if (recipphone.contains("+"))
				recipphone = recipphone.replace("\\+", "");
			// Accepts digits, commas and plus signs only, so after space removal "+27 82 555"
			// passes and "082-555" fails on the hyphen.
			if (!recipphone.matches("^[0-9,\\+]+$"))
				Errorcount = Errorcount + "Recipient Mobile Number should be digits only \n";
		}
		if (TextUtils.isEmpty(suburb))
			Errorcount = Errorcount + "Recipient Suburb cannot be empty \n";
		if (TextUtils.isEmpty(city))
			Errorcount = Errorcount + "Recipient City cannot be empty \n";
		// The "Select Country" placeholder at position 0 is treated the same as no selection.
		if (TextUtils.isEmpty(country))
			Errorcount = Errorcount + "Recipient Country cannot be empty \n";
		else if (country.equalsIgnoreCase(getString(R.string.SelectCountry)))
			Errorcount = Errorcount + "Recipient Country cannot be empty \n";
		if (TextUtils.isEmpty(street))
			Errorcount = Errorcount + "Recipient Street cannot be empty \n";
		if (TextUtils.isEmpty(recipname))
			Errorcount = Errorcount + "Recipient Name cannot be empty \n";
		if (TextUtils.isEmpty(amount))
			Errorcount = Errorcount + "Transfer amount cannot be empty \n";

		// A non-empty error string means at least one check failed.
		if (!TextUtils.isEmpty(Errorcount)) { // display error messages
			Context context = getActivity().getApplicationContext();
			dialog_message = Errorcount;
			CharSequence text = dialog_message;
			int duration = Toast.LENGTH_LONG;

			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Shows a dialog chosen by id: 0 is a plain notice, 1 a notice that closes the activity on OK,
	 * 2 the transfer confirmation, 3 the missing default country prompt, 6 the sender id
	 * registration prompt; any other id shows nothing.
	 */
	protected void myDialog(int id) {
		switch (id) {
		case 0:

			new MaterialDialog.Builder(getActivity())
					.contentColorRes(R.color.primarytext)
					.content(dialog_message).positiveText("Ok")
					.titleColorRes(R.color.primarycolor).title(dialog_title)
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(MaterialDialog dialog) {
						}

						@Override
						public void onNegative(MaterialDialog dialog) {
						}
					}).show();
			break;
		// Used when the country or city list cannot load, since the form is unusable without them.
		case 1:
			new MaterialDialog.Builder(getActivity())
					.contentColorRes(R.color.primarytext)
					.content(dialog_message).positiveText("Ok")
					.titleColorRes(R.color.primarycolor).title(dialog_title)
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(MaterialDialog dialog) {
							getActivity().finish();
						}

						@Override
						public void onNegative(MaterialDialog dialog) {
						}
					}).show();
			break;
		// The positive button is the only path in this code that calls transfer(), so a transfer
		// always follows a successful preview that set serviceid.
		case 2:

			new MaterialDialog.Builder(getActivity())
					.contentColorRes(R.color.primarytext)
					.content(confirmtransferdialog_message)
					.positiveText(R.string.tanamoney_transfer)
					.negativeText("Cancel").titleColorRes(R.color.primarycolor)
					.title(getActivity().getString(R.string.tanamoney_confirmtransfer))
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(MaterialDialog dialog) {
							transfer();
						}

						@Override
						public void onNegative(MaterialDialog dialog) {
						}
					}).show();
			break;
		// Shown by all three request methods when no DefaultCountry preference is stored, because
		// the country code is needed to normalise local numbers.
		case 3:
			new MaterialDialog.Builder(getActivity())
					.contentColorRes(R.color.primarytext)
					.content("Please select your default country. In future you can change this setting in the options menu -> settings section")
					.positiveText("Go to Settings").negativeText("Cancel")
					.titleColorRes(R.color.primarycolor)
					.title("Set Default Country")
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(MaterialDialog dialog) {
							Intent showContent = new Intent(getActivity(),
									TanaGlobalSettings.class);
							startActivity(showContent);
						}

						@Override
						public void onNegative(MaterialDialog dialog) {
						}
					}).show();
			break;
		// Opens the web view activity on the sender id page and passes the stored username and
		// password, URL-encoded, as form post data.
		case 6:
			new MaterialDialog.Builder(getActivity())
					.contentColorRes(R.color.primarytext)
					.content("Check your data connection or To use your Tana Account Credits please REGISTER your SENDER ID.\n To use Local Carrier please select 'Local Carrier' under SMS Route.\n\n You can register as many Sender IDs as you wish.")
					.positiveText("Register").negativeText("Cancel")
					.titleColorRes(R.color.primarycolor)
					.title("Register Sender Id")
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(MaterialDialog dialog) {
							Intent showContent = new Intent(getActivity(),
									GeneralFragmentActivity.class);
							showContent.putExtra("fragtype", "httpview");
							String extravar = "user=" + Uri.encode(usern) + "&pass="
									+ Uri.encode(passw);
							showContent
									.setData(Uri.parse(getResources()
											.getString(
													R.string.tana_accountsenderid)));
							showContent.putExtra("postdata", extravar);
							startActivity(showContent);
						}

						@Override
						public void onNegative(MaterialDialog dialog) {
						}
					}).show();
			break;

		}
	}

	String usern;

	String passw;

	@Override
	public void onResume()
	{
		super.onResume();
		// Reloaded on each resume so that a default country chosen in the settings screen opened
		// by dialog 3 takes effect on return.
		storedDefaultCountryCodePreference = PreferenceManager
				.getDefaultSharedPreferences(getActivity()).getString(
						"DefaultCountry", "");

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setHasOptionsMenu(true);
		LinearLayout theLayout = null;
		// With no parent container there is nothing to attach to, so no view is built and none of
		// the fields below are set.
		if (container == null) {
			return null;
		} else {

			theLayout = (LinearLayout) inflater.inflate(
					R.layout.tana_moneydeliverynew, container, false);

			TextView title = (TextView) theLayout.findViewById(R.id.dialog_title);
			title.setText("Cash Delivery");

			// The stored credentials are encrypted into every request as the "user" field.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			usern = preferences.getString("username", "");
			passw = preferences.getString("password", "");
			mcrypt = new TanaMCrypt();
			recipientphoneText = (EditText) theLayout.findViewById(R.id.recipient);
			recipientnameText = (EditText) theLayout.findViewById(R.id.recipientname);
			suburbText = (EditText) theLayout.findViewById(R.id.deliverysuburb);
			streetText = (EditText) theLayout.findViewById(R.id.deliverystreet);
			amountText = (EditText) theLayout.findViewById(R.id.amount);

			countryadapter = new ArrayAdapter<String>(getActivity(), 
					android.R.layout.simple_spinner_item);
			countryText = (Spinner) theLayout.findViewById(R.id.deliverycountry);
			countryadapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			cityadapter = new ArrayAdapter<String>(getActivity(), 
					android.R.layout.simple_spinner_item);
			cityText = (Spinner) theLayout.findViewById(R.id.deliverycity);
			cityadapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// Extras of the hosting activity's intent: "address" is a recipient number and "id" is
			// the row id of a saved cash delivery record to prefill from.
			Bundle extras = getActivity().getIntent().getExtras();
			

			if (extras != null) {
				if (intentsadded == false) {
					
					try{
						// A missing extra gives null, and the resulting NullPointerException is
						// caught, leaving the field null.
						intentphonenumber = extras.getString("address").replace(" ", "");
					}
					catch(Exception w){}
					try{
						intentmoneyid = extras.getString("id").replace(" ", "");
					}
					catch(Exception w){}
					
					intentsadded = true;
				}

			}

			// Read here as well as in onResume so the value is set before the first button press.
			storedDefaultCountryCodePreference = preferences.getString("DefaultCountry", "");
			ImageView chargeButton = (ImageView)theLayout.findViewById(R.id.charge);
			chargeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getcharge();
				}
			});
			ImageView sendButton = (ImageView) theLayout.findViewById(R.id.button2);
			sendButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					gettransferpreview();
				}
			});
			// Position 0 is the placeholder, so only a real country triggers a city lookup; each
			// lookup replaces the city list.
			countryText
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							if (position > 0) {
								getcity();
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parentView) {
						}

					});

			// Country loading starts as soon as the view is built; its result arrives later
			// through the handler in getcountry.
			getcountry();

		}
		return theLayout;
	}

	/**
	 * Sends the transfer and, on status "0", stores a local outgoing record on the background chat
	 * sender's handler and closes the activity.
	 */
	public void transfer() {
		// Without a stored default country no request is sent and dialog 3 is shown instead.
		if (!storedDefaultCountryCodePreference.equalsIgnoreCase("")) {
			if (checkentryfieldssend()) {
				final String amount = amountText.getText().toString();
				final String recipname = recipientnameText.getText().toString();
				final String recipphone = recipientphoneText.getText()
						.toString();
				final String suburb = suburbText.getText().toString();
				final String street = streetText.getText().toString();
				// Safe to read directly because checkentryfieldssend has already rejected a
				// missing country or city selection.
				final String country = countryText.getSelectedItem()
						.toString();
				final String city = cityText.getSelectedItem().toString();
				final MaterialDialog pd = new MaterialDialog.Builder(
						getActivity())
						.contentColorRes(R.color.primarytext)
						.content("communicating with server...")
						.progress(true, 0).autoDismiss(false).show();
				// Created on the UI thread, so handleMessage runs there once the worker thread has
				// filled mylist.
				final Handler myhandler = new Handler() {
					public void handleMessage(Message msg) {
						pd.cancel();
						// The activity may be gone by the time the response arrives; returning
						// here avoids using a null activity below.
						if (getActivity() == null) return;
						@SuppressWarnings("unused")
						int index = 0;
						// An empty list means the request or its parsing failed, since
						// getJSONfromURL returns null on any error.
						if (mylist.isEmpty() == false) {
							dialog_title = getString(R.string.info_title);
							HashMap<String, String> Whatresult = mylist
									.get(index);
							String status = Whatresult.get("status").toString();
							final String result = Whatresult.get("result").toString();
							// Status "0" means success, and the result field then carries the
							// server's reference for the transfer, stored below as packetid.
							if (status.equalsIgnoreCase("0")) {
								((GeneralDialogFragmentActivity) getActivity()).mBackgroundChatSender.mChatSenderHandler.postAtFrontOfQueue(new Runnable() {
									@Override
									public void run() {

										((GeneralDialogFragmentActivity) getActivity()).mChatSenderHandler.post(new Runnable() {
											@Override
											public void run() {
												try {
													// The record is written with the same column names
													// that manageincomingintent reads back when the
													// activity is opened with this record's id.
													ContentValues values = new ContentValues();
													SimpleDateFormat sdformatter = new SimpleDateFormat(
															"yy/MM/dd HH:mm");

													values.put("amount", amount);
													values.put("deliverystatus","pending"); 
													values.put("read","read");
													// readdate and datemilli hold milliseconds since the
													// epoch as strings; date holds the same moment
													// formatted as "yy/MM/dd HH:mm".
													values.put("readdate",String.valueOf((new Date()).getTime()));
													values.put("direction","outgoing");
													values.put("typeextra","cashdelivery");
													values.put("packetid",result);
													values.put("username",recipphone);
													values.put("contactname",recipname);
													values.put("country",country);
													values.put("city",city);
													values.put("suburb",suburb);
													values.put("street",street);
													values.put("type","money");
													values.put("date",sdformatter.format(new java.util.Date()));
													values.put("datemilli",String.valueOf((new Date()).getTime()));
													// Any failure in building or inserting the record is
													// swallowed, in which case finish is never reached
													// and the activity stays open with no message.
													getActivity().getContentResolver().insert(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,values);
													Log.d("money transaction saved",amount);
													getActivity().finish();
												} catch (Exception e) {
												}
											}

										});
									
									}
								});
								
								

							} else {
								// Any non-zero status shows the server's result text as a plain
								// notice.
								dialog_message = Whatresult.get("result").toString();
								try {
									myDialog(0);
								} catch (Exception e) {

								}
							}

						} else {
							dialog_message = "Unable to Connect to Tana Server";
							try {
								myDialog(0);
							} catch (Exception e) {

							}

						}
					}
				};
				// Runs the network call off the UI thread; the captured final strings were read on
				// the UI thread before it started.
				Thread mycheckUpdate = new Thread() {
					public void run() {
						String to = recipphone;
						String whatcode = storedDefaultCountryCodePreference;
						to = to.replace("(", "").replace(")", "")
								.replace(")", "").replace("-", "")
								.replace(" ", "");
						// A leading "00" is dropped and a single leading "0" becomes the default
						// country code. With code "27", "(082) 555-1234" becomes "0825551234" and
						// then "27825551234"; "0044 20" becomes "4420".
						if (to.startsWith("0")) {
							if (to.startsWith("00")) {
								to = to.replaceFirst("00", "");
							} else {
								to = to.replaceFirst("0", whatcode);
							}
						}
						// Cleared before the request so that a failed call leaves the list empty
						// and the handler reports a connection failure.
						mylist.clear();
						sendjson = new JSONObject();
						try {
							sendjson.put("user",(mcrypt.bytesToHex(mcrypt.encrypt(usern))));
							sendjson.put("type",(mcrypt.bytesToHex(mcrypt.encrypt("cashdelivery"))));
							sendjson.put("amount",(mcrypt.bytesToHex(mcrypt.encrypt(amountText.getText().toString()))));
							sendjson.put("recipientphone",(mcrypt.bytesToHex(mcrypt.encrypt(to))));
							sendjson.put("recipientname",(mcrypt.bytesToHex(mcrypt.encrypt(recipname))));
							sendjson.put("country",(mcrypt.bytesToHex(mcrypt.encrypt(country))));
							sendjson.put("city",(mcrypt.bytesToHex(mcrypt.encrypt(city))));
							sendjson.put("suburb",(mcrypt.bytesToHex(mcrypt.encrypt(suburb))));
							sendjson.put("street",(mcrypt.bytesToHex(mcrypt.encrypt(street))));
							// Comes from the preceding preview response; it is "" if that preview
							// returned no serviceid.
							sendjson.put("serviceid",(mcrypt.bytesToHex(mcrypt.encrypt(serviceid))));

						} catch (Exception e1) {

						}
						// Returns null on timeout, non-2xx status or unparseable body;
						// getJSONArray on null then throws, which is caught, leaving mylist empty.
						JSONObject jsoNfromURL = getJSONfromURL(getString(R.string.tana_moneytransfer),sendjson);
						try {
							// The server is expected to reply with a "message" array of objects
							// carrying "result" and "status"; an element missing either stops the
							// loop with the earlier rows kept.
							JSONArray price = jsoNfromURL.getJSONArray("message");
							for (int i = 0; i < price.length(); i++) {
								HashMap<String, String> map = new HashMap<String, String>();
								JSONObject e = price.getJSONObject(i);
								map.put("id", String.valueOf(i));
								map.put("result", e.getString("result"));
								map.put("status", e.getString("status"));
								mylist.add(map);
							}
						} catch (JSONException e) {

						} catch (Exception w) {
						}
						// Sent whether or not the request succeeded, so the progress dialog is
						// always cancelled.
						myhandler.sendEmptyMessage(0);

					}
				};
				mycheckUpdate.start();
			}
		} else {
			// No default country, so the user is sent toward settings instead.
			myDialog(3);
		}

	}

	/**
	 * Requests the fee for the entered delivery and shows the server's result text for row 0 in a
	 * plain notice, whatever its status.
	 */
	public void getcharge() {
		if (!storedDefaultCountryCodePreference.equalsIgnoreCase("")) {
			if (checkentryfieldssend()) {

				final MaterialDialog pd = new MaterialDialog.Builder(
						getActivity())
						.contentColorRes(R.color.primarytext)
						.content("communicating with server...")
						.progress(true, 0).autoDismiss(false).show();
				final Handler senderidhandler = new Handler() {
					public void handleMessage(Message msg) {
						pd.cancel();

						try {
							@SuppressWarnings("unused")
							int index = 0;
							if (pricelist.isEmpty() == false) {
								dialog_title = getString(R.string.info_title);
								HashMap<String, String> Whatresult = pricelist
										.get(index);
								dialog_message = Whatresult.get("result")
										.toString();
								myDialog(0);

							} else {
								dialog_message = "Unable to Connect to Tana Server";
								myDialog(0);

							}
						} catch (Exception r) {
						}

					}
				};
				Thread checksenderid = new Thread() {
					public void run() {
						// The worker thread reads the form fields itself, unlike transfer, which
						// captures them first on the UI thread.
						String to = recipientphoneText.getText().toString();
						String whatcode = storedDefaultCountryCodePreference;
						to = to.replace("(", "").replace(")", "")
								.replace(")", "").replace("-", "")
								.replace(" ", "");
						if (to.startsWith("0")) {
							if (to.startsWith("00")) {
								to = to.replaceFirst("00", "");
							} else {
								to = to.replaceFirst("0", whatcode);
							}
						}
						pricelist.clear();
						sendjson = new JSONObject();

						try {
							sendjson.put("user",(mcrypt.bytesToHex(mcrypt.encrypt(usern))));
							sendjson.put("type",(mcrypt.bytesToHex(mcrypt.encrypt("cashdelivery"))));
							sendjson.put("amount",(mcrypt.bytesToHex(mcrypt.encrypt(amountText.getText().toString()))));
							sendjson.put("recipientphone",(mcrypt.bytesToHex(mcrypt.encrypt(to))));
							sendjson.put("recipientname",(mcrypt.bytesToHex(mcrypt.encrypt(recipientnameText.getText().toString()))));
							sendjson.put("country",(mcrypt.bytesToHex(mcrypt.encrypt(countryText.getSelectedItem().toString()))));
							sendjson.put("city",(mcrypt.bytesToHex(mcrypt.encrypt(cityText.getSelectedItem().toString()))));
							sendjson.put("suburb",(mcrypt.bytesToHex(mcrypt.encrypt(suburbText.getText().toString()))));
							sendjson.put("street",(mcrypt.bytesToHex(mcrypt.encrypt(streetText.getText().toString()))));

						} catch (Exception e) {
						}

						// Same request fields as the preview, minus serviceid, sent to the charge
						// URL.
						JSONObject jsoNfromURL = getJSONfromURL(getString(R.string.tana_moneygetcharge),sendjson);
						try {
							JSONArray senderids = jsoNfromURL.getJSONArray("message");
							for (int i = 0; i < senderids.length(); i++) {
								HashMap<String, String> senderidmap = new HashMap<String, String>();
								JSONObject e = senderids.getJSONObject(i);
								senderidmap.put("id", String.valueOf(i));
								senderidmap.put("result", e.getString("result"));
								senderidmap.put("status", e.getString("status"));
								pricelist.add(senderidmap);
							}
						} catch (JSONException e) {

						} catch (Exception w) {
						}
						senderidhandler.sendEmptyMessage(0);

					}
				};
				checksenderid.start();
			}
		} else {
			myDialog(3);
		}

	}

	/**
	 * Asks the server to price the transfer; on status "0" it keeps the returned service id and
	 * shows the confirmation dialog, whose positive button sends the transfer.
	 */
	public void gettransferpreview() {
		// Cleared first so a failed or rejected preview cannot leave an older service id to be
		// sent by transfer.
		serviceid = "";
		if (!storedDefaultCountryCodePreference.equalsIgnoreCase("")) {
			if (checkentryfieldssend()) {

				final MaterialDialog pd = new MaterialDialog.Builder(
						getActivity())
						.contentColorRes(R.color.primarytext)
						.content("communicating with server...")
						.progress(true, 0).autoDismiss(false).show();
				final Handler senderidhandler = new Handler() {
					public void handleMessage(Message msg) {
						pd.cancel();

						try {
							@SuppressWarnings("unused")
							int index = 0;
							if (pricelist.isEmpty() == false) {
								dialog_title = getString(R.string.info_title);
								HashMap<String, String> Whatresult = pricelist
										.get(index);
								// Only row 0 is checked; any other status shows its result text
								// instead of the confirmation.
								if (Whatresult.get("status").toString()
										.equals("0")) {
									serviceid = Whatresult.get("serviceid")
											.toString();
									confirmtransferdialog_message = Whatresult
											.get("result").toString();
									myDialog(2);
								} else {
									dialog_message = Whatresult.get("result")
											.toString();
									myDialog(0);
								}

							} else {
								dialog_message = "Unable to Connect to Tana Server";
								myDialog(0);

							}
						} catch (Exception r) {
						}

					}
				};
				Thread checksenderid = new Thread() {
					public void run() {
						String to = recipientphoneText.getText().toString();
						String whatcode = storedDefaultCountryCodePreference;
						to = to.replace("(", "").replace(")", "")
								.replace(")", "").replace("-", "")
								.replace(" ", "");

						if (to.startsWith("0")) {
							if (to.startsWith("00")) {
								to = to.replaceFirst("00", "");
							} else {
								to = to.replaceFirst("0", whatcode);
							}
						}

						pricelist.clear();
						sendjson = new JSONObject();
						try {
							sendjson.put("user",(mcrypt.bytesToHex(mcrypt.encrypt(usern))));
							sendjson.put("type",(mcrypt.bytesToHex(mcrypt.encrypt("cashdelivery"))));
							sendjson.put("amount",(mcrypt.bytesToHex(mcrypt.encrypt(amountText.getText().toString()))));
							sendjson.put("recipientphone",(mcrypt.bytesToHex(mcrypt.encrypt(to))));
							sendjson.put("recipientname",(mcrypt.bytesToHex(mcrypt.encrypt(recipientnameText.getText().toString()))));
							sendjson.put("country",(mcrypt.bytesToHex(mcrypt.encrypt(countryText.getSelectedItem().toString()))));
							sendjson.put("city",(mcrypt.bytesToHex(mcrypt.encrypt(cityText.getSelectedItem().toString()))));
							sendjson.put("suburb",(mcrypt.bytesToHex(mcrypt.encrypt(suburbText.getText().toString()))));
							sendjson.put("street",(mcrypt.bytesToHex(mcrypt.encrypt(streetText.getText().toString()))));

						} catch (Exception e) {
							e.printStackTrace();
						}

						JSONObject jsoNfromURL = getJSONfromURL(getString(R.string.tana_moneygettransferpreview),sendjson);
						try {
							JSONArray senderids = jsoNfromURL.getJSONArray("message");
							for (int i = 0; i < senderids.length(); i++) {
								HashMap<String, String> senderidmap = new HashMap<String, String>();
								JSONObject e = senderids.getJSONObject(i);
								senderidmap.put("id", String.valueOf(i));
								senderidmap.put("result", e.getString("result"));
								senderidmap.put("status", e.getString("status"));
								// Unlike the charge reply, every preview row must carry
								// "serviceid", or parsing stops at that row.
								senderidmap.put("serviceid",
										e.getString("serviceid"));
								pricelist.add(senderidmap);
							}
						} catch (JSONException e) {

						} catch (Exception w) {
						}
						senderidhandler.sendEmptyMessage(0);

					}
				};
				checksenderid.start();
			}
		} else {
			myDialog(3);
		}

	}

	/**
	 * Loads the delivery country names into the country spinner, putting the placeholder first,
	 * and closes the activity through dialog 1 when the list cannot be fetched.
	 */
	public void getcountry() {
		countryadapter.clear();

		final Handler senderidhandler = new Handler() {
			public void handleMessage(Message msg) {

				try {
					@SuppressWarnings("unused")
					int index = 0;
					// Status is checked on row 0 only; when it is "0", the result text of every
					// row is added as a country name.
					if (countrylist.isEmpty() == false) {
						dialog_title = getString(R.string.info_title);
						HashMap<String, String> Whatresult = countrylist.get(0);
						if (Whatresult.get("status").toString().equals("0")) {
							// The placeholder keeps position 0, which is why the item listener
							// ignores it and manageincomingintent adds one to the list index.
							countryadapter
									.add(getString(R.string.SelectCountry));
							for (int i = 0; i < countrylist.size(); i++) {
								final String single_senderid = countrylist
										.get(i).get("result").toString();
								countryadapter.add(single_senderid);
							}
							countryText.setAdapter(countryadapter);
						} else {
							dialog_message = "Unable to Connect to Tana Server";
							try {
								myDialog(1);
							} catch (Exception e) {

							}
						}

					} else {
						dialog_message = "Unable to Connect to Tana Server";
						try {
							myDialog(1);
						} catch (Exception e) {

						}

					}
				} catch (Exception r) {
				}

			}
		};
		Thread checksenderid = new Thread() {
			public void run() {
				countrylist.clear();
				sendjson = new JSONObject();

				try {
					sendjson.put("user",(mcrypt.bytesToHex(mcrypt.encrypt(usern))));
					sendjson.put("type",(mcrypt.bytesToHex(mcrypt.encrypt("cashdelivery"))));

				} catch (Exception e1) {

				}
				// Only the user and service type are sent; the server returns the countries
				// available for cash delivery.
				JSONObject jsoNfromURL = getJSONfromURL(getString(R.string.tana_moneygetdeliverycountry),sendjson);
				try {
					JSONArray senderids = jsoNfromURL.getJSONArray("message");
					for (int i = 0; i < senderids.length(); i++) {
						HashMap<String, String> senderidmap = new HashMap<String, String>();
						JSONObject e = senderids.getJSONObject(i);
						senderidmap.put("id", String.valueOf(i));
						senderidmap.put("result", e.getString("result"));
						senderidmap.put("status", e.getString("status"));
						countrylist.add(senderidmap);
					}
				} catch (JSONException e) {

				} catch (Exception w) {
				}
				senderidhandler.sendEmptyMessage(0);

			}
		};
		checksenderid.start();
		// Attaches the cleared adapter right away, so the spinner is empty until the handler
		// refills it.
		countryText.setAdapter(countryadapter);

	}

	/**
	 * Loads the cities for the selected country into the city spinner, and on the first successful
	 * load also applies the saved record or intent number.
	 */
	public void getcity() {
		cityadapter.clear();
		final Handler senderidhandler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					@SuppressWarnings("unused")
					int index = 0;
					if (citylist.isEmpty() == false) {
						dialog_title = getString(R.string.info_title);
						HashMap<String, String> Whatresult = citylist.get(0);
						// As with countries, row 0's status decides whether every row's result
						// text is used; there is no placeholder here, so spinner positions match
						// list indexes.
						if (Whatresult.get("status").toString().equals("0")) {
							for (int i = 0; i < citylist.size(); i++) {
								final String single_senderid = citylist.get(i)
										.get("result").toString();
								cityadapter.add(single_senderid);
							}
							cityText.setAdapter(cityadapter);
							// True only on a city load after manageincomingintent has run, usually
							// the one caused by its own country selection; the saved city is then
							// selected once.
							if (intentprocessed && !intentprocessedcity) {
								processcityintent();
								intentprocessedcity = true;
							}
							// Does work only the first time, because it sets intentprocessed.
							manageincomingintent();

						} else {
							dialog_message = "Unable to Connect to Tana Server";
							try {
								myDialog(1);
							} catch (Exception e) {

							}
						}

					} else {
						dialog_message = "Unable to Connect to Tana Server";
						try {
							myDialog(1);
						} catch (Exception e) {

						}

					}
				} catch (Exception r) {
				}

			}
		};
		Thread checksenderid = new Thread() {
			public void run() {
				citylist.clear();
				sendjson = new JSONObject();
				// Stays "" if no country is selected, and that empty value is still encrypted and
				// sent.
				String selectedcountry = "";
				try {
					selectedcountry = countryText.getSelectedItem().toString();
				} catch (Exception e) {
				}
				try {
					sendjson.put("user",mcrypt.bytesToHex( mcrypt.encrypt(usern)));
					sendjson.put("type",mcrypt.bytesToHex( mcrypt.encrypt("cashdelivery")));
					sendjson.put("country", mcrypt.bytesToHex( mcrypt.encrypt(selectedcountry)));
				} catch (Exception e1) {

				}
				JSONObject jsoNfromURL = getJSONfromURL(getString(R.string.tana_moneygetdeliverycity),sendjson);
				try {
					JSONArray senderids = jsoNfromURL.getJSONArray("message");
					for (int i = 0; i < senderids.length(); i++) {
						HashMap<String, String> senderidmap = new HashMap<String, String>();
						JSONObject e = senderids.getJSONObject(i);
						senderidmap.put("id", String.valueOf(i));
						senderidmap.put("result", e.getString("result"));
						senderidmap.put("status", e.getString("status"));
						citylist.add(senderidmap);
					}
				} catch (JSONException e) {

				} catch (Exception w) {
				}
				senderidhandler.sendEmptyMessage(0);

			}
		};
		checksenderid.start();
		cityText.setAdapter(cityadapter);

	}

	/**
	 * Prefills the form once, either from a saved cash delivery record found by the intent's id
	 * or, when there is no id, with the intent's recipient number.
	 */
	public void manageincomingintent() {
		if (intentprocessed == false) {
			// The id takes priority; the plain number is used only when no id was given.
			if (!TextUtils.isEmpty(intentmoneyid)) {
				((GeneralDialogFragmentActivity) getActivity()).mBackgroundChatSender.mChatSenderHandler.postAtFrontOfQueue(new Runnable() {
					@Override
					public void run() {
						String[] projection = new String[] { "amount", "username", "contactname", "country", "city", "suburb", "street"};
						// The lookup runs at the front of the background chat sender's queue so
						// the database query stays off the UI thread.
						Cursor vt = getActivity().getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, projection, "_id = ? and typeextra = ?", new String[] { 
								intentmoneyid,"cashdelivery"}, null);
						// No matching row leaves the form as it is; intentcountry and intentcity
						// then stay null and processcityintent selects nothing.
						if (vt.moveToFirst()) {
							String amount = vt
									.getString(vt.getColumnIndex("amount"));
							String num = vt.getString(vt
									.getColumnIndex("username"));
							String street = vt.getString(vt
									.getColumnIndex("street"));
							String name = vt.getString(vt
									.getColumnIndex("contactname"));
							String suburb = vt.getString(vt
									.getColumnIndex("suburb"));
							intentcity = vt.getString(vt
									.getColumnIndex("city"));
							intentcountry = vt.getString(vt
									.getColumnIndex("country"));
							// Views can only be changed on the UI thread, so the values read from
							// the cursor are applied there.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									amountText.setText(amount);
									streetText.setText(street);
									suburbText.setText(suburb);
									recipientnameText.setText(name);
									recipientphoneText.setText(num);

									try {
										if (!TextUtils.isEmpty(intentcountry)) {
											for (int g = 0; g < countrylist.size(); g++) {
												String country = countrylist.get(g).get("result").toString();
												// Matching ignores case; if no country matches, the
												// current selection is kept.
												if (country.equalsIgnoreCase(intentcountry)) {
													// the adapter's first entry is "Select Country"
													countryText.setSelection(g + 1);
													break;

												}
											}

										}
									} catch (Exception h) {
										h.printStackTrace();
									}
								}
							});

							try {
								vt.close();
							} catch (Exception w) {
							}

						} else {
							vt.close();
						}
						((GeneralDialogFragmentActivity) getActivity()).mChatSenderHandler.post(new Runnable() {
							@Override
							public void run() {

							}

						});

					}
				});
				
			} else if (TextUtils.isEmpty(intentmoneyid)
					&& !TextUtils.isEmpty(intentphonenumber)) {
				recipientphoneText.setText(intentphonenumber);
			}
			// Set at once, before the queued lookup finishes, so the next city load can call
			// processcityintent.
			intentprocessed = true;
		}
	}
	/**
	 * Selects the city named by the saved record; if intentcity is empty or matches no city in the
	 * list, the selection is left unchanged.
	 */
	public void processcityintent() {
		try {
			if (!TextUtils.isEmpty(intentcity)) {
				for (int g = 0; g < citylist.size(); g++) {
					String city = citylist.get(g).get("result").toString();
					if (city.equalsIgnoreCase(intentcity)) {
						// The city adapter has no placeholder, so list index g is also the spinner
						// position.
						cityText.setSelection(g);
						break;

					}
				}

			}
		} catch (Exception h) {
			h.printStackTrace();
		}

	}

	/**
	 * Posts the JSON as the single form field "message" and parses the response body as a JSON
	 * object. Returns null on a non-2xx reply, a network error or an unparseable body; every
	 * caller treats null as a connection failure.
	 */
	public JSONObject getJSONfromURL(String httplink,JSONObject json) {

		String result = "";
		JSONObject jArray = null;

		try {
			OkHttpClient client = new OkHttpClient();
			// Bounds only the connect phase at four seconds; read and write use the client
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

			// Non-2xx replies leave jArray null without logging anything.
			if (response.isSuccessful()) {
				result = response.body().string();
				jArray = new JSONObject(result);
			}

		} catch (Exception e) {
			// The exception is only logged; callers learn of it through the null result.
			Log.e("log_tag", "Error in http connection " + e.toString());
			return jArray;
		}
		
		return jArray;
	}
}
