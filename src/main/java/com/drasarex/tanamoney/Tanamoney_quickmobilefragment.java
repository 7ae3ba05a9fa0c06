/*
 * Sends money to a mobile wallet: it reads the recipient number, name and amount, checks them, and
 * asks a server for a charge quote, a transfer preview or the transfer itself. Each server action
 * runs on a worker Thread that rewrites the number with the stored default country code, builds a
 * JSON payload whose values go through mcrypt.encrypt and TanaMCrypt.bytesToHex, posts it with
 * getJSONfromURL, and fills a shared list that a Handler then reads to choose a dialog. The
 * preview comes first: on success it stores serviceid and opens the confirm dialog whose positive
 * button calls transfer(). A successful transfer is saved through the content provider before the
 * activity finishes, and the fields can be prefilled from an earlier saved record named by intent
 * extras.
 */
package com.drasarex.tanamoney;

import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class Tanamoney_quickmobilefragment extends Fragment {

	/**
	 * Recipient number from the "address" intent extra, spaces removed; null when the extra is
	 * absent, and then manageincomingintent skips the phone-number lookup.
	 */
	String intentphonenumber;
	/**
	 * Record id from the "id" intent extra; when present, manageincomingintent looks up that row
	 * and ignores intentphonenumber.
	 */
	String intentmoneyid;
	TanaMCrypt mcrypt;
	String usern;
	String passw;
	/**
	 * Country code that replaces a single leading 0 of a local number; an empty string blocks
	 * every server action and shows the set-country dialog instead.
	 */
	String storedDefaultCountryCodePreference;
	EditText toText;
	EditText amountText;
	EditText recipientnameText;
	/**
	 * Makes onCreateView read the intent extras only once for this fragment instance, so a
	 * recreated view does not read them again.
	 */
	private boolean intentsadded = false;
	String dialog_title;
	private ProgressDialog mProgressDialog;
	String dialog_message;
	private Dialog dialog = null;
	/**
	 * Payload rebuilt from scratch by whichever worker thread runs next, so two requests share
	 * this one field.
	 */
	JSONObject sendjson = new JSONObject();
	/**
	 * Rows parsed from the transfer reply; the handler in transfer() reads only the first row's
	 * "status" and "result".
	 */
	ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	/**
	 * Reply rows shared by getcharge and gettransferpreview; each clears it before its request, so
	 * the latest request's rows are the ones its handler reads.
	 */
	ArrayList<HashMap<String, String>> pricelist = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> amountslist = new ArrayList<HashMap<String, String>>();
	String confirmtransferdialog_message;
	/**
	 * Set by a successful preview and sent by transfer(); gettransferpreview resets it to an empty
	 * string before each new preview.
	 */
	String serviceid;

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	/**
	 * Checks the number and amount fields, gathers every failure into one message and shows it as
	 * a long toast; returns true only when no message was gathered. With both fields empty the
	 * toast holds both the number and the amount lines.
	 */
	public boolean checkentryfieldssend() {
		String to = toText.getText().toString();
		String amount = amountText.getText().toString();

		String Errorcount = "";

		if (TextUtils.isEmpty(to)) {
			Errorcount = Errorcount
					+

					"Recipient Mobile Number cannot be empty \n";
		} else { // verify phone number TO

			// Spaces are removed only in this local copy for the check, so "071 234" passes; the
			// field text itself is left as typed.
			to = to.replace(" ", "");
			if (to.contains("+")) {
				to = to.replace("\\+", "");
			}

			// The pattern admits digits, commas and plus signs only, so any letter or dash adds
			// the digits-only error.
			if (to.matches("^[0-9,\\+]+$")) {

			} else {
				Errorcount = Errorcount + "Recipient Mobile Number should be digits only \n";
			}

		}

		if (TextUtils.isEmpty(amount)) {
			Errorcount = Errorcount
					+

					"Transfer amount cannot be empty \n";
		}

		// Errors are shown as a toast, not through myDialog, and dialog_message is overwritten
		// with the same text.
		if (!TextUtils.isEmpty(Errorcount)) {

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
	 * Shows one of several MaterialDialogs chosen by id; ids 0 and 1 use dialog_title and
	 * dialog_message, so callers must set those first. Any id without a case shows nothing.
	 */
	protected void myDialog(int id) {
		switch (id) {
		// Plain info dialog whose OK button only closes it.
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
		// Same info dialog, but OK also finishes the host activity.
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

		// Confirm step reached only from a successful preview; its positive button starts the real
		// transfer with the serviceid the preview stored.
		case 2:
			new MaterialDialog.Builder(getActivity())
					.contentColorRes(R.color.primarytext)
					.content(confirmtransferdialog_message)
					.positiveText(R.string.tanamoney_transfer)
					.negativeText("Cancel")
					.titleColorRes(R.color.primarycolor)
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

		// Shown when no default country is stored; it opens the settings screen, and onResume
		// reloads the preference when the user comes back.
		case 3:

			new MaterialDialog.Builder(getActivity())
					.contentColorRes(R.color.primarytext)
					.content(
							"Please select your default country. In future you can change this setting in the options menu -> settings section")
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

		// Opens the sender-ID registration page inside GeneralFragmentActivity as an "httpview"
		// fragment, passing the stored credentials as URL-encoded post data.
		case 6:

			new MaterialDialog.Builder(getActivity())
					.contentColorRes(R.color.primarytext)
					.content(
							"Check your data connection or To use your Tana Account Credits please REGISTER your SENDER ID.\n To use Local Carrier please select 'Local Carrier' under SMS Route.\n\n You can register as many Sender IDs as you wish.")

					.positiveText("Register").negativeText("Cancel")
					.titleColorRes(R.color.primarycolor).title("Register Sender Id")
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(MaterialDialog dialog) {
							Intent showContent = new Intent(getActivity(),
									GeneralFragmentActivity.class);
							showContent.putExtra("fragtype", "httpview");

							// Uri.encode escapes characters such as & or = in the username or
							// password so they cannot break the user=...&pass=... form string.
							String extravar = "user=" + Uri.encode(usern) + "&pass=" + Uri.encode(passw);
							showContent.setData(Uri.parse(getResources()
									.getString(R.string.tana_accountsenderid)));
							showContent.putExtra("postdata", extravar);
							startActivity(showContent);

						}

						@Override
						public void onNegative(MaterialDialog dialog) {

						}
					}).show();

			break;

		default:

			break;
		}

	}

	/**
	 * Reloads DefaultCountry on every resume, so a value chosen on the settings screen opened by
	 * dialog 3 is used as soon as this screen is back in front.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// get default country preference
		SharedPreferences storedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		storedDefaultCountryCodePreference = storedPreferences.getString(
				"DefaultCountry", "");

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

	}

	/**
	 * Inflates the form, loads the stored username and password, reads the intent extras once,
	 * starts the prefill lookup and wires the charge and send buttons; returns null with no
	 * container, so nothing is set up then.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setHasOptionsMenu(true);
		LinearLayout theLayout = null;
		if (container == null) {
			return null;
		}

		theLayout = (LinearLayout) inflater.inflate(
				R.layout.tana_moneyquickmobilenew, container, false);

		TextView titletextview = (TextView) theLayout.findViewById(R.id.dialog_title);
		titletextview.setText("Transfer to Mobile Wallet");

		SharedPreferences mysharedpreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		usern = mysharedpreferences.getString("username", "");
		passw = mysharedpreferences.getString("password", "");
		// One cipher object is reused by every worker thread that builds a payload.
		mcrypt = new TanaMCrypt();

		recipientnameText = (EditText) theLayout
				.findViewById(R.id.recipientname);
		toText = (EditText) theLayout.findViewById(R.id.MultiAutoCompleteTextView1);

		// if has intent populate the fields with number and amount to
		// send to

		amountText = (EditText) theLayout.findViewById(R.id.amount);

		// Bundle.getString returns null for a missing key, so replace then throws and the empty
		// catch leaves that field null.
		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null) {
			if (intentsadded == false) {
				try {
					intentphonenumber = extras.getString("address");
					intentphonenumber = intentphonenumber.replace(" ", ""); // no
																			// space
				} catch (Exception e) {
				}

				try {
					intentmoneyid = extras.getString("id");
					intentmoneyid = intentmoneyid.replace(" ", ""); // no space
				} catch (Exception e) {
				}
				intentsadded = true;
			}

		}

		// Runs after both extras are read, because it picks its query by whether intentmoneyid or
		// intentphonenumber is set.
		manageincomingintent();

		// get default country preference
		SharedPreferences storedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		storedDefaultCountryCodePreference = storedPreferences.getString(
				"DefaultCountry", "");

		ImageView chargeButton = (ImageView) theLayout.findViewById(R.id.charge);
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

		return theLayout;
	}

	/**
	 * Sends the confirmed transfer, including the serviceid from the preview, and on a status of
	 * "0" saves an outgoing record and closes the activity; any other reply is shown in dialog 0.
	 */
	public void transfer() {

		// With no default country the transfer is not sent at all and dialog 3 asks the user to
		// pick one.
		if (!storedDefaultCountryCodePreference.equalsIgnoreCase("")) {

			boolean checkentrysend = checkentryfieldssend();
			if (checkentrysend) {
				final String amount = amountText.getText().toString();
				final String mobilewallet = toText.getText().toString();
				final String recipname = recipientnameText.getText()
						.toString();

				final MaterialDialog pd = new MaterialDialog.Builder(getActivity())
						.contentColorRes(R.color.primarytext)
						.content("communicating with server...")
						.progress(true, 0).autoDismiss(false).show();
				// Created on the calling (UI) thread, so handleMessage runs there after the worker
				// has filled mylist, and can touch views and dialogs.
				final Handler myhandler = new Handler() {
					public void handleMessage(Message msg) {
						pd.cancel();
						// The fragment may be detached while the request ran; without this check
						// getString and the dialogs below would have no activity.
						if (getActivity() == null) return;
						if (!mylist.isEmpty()) {
							dialog_title = getString(R.string.info_title);
							HashMap<String, String> Whatresult = mylist.get(0);
							final String status = Whatresult.get("status")
									.toString();
							final String result = Whatresult.get("result")
									.toString();

							// Status "0" is treated as success, and "result" is then kept as the
							// record's packetid.
							if (status.equalsIgnoreCase("0")) {

								// save amount sent to db
								((GeneralDialogFragmentActivity) getActivity()).mBackgroundChatSender.mChatSenderHandler
										.postAtFrontOfQueue(new Runnable() {

											@Override
											public void run() {
												// go to Main handler
												((GeneralDialogFragmentActivity) getActivity()).mChatSenderHandler
														.post(new Runnable() {
															public void run() {
																try {
																	// The row goes through the background sender handler
																	// and then the activity's main handler, and is
																	// inserted from the second one.
																	ContentValues values = new ContentValues();
																	// Define a
																	// new Date
																	// object
																	// for the
																	// message
																	// date
																	SimpleDateFormat sdformatter = new SimpleDateFormat(
																			"yy/MM/dd HH:mm");

																	values.put(
																			"amount",
																			amount);
																	values.put(
																			"deliverystatus",
																			"pending");
																	values.put(
																			"read",
																			"read");
																	// readdate and datemilli hold epoch milliseconds as
																	// text, while date holds the yy/MM/dd HH:mm form,
																	// e.g. 24/03/05 14:07.
																	values.put(
																			"readdate",
																			String.valueOf((new Date())
																					.getTime()));
																	values.put(
																			"direction",
																			"outgoing");

																	values.put(
																			"typeextra",
																			"mobilewallet");

																	values.put(
																			"packetid",
																			result);

																	// The number is stored as typed in the field, not in
																	// the country-code form that was sent, and it is
																	// this stored value that the phone-number lookup
																	// matches on.
																	values.put(
																			"username",
																			mobilewallet);

																	values.put(
																			"contactname",
																			recipname);

																	values.put(
																			"type",
																			"money");

																	values.put(
																			"date",
																			sdformatter.format(new Date()));
																	values.put(
																			"datemilli",
																			String.valueOf((new Date())
																					.getTime()));

																	// Activity.finish runs only after the insert, so if
																	// the insert throws, the empty catch leaves the
																	// screen open with no message.
																	getActivity()
																			.getContentResolver()
																			.insert(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
																					values);

																	Log.d("money transfer transaction saved",
																			amount);
																	getActivity()
																			.finish();

																} catch (Exception e) {

																}
															}
														});
											}
										});


							} else {

								// A non-zero status shows the server's "result" text as the error
								// message.
								dialog_message = Whatresult.get("result")
										.toString();
								try {
									myDialog(0);
								} catch (Exception e) {
								}
							}

						} else {
							// An empty list covers every failure in the worker: no reply, a
							// non-2xx reply, a reply without "message", or a parse error.
							dialog_message = "Unable to Connect to Tana Server";
							try {
								myDialog(0);
							} catch (Exception e) {
							}

						}
					}
				};

				// Worker that normalises the number, builds the encrypted payload, posts it and
				// fills mylist, then signals myhandler whatever the outcome.
				Thread mycheckUpdate = new Thread() {
					public void run() {

						String to = toText.getText().toString();
						to = to.replace(" ", "");
						String whatcode = storedDefaultCountryCodePreference;

						// Number rewrite: with DefaultCountry "44", "0712345" becomes "44712345";
						// "0044712345" loses the first "00" and also becomes "44712345"; numbers
						// without a leading 0 are sent unchanged.
						if (to.startsWith("0")) {

							if (to.startsWith("00")) {
								// starting with country code
								to = to.replaceFirst("00", "");
							} else { // starting with local number
								to = to.replaceFirst("0", whatcode);
							}

						}

						// start mobile transfer code

						mylist.clear();
						// A fresh object per request, so keys from an earlier request are not
						// carried over.
						sendjson = new JSONObject();

						try {

							sendjson.put("user", TanaMCrypt
									.bytesToHex(mcrypt.encrypt(usern)));

							sendjson.put("type", TanaMCrypt
									.bytesToHex(mcrypt.encrypt("mobilewallet")));

							sendjson.put(
									"amount",
									TanaMCrypt.bytesToHex(mcrypt
											.encrypt(amountText.getText()
													.toString())));

							sendjson.put("mobile", TanaMCrypt.bytesToHex(mcrypt
									.encrypt(to)));

							sendjson.put(
									"recipientname",
									TanaMCrypt.bytesToHex(mcrypt
											.encrypt(recipname)));

							// Only the transfer payload carries serviceid; the charge and preview
							// payloads leave it out.
							sendjson.put("serviceid",
									TanaMCrypt.bytesToHex(mcrypt
											.encrypt(serviceid)));

						} catch (Exception e) {
						}

						// Returns null on any failure; calling getJSONArray on null then throws,
						// which the catch below swallows, leaving mylist empty.
						JSONObject jsoNfromURL = getJSONfromURL(
								getString(R.string.tana_moneytransfer),
								sendjson);

						try {
							JSONArray price = jsoNfromURL
									.getJSONArray("message");

							for (int i = 0; i < price.length(); i++) {

								HashMap<String, String> map = new HashMap<String, String>();

								JSONObject e = price.getJSONObject(i);

								map.put("id", String.valueOf(i));

								map.put("result", e.getString("result"));

								map.put("status", e.getString("status"));


								mylist.add(map);

							}
						} catch (JSONException e1) {

						} catch (Exception e) {
						}

						// Sent on every path so the progress dialog is always dismissed and the
						// handler can report success or failure.
						myhandler.sendEmptyMessage(0);

					}
				};
				mycheckUpdate.start();

			}
		} else {
			myDialog(3);
		}

	}

	/**
	 * Asks the server for the charge on the entered transfer and shows the reply's first "result"
	 * in dialog 0, whatever its status.
	 */
	public void getcharge() {
		if (!storedDefaultCountryCodePreference.equalsIgnoreCase("")) {

			boolean checkentrysend = checkentryfieldssend();
			if (checkentrysend) {

				final MaterialDialog pd = new MaterialDialog.Builder(getActivity())
						.contentColorRes(R.color.primarytext)
						.content("communicating with server...")
						.progress(true, 0).autoDismiss(false).show();


				// Runs on the UI thread once the worker has filled pricelist; the whole body is
				// wrapped so a missing key or detached fragment fails silently after the progress
				// dialog is closed.
				final Handler senderidhandler = new Handler() {
					public void handleMessage(Message msg) {
						pd.cancel();

						try {
							if (!pricelist.isEmpty()) {
								dialog_title = getString(R.string.info_title);
								HashMap<String, String> Whatresult = pricelist
										.get(0);

								dialog_message = Whatresult.get("result")
										.toString();
								myDialog(0);

							} else {
								dialog_message = "Unable to Connect to Tana Server";
								myDialog(0);

							}
						} catch (Exception e) {

						}
					}
				};

				// Same rewrite and payload steps as transfer(), without serviceid, posted to the
				// charge address.
				Thread checksenderid = new Thread() {
					public void run() {

						String to = toText.getText().toString();
						to = to.replace(" ", "");
						String whatcode = storedDefaultCountryCodePreference;

						if (to.startsWith("0")) {

							if (to.startsWith("00")) {
								// starting with country code
								to = to.replaceFirst("00", "");
							} else { // starting with local number
								to = to.replaceFirst("0", whatcode);
							}

						}

						// start mobile transfer charge code

						pricelist.clear();
						sendjson = new JSONObject();

						try {

							sendjson.put("user", TanaMCrypt
									.bytesToHex(mcrypt.encrypt(usern)));

							sendjson.put("type", TanaMCrypt
									.bytesToHex(mcrypt.encrypt("mobilewallet")));

							sendjson.put(
									"amount",
									TanaMCrypt.bytesToHex(mcrypt
											.encrypt(amountText.getText()
													.toString())));

							sendjson.put("mobile", TanaMCrypt.bytesToHex(mcrypt
									.encrypt(to)));

							sendjson.put(
									"recipientname",
									TanaMCrypt.bytesToHex(mcrypt
											.encrypt(recipientnameText.getText()
													.toString())));

						} catch (Exception e) {
						}

						// A null reply leaves pricelist empty, which the handler reports as a
						// connection failure.
						JSONObject jsoNfromURL = getJSONfromURL(
								getString(R.string.tana_moneygetcharge),
								sendjson);

						try {
							JSONArray senderids = jsoNfromURL
									.getJSONArray("message");

							for (int i = 0; i < senderids.length(); i++) {

								HashMap<String, String> senderidmap = new HashMap<String, String>();

								JSONObject e = senderids.getJSONObject(i);

								senderidmap.put("id", String.valueOf(i));

								senderidmap.put("result", e.getString("result"));

								senderidmap
										.put("status", e.getString("status"));

								// adding HashList to ArrayList
								pricelist.add(senderidmap);

							}
						} catch (JSONException e1) {

						} catch (Exception e) {
						}

						// Always signalled, so the progress dialog closes even when the request
						// failed.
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
	 * First step of a transfer: asks the server for a preview and, when its status is "0", keeps
	 * the returned serviceid and shows the preview text in the confirm dialog; otherwise shows the
	 * reply or a connection error in dialog 0.
	 */
	public void gettransferpreview() {
		// Cleared first so a serviceid from an earlier preview is never reused after this one
		// fails.
		serviceid = "";

		if (!storedDefaultCountryCodePreference.equalsIgnoreCase("")) {

			boolean checkentrysend = checkentryfieldssend();
			if (checkentrysend) {

				final MaterialDialog pd = new MaterialDialog.Builder(getActivity())
						.contentColorRes(R.color.primarytext)
						.content("communicating with server...")
						.progress(true, 0).autoDismiss(false).show();

				final Handler senderidhandler = new Handler() {
					public void handleMessage(Message msg) {
						pd.cancel();

						try {
							if (!pricelist.isEmpty()) {
								dialog_title = getString(R.string.info_title);
								HashMap<String, String> Whatresult = pricelist
										.get(0);

								// Only status "0" leads to the confirm dialog; any other value
								// shows "result" as an error and no transfer can be started from
								// it.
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
						} catch (Exception e) {
						}
					}
				};

				Thread checksenderid = new Thread() {
					public void run() {

						String to = toText.getText().toString();
						to = to.replace(" ", "");
						String whatcode = storedDefaultCountryCodePreference;

						if (to.startsWith("0")) {

							if (to.startsWith("00")) {
								// starting with country code
								to = to.replaceFirst("00", "");
							} else { // starting with local number
								to = to.replaceFirst("0", whatcode);
							}

						}

						// start mobile transfer preview code

						pricelist.clear();
						sendjson = new JSONObject();

						try {

							sendjson.put("user", TanaMCrypt
									.bytesToHex(mcrypt.encrypt(usern)));

							sendjson.put("type", TanaMCrypt
									.bytesToHex(mcrypt.encrypt("mobilewallet")));

							sendjson.put(
									"amount",
									TanaMCrypt.bytesToHex(mcrypt
											.encrypt(amountText.getText()
													.toString())));

							sendjson.put("mobile", TanaMCrypt.bytesToHex(mcrypt
									.encrypt(to)));

							sendjson.put(
									"recipientname",
									TanaMCrypt.bytesToHex(mcrypt
											.encrypt(recipientnameText.getText()
													.toString())));

						} catch (Exception e) {
						}

						JSONObject jsoNfromURL = getJSONfromURL(
								getString(R.string.tana_moneygettransferpreview),
								sendjson);

						try {
							JSONArray senderids = jsoNfromURL
									.getJSONArray("message");

							for (int i = 0; i < senderids.length(); i++) {

								HashMap<String, String> senderidmap = new HashMap<String, String>();

								JSONObject e = senderids.getJSONObject(i);

								senderidmap.put("id", String.valueOf(i));

								senderidmap.put("result", e.getString("result"));

								senderidmap
										.put("status", e.getString("status"));

								// Unlike the charge reply, every preview row must carry
								// "serviceid"; if one lacks it getString throws, the loop stops,
								// and only earlier rows stay in pricelist.
								senderidmap.put("serviceid",
										e.getString("serviceid"));

								// adding HashList to ArrayList
								pricelist.add(senderidmap);

							}
						} catch (JSONException e1) {

						} catch (Exception e) {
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
	 * Prefills the form from a saved mobile-wallet record, found by record id when an id extra was
	 * given, or else by the newest row for the given number; does nothing when neither extra is
	 * set. Queries run on the background sender handler and the view updates go back through
	 * runOnUiThread.
	 */
	public void manageincomingintent() {
		// check intent for incoming id or phone number

		if (!TextUtils.isEmpty(intentmoneyid)) { // from an id so get mobile
													// and amount from aggregator

			((GeneralDialogFragmentActivity) getActivity()).mBackgroundChatSender.mChatSenderHandler
					.postAtFrontOfQueue(new Runnable() {

						@Override
						public void run() {

							String[] projection = { "amount", "username", "contactname" };

							// Matches both the _id and typeextra "mobilewallet", so an id pointing
							// at any other kind of record fills nothing.
							Cursor vt = getActivity()
									.getContentResolver()
									.query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
											projection,
											"_id = ? and typeextra = ?",
											new String[] { intentmoneyid,
													"mobilewallet" }, null);

							// With no matching row the fields stay as they are and the screen
							// stays open.
							if (vt.moveToFirst()) {
								String num = vt.getString(vt
										.getColumnIndex("username"));
								String name = vt.getString(vt
										.getColumnIndex("contactname"));
								String amount = vt.getString(vt
										.getColumnIndex("amount"));

								// View setters must run on the UI thread, so the values read here
								// are handed over through runOnUiThread.
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										recipientnameText.setText(name);
										amountText.setText(amount);
										toText.setText(num);
									}
								});

								try {
									vt.close();
								} catch (Exception e) {
								}
							}

							// go to Main handler
							((GeneralDialogFragmentActivity) getActivity()).mChatSenderHandler
									.post(new Runnable() {
										public void run() {

										}
									});
						}
					});

		} else if (TextUtils.isEmpty(intentmoneyid)
				&& !TextUtils.isEmpty(intentphonenumber)) { // from a phone number so get the
															// latest transfer to it from aggregator

			((GeneralDialogFragmentActivity) getActivity()).mBackgroundChatSender.mChatSenderHandler
					.postAtFrontOfQueue(new Runnable() {

						@Override
						public void run() {

							String[] projection = { "amount", "username", "contactname" };

							// Sorting by "_id desc" makes moveToFirst pick the most recently
							// inserted transfer to this number.
							Cursor vt = getActivity()
									.getContentResolver()
									.query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
											projection,
											"username = ? and typeextra = ?",
											new String[] { intentphonenumber,
													"mobilewallet" },
											"_id desc");

							if (vt.moveToFirst()) {
								String num = vt.getString(vt
										.getColumnIndex("username"));
								String name = vt.getString(vt
										.getColumnIndex("contactname"));
								String amount = vt.getString(vt
										.getColumnIndex("amount"));

								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										recipientnameText.setText(name);
										amountText.setText(amount);
										toText.setText(num);
									}
								});

								try {
									vt.close();
								} catch (Exception e) {
								}

							} else {
								// Unlike the id path, a number with no earlier wallet transfer
								// closes the activity.
								getActivity().finish();
							}

							// go to Main handler
							((GeneralDialogFragmentActivity) getActivity()).mChatSenderHandler
									.post(new Runnable() {
										public void run() {

										}
									});
						}
					});

		}

	}

	/**
	 * Posts the payload as a form with one field, "message", holding the JSON text, and returns
	 * the reply body parsed as a JSONObject; returns null when the call throws, times out, the
	 * status is not 2xx or the body is not valid JSON. It blocks, so callers run it off the UI
	 * thread.
	 */
	public JSONObject getJSONfromURL(String httplink, JSONObject json) {

		JSONObject jArray = null;

		// http post
		try {
			OkHttpClient client = new OkHttpClient();
			// Only the connect timeout is set to 4 seconds; read and write timeouts keep the
			// client's own values.
			client.setConnectTimeout(4L, TimeUnit.SECONDS);

			RequestBody body = new FormEncodingBuilder()
					.add("message", json.toString()).build();

			Request request = new Request.Builder().url(httplink)
					.header("Content-type",
							"application/json; charset=iso-8859-1")
					.post(body).build();

			// execute http post
			Response response = client.newCall(request).execute();
			// A non-2xx reply is not read and leaves the result null, the same as a network error.
			if (response.isSuccessful()) {
				String result = response.body().string();

				// parse the string to a JSON object
				jArray = new JSONObject(result);
			}

		} catch (Exception e) {
			Log.e("log_tag", "Error in http connection " + e.toString());
		}

		// Callers must handle null; here each one does so by catching the exception from its first
		// use.
		return jArray;
	}
}
