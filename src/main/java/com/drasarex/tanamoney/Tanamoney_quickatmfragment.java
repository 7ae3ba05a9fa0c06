/*
 * Drives an ATM withdrawal form: the user enters the recipient's phone, name, city, country and
 * amount, and each server flow first validates them with checkentryfieldssend and then shows a
 * progress dialog. A worker thread then builds a JSON body of hex-encoded TanaMCrypt ciphertexts,
 * posts it through getJSONfromURL, and fills mylist or pricelist from the reply's message array
 * before waking a Handler that reads only the first entry. The charge button shows the server's
 * charge text, while the send button asks for a preview whose serviceid is kept and whose text
 * appears in a confirm dialog. Confirming calls transfer, which sends that serviceid and, on
 * status 0, saves the transaction through AggregatorContentProvider and finishes the activity. All
 * three flows need a stored default country, which is used to rewrite leading-zero numbers, and an
 * id or address extra makes manageincomingintent prefill the form from a saved record.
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

public class Tanamoney_quickatmfragment extends Fragment {
	/**
	 * Form inputs bound in onCreateView; the worker threads read the amount, and in the charge and
	 * preview flows every field, straight from these views.
	 */
	EditText recipientphoneText;
	EditText amountText;
	EditText recipientnameText;
	EditText cityText;
	EditText countryText;
	/**
	 * Created in onCreateView; every outgoing field passes through encrypt and
	 * TanaMCrypt.bytesToHex before it is put into sendjson.
	 */
	TanaMCrypt mcrypt;
	/**
	 * Title and text read by myDialog cases 0 and 1, so callers set them just before calling
	 * myDialog.
	 */
	String dialog_title;
	String dialog_message;

	/**
	 * Set once the launching intent's extras have been read, so a later onCreateView on the same
	 * instance does not read them again.
	 */
	private boolean intentsadded = false;
	/**
	 * Extras with spaces removed; they stay null when the extra is absent, because the failing
	 * replace is caught. manageincomingintent picks its query by which of the two is set.
	 */
	String intentphonenumber;
	String intentmoneyid;
	Boolean intentprocessed;
	String intentcity;
	String intentcountry;


	/**
	 * Replaced by a fresh object in each worker thread before its fields are put.
	 */
	JSONObject sendjson = new JSONObject();
	/**
	 * Parsed reply of the transfer request, where each map holds id (the array index), result and
	 * status. It is cleared before each request, so an empty list means no usable reply.
	 */
	ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	/**
	 * Shared by getcharge and gettransferpreview for their parsed replies; preview entries also
	 * carry serviceid.
	 */
	ArrayList<HashMap<String, String>> pricelist = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> amountslist = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> countrylist = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> citylist = new ArrayList<HashMap<String, String>>();
	/**
	 * Credentials loaded from default shared preferences in onCreateView; usern is sent encrypted
	 * with every request, and both are posted to the sender-id page by dialog 6.
	 */
	String passw;
	String usern;
	Boolean intentprocessedcity;
	/**
	 * Country code taken from the DefaultCountry preference; when it is empty, all three server
	 * flows show dialog 3 instead of sending anything.
	 */
	String storedDefaultCountryCodePreference;

	/**
	 * Set from the last successful preview and reset to empty when a preview starts; transfer
	 * sends it, so a transfer is meant to follow a preview.
	 */
	String serviceid;
	/**
	 * Result text of the preview reply, shown as the body of the confirm dialog (case 2).
	 */
	String confirmtransferdialog_message;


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

	// ---------------------------Check all entry fields for errors
	public boolean checkentryfieldssend() {

		// Reads the five inputs, appends one line per problem to Errorcount and shows all of them
		// together in one long toast. It returns false if any line was added and true otherwise;
		// the cleaned phone string is used only for the check and is not written back.
		String recipname = recipientnameText.getText().toString();
		String recipphone = recipientphoneText.getText().toString();
		String country = countryText.getText().toString();
		String city = cityText.getText().toString();

		String amount = amountText.getText().toString();

		boolean valid = true;
		String Errorcount = "";

		if (TextUtils.isEmpty(recipphone)) {
			Errorcount = Errorcount
					+ "Recipient Mobile Number cannot be empty \n";
		} else {
			// Spaces are removed before matching, so a number typed as 071 234 passes the digit
			// check.
			recipphone = recipphone.replace(" ", "");

			if(recipphone.contains("+"))
			{
			recipphone=recipphone.replace("\\+", "");
			}

			// The pattern accepts only digits, commas and plus signs, so 07123a fails and adds the
			// digits-only message.
			if (!recipphone.matches("^[0-9,\\+]+$")) {

				Errorcount = Errorcount
						+ "Recipient Mobile Number should be digits only \n";
			}

		}
		
		if (TextUtils.isEmpty(city)) {
			
			Errorcount = Errorcount
					+ "Recipient City cannot be empty \n";
		}

		if (TextUtils.isEmpty(country)) {
			Errorcount = Errorcount
					+ "Recipient Country cannot be empty \n";
		}
		else
		{
			// The placeholder text from R.string.SelectCountry counts as no country and gives the
			// same message as a blank field.
			if(country.equalsIgnoreCase(getString(R.string.SelectCountry)))
			{
			Errorcount = Errorcount
					+ "Recipient Country cannot be empty \n";
			}
		}
		
		if (TextUtils.isEmpty(recipname)) {
			Errorcount = Errorcount
					+ "Recipient Name cannot be empty \n";
		}
		

		if (TextUtils.isEmpty(amount)) {
			Errorcount = Errorcount
					+ "Transfer amount cannot be empty \n";
		}
		
		
		
		
		if (!TextUtils.isEmpty(Errorcount)) {
			
			// getActivity must be non-null here, so validation only works while the fragment is
			// attached.
			Context context = getActivity().getApplicationContext();
			dialog_message = Errorcount;
			CharSequence text = dialog_message;
			int duration = Toast.LENGTH_LONG;

			Toast toast = Toast.makeText(context, text, duration);
			toast.show();

			valid = false;
		}
		return valid;

	}

	/**
	 * Shows a MaterialDialog chosen by id: 0 shows dialog_title and dialog_message, 1 does the
	 * same and finishes the activity on Ok, 2 confirms a transfer, 3 asks for a default country
	 * and 6 offers sender-id registration. Any other id shows nothing.
	 */
	protected void myDialog(int id) {
		switch (id) {
	

		case 0:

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
		

		

		case 1:

			new MaterialDialog.Builder(getActivity())
					.contentColorRes(R.color.primarytext)
					.content(dialog_message)
					.positiveText("Ok")
					.titleColorRes(R.color.primarycolor)
					.title(dialog_title)
					.callback(new MaterialDialog.ButtonCallback() {

						@Override
						public void onPositive(MaterialDialog dialog) {
							getActivity().finish();

						}

						@Override
						public void onNegative(MaterialDialog dialog) {

						}
					})

					.show();

			break;
			
			
			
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
							
							// Confirming sends the transfer with the serviceid kept from the
							// preview.
							transfer();

						}

						@Override
						public void onNegative(MaterialDialog dialog) {
							

						}
					})

					.show();

			break;

		case 3:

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
							// Opens settings so the user can choose the default country; onResume
							// reads the preference again when this fragment returns to the front.
							Intent showContent = new Intent(getActivity(), TanaGlobalSettings.class);
							startActivity(showContent);
							

						}

						@Override
						public void onNegative(MaterialDialog dialog) {
							

						}
					})

					.show();

			break;

		case 6:

			new MaterialDialog.Builder(getActivity())
					.contentColorRes(R.color.primarytext)
					.content("Check your data connection or To use your Tana Account Credits please REGISTER your SENDER ID.\n To use Local Carrier please select 'Local Carrier' under SMS Route.\n\n You can register as many Sender IDs as you wish.")
					.positiveText("Register")
					.negativeText("Cancel")
					.titleColorRes(R.color.primarycolor)
					.title("Register Sender Id")
					.callback(new MaterialDialog.ButtonCallback() {

						@Override
						public void onPositive(MaterialDialog dialog) {
							Intent showContent = new Intent(getActivity(), GeneralFragmentActivity.class);
							showContent.putExtra("fragtype", "httpview");
							// Credentials are URL-encoded and passed to the web view as post data,
							// together with the sender-id page address from resources.
							String extravar = "user=" + Uri.encode(usern) + "&pass=" + Uri.encode(passw);
							showContent.setData(Uri.parse(getResources().getString(R.string.tana_accountsenderid)));
							showContent.putExtra("postdata", extravar);
							startActivity(showContent);

						}

						@Override
						public void onNegative(MaterialDialog dialog) {
							

						}
					})

					.show();

			break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Reads DefaultCountry again on every resume, so a value chosen on the settings screen
		// from dialog 3 takes effect without rebuilding the view.
		storedDefaultCountryCodePreference = PreferenceManager
				.getDefaultSharedPreferences(getActivity()).getString(
						"DefaultCountry", "");

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

	}

	/**
	 * Returns null when there is no container; otherwise it inflates the layout, loads the
	 * credentials, binds the inputs, reads the extras once and wires both buttons.
	 * manageincomingintent is started last because it writes into the views bound above.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setHasOptionsMenu(true);

		/*
		 * At this point we check the container, If this is null; the fragment
		 * is not part of an activity layout...Just return null
		 */
		if (container == null) {
			return null;
		}

		/*
		 * Inflate The view for the fragment based on layout XML
		 */

		LinearLayout theLayout = (LinearLayout) inflater.inflate(
				R.layout.tana_moneyquickatmnew, container, false);

		TextView dialogtitle=(TextView)theLayout.findViewById(R.id.dialog_title);
		dialogtitle.setText("ATM Withdrawal");

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		usern = prefs.getString("username", "");
		passw = prefs.getString("password", "");

		mcrypt = new TanaMCrypt();

		recipientphoneText = (EditText) theLayout.findViewById(R.id.recipient);
		recipientnameText = (EditText) theLayout.findViewById(R.id.recipientname);
		cityText = (EditText) theLayout.findViewById(R.id.atmcity);
		countryText = (EditText) theLayout.findViewById(R.id.atmcountry);
		amountText=(EditText) theLayout.findViewById(R.id.amount);


		Bundle extras = getActivity().getIntent().getExtras();

		if (extras != null) {
			if (!intentsadded) {
				try {
					// A missing extra makes getString return null and replace throw; the empty
					// catch leaves the field null.
					intentphonenumber = extras.getString("address").replace(" ", "");
				} catch (Exception e) {

				}

				try {
					intentmoneyid = extras.getString("id").replace(" ", "");
				} catch (Exception e) {

				}

				intentsadded = true;
			}

		}


		// Read here as well, so the field is already set when a button is pressed before any later
		// resume.
		storedDefaultCountryCodePreference = prefs.getString("DefaultCountry", "");

		// ---------------OnClick Listeners for charge and send buttons

		ImageView chargeButton = (ImageView) theLayout
				.findViewById(R.id.charge);
		chargeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The charge button shows the server's charge text in dialog 0 and never starts a
				// transfer.
				getcharge();

			}
		});

		ImageView sendButton = (ImageView) theLayout
				.findViewById(R.id.button2);
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The send button starts with a preview; the actual transfer only runs from the
				// confirm dialog.
				gettransferpreview();
				
				

			}
		});

	
		manageincomingintent();
		return theLayout;

	}

	
	
	/**
	 * Without a default country this shows dialog 3, and invalid fields stop it after the
	 * validation toast. The form values are captured as finals on the UI thread, so the saved
	 * record uses what the form held when the transfer started.
	 */
	public void transfer() {
		if(!storedDefaultCountryCodePreference.equalsIgnoreCase(""))
		{
		if (checkentryfieldssend()) {
			
			final String amount = amountText.getText().toString();
			final String recipname = recipientnameText.getText().toString();
			final String recipphone = recipientphoneText.getText().toString();
			final String country = countryText.getText().toString();
			final String city = cityText.getText().toString();
		
			final MaterialDialog pd = new MaterialDialog.Builder(getActivity())
					.contentColorRes(R.color.primarytext)
					.content("communicating with server...").progress(true, 0)
					.autoDismiss(false).show();

			// Created on the calling UI thread, so handleMessage runs there and may show dialogs;
			// it returns early if the fragment was detached while the request ran.
			final Handler myhandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {

					pd.cancel();
					if (getActivity() == null) return;

					if (!mylist.isEmpty()) {

						dialog_title = getString(R.string.info_title);
						HashMap<String, String> Whatresult = mylist.get(0);

						String status = Whatresult.get("status").toString();
						final String result=Whatresult.get("result").toString();

						// Status 0 means the server accepted the transfer, and result becomes the
						// record's packetid. The insert is queued at the front of the background
						// chat sender's handler, which posts it to the activity's
						// mChatSenderHandler, and the activity finishes after the row is inserted.
						if (status.equalsIgnoreCase("0")) {

							((GeneralDialogFragmentActivity) getActivity()).mBackgroundChatSender.mChatSenderHandler
							.postAtFrontOfQueue(new Runnable() {

								@Override
								public void run() {

									((GeneralDialogFragmentActivity) getActivity()).mChatSenderHandler
											.post(new Runnable() {

										

										@Override
										public void run() {
											try {
												ContentValues values = new ContentValues();
												// date holds local time as yy/MM/dd HH:mm text,
												// while datemilli and readdate hold epoch
												// milliseconds.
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
												values.put(
														"readdate", String.valueOf(new Date().getTime()));
												values.put(
														"direction",
														"outgoing");
												values.put(
														"typeextra",
														"atm");
												values.put(
														"packetid",
														result);
												values.put(
														"username",
														recipphone);
												values.put(
														"contactname", recipname);
												values.put(
														"country",
														country);
												values.put(
														"city",
														city);
														
												values.put("type","money");


												
												values.put(
														"date",
														sdformatter
														.format(new Date()));
												values.put(
														"datemilli",
														String.valueOf(new Date()
														.getTime()));
												getActivity().getContentResolver()
												.insert(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
																values);

												Log.d("money transaction saved", amount);
												
												getActivity().finish();
												
												
											} catch (Exception e) {
											}

										}
									});

								}

							});
						} else {
							// Any status other than 0 shows the server's result text as an error.
							dialog_message = Whatresult.get("result")
									.toString();
							try {
								myDialog(0);
							} catch (Exception e) {
							}
						}

					} else {

						// An empty list covers a network failure, a non-success HTTP code,
						// unparsable JSON and a reply without a message array, because each of
						// them leaves mylist empty.
						dialog_message = "Unable to Connect to Tana Server";
						try {
							myDialog(0);
						} catch (Exception e) {
						}

					}

				}
			};

			Thread mycheckUpdate = new Thread() {
				public void run() {

					
					
					// Normalizes the number before encryption: a leading 00 is dropped and a
					// single leading 0 becomes the default country code. With code 44, both 0712
					// and 0044712 become 44712, and numbers without a leading zero pass unchanged.
					String to=recipphone.replace(" ", "");
					String whatcode=storedDefaultCountryCodePreference;
					if (to.startsWith("0")) {
								if (to.startsWith("00")) {
									to = to.replaceFirst("00", "");
								} else {
									to = to.replaceFirst("0", whatcode);
								}
							}
					mylist.clear();
					sendjson = new JSONObject();

					try {

						// If any encryption step throws, the remaining fields are skipped and the
						// partly filled object is still sent.
						sendjson.put("user",
								TanaMCrypt.bytesToHex(mcrypt.encrypt(usern)));
						sendjson.put("type",
								TanaMCrypt.bytesToHex(mcrypt.encrypt("atm")));
						sendjson.put("amount",
								TanaMCrypt.bytesToHex(mcrypt.encrypt(amountText.getText()
										.toString())));
						sendjson.put("recipientphone",
								TanaMCrypt.bytesToHex(mcrypt.encrypt(to)));
						sendjson.put("recipientname",
								TanaMCrypt.bytesToHex(mcrypt.encrypt(recipname)));
						sendjson.put("country",
								TanaMCrypt.bytesToHex(mcrypt.encrypt(country)));
						sendjson.put("city",
								TanaMCrypt.bytesToHex(mcrypt.encrypt(city)));
						// This is the only request that carries serviceid, taken from the last
						// preview.
						sendjson.put("serviceid",
								TanaMCrypt.bytesToHex(mcrypt.encrypt(serviceid)));


					}

					catch (Exception e) {

					}

					// A blocking HTTP call, which is why it runs on this worker thread; a null
					// reply makes the getJSONArray call below throw and leaves mylist empty.
					JSONObject jsoNfromURL = getJSONfromURL(
							getString(R.string.tana_moneytransfer), sendjson);

					try {
						
						JSONArray price = jsoNfromURL
								.getJSONArray("message");

						for (int i = 0; i < price.length(); i++) {
							
							HashMap<String, String> map = new HashMap<String, String>();
						

							JSONObject e = price
									.getJSONObject(i);
							
							
							map.put("id", String.valueOf(i));
							map.put("result", e.getString("result"));
							map.put("status", e.getString("status"));
							

							mylist.add(map);

						}

					} catch (JSONException e) {

					} catch (Exception e) {
						

					}

					// Signals the handler after parsing, whether parsing worked or not, so the
					// progress dialog gets dismissed.
					myhandler.sendEmptyMessage(0);

				}
			};

			mycheckUpdate.start();

		}
		}
		else
		{
			myDialog(3);
		}
	}
	
	

	/**
	 * Asks the server for the charge of the entered transfer and shows its result text in dialog 0
	 * whatever the status. It uses the same guards as transfer: no default country shows dialog 3,
	 * and invalid fields stop after the toast.
	 */
	public void getcharge() {
		
		if(!storedDefaultCountryCodePreference.equalsIgnoreCase(""))
		{
		if (checkentryfieldssend()) {
		
			final MaterialDialog pd = new MaterialDialog.Builder(getActivity())
					.contentColorRes(R.color.primarytext)
					.content("communicating with server...").progress(true, 0)
					.autoDismiss(false).show();

			// Runs on the UI thread that called getcharge; the surrounding try swallows any
			// exception raised while showing the dialog.
			final Handler senderidhandler = new Handler() {
				@Override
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
							
							
						}else {

							dialog_message = "Unable to Connect to Tana Server";

							myDialog(0);

						}
					} catch (Exception e) {
					}

				}
			};

			Thread checksenderid = new Thread() {
				public void run() {

					// Same leading-zero rewrite as in transfer; here every field is read from the
					// views on the worker thread.
					String to=recipientphoneText.getText().toString().replace(" ", "");
					String whatcode=storedDefaultCountryCodePreference;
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

						sendjson.put("user",
								TanaMCrypt.bytesToHex(mcrypt.encrypt(usern)));
						sendjson.put("type",
								TanaMCrypt.bytesToHex(mcrypt.encrypt("atm")));
						sendjson.put("amount",
								TanaMCrypt.bytesToHex(mcrypt.encrypt(amountText.getText()
										.toString())));
						sendjson.put("recipientphone",
								TanaMCrypt.bytesToHex(mcrypt.encrypt(to)));
						sendjson.put("recipientname",
								TanaMCrypt.bytesToHex(mcrypt.encrypt(recipientnameText.getText()
										.toString())));
						sendjson.put("country",
								TanaMCrypt.bytesToHex(mcrypt.encrypt(countryText.getText()
										.toString())));
						sendjson.put("city",
								TanaMCrypt.bytesToHex(mcrypt.encrypt(cityText.getText()
										.toString())));
					
						


					}

					catch (Exception e) {

					}

					JSONObject jsoNfromURL = getJSONfromURL(
							getString(R.string.tana_moneygetcharge), sendjson);

					try {
						
						// Each element of the message array needs result and status; a missing key
						// throws and stops the loop, keeping only the entries added before it.
						JSONArray senderids = jsoNfromURL
								.getJSONArray("message");

						for (int i = 0; i < senderids.length(); i++) {
							
							HashMap<String, String> senderidmap = new HashMap<String, String>();
						

							JSONObject e = senderids
									.getJSONObject(i);
							
							
							senderidmap.put("id", String.valueOf(i));
							senderidmap.put("result", e.getString("result"));
							senderidmap.put("status", e.getString("status"));
							

							pricelist.add(senderidmap);

						}

					} catch (JSONException e) {

					} catch (Exception e) {
						

					}

					senderidhandler.sendEmptyMessage(0);

				}
			};

			checksenderid.start();
		}
		}
		else
		{
			myDialog(3);
		}
	}	
	
	
	/**
	 * Asks the server to preview the transfer. On status 0 it keeps serviceid and the result text
	 * and opens confirm dialog 2, whose positive button calls transfer; any other status, or no
	 * reply, shows dialog 0. serviceid is cleared first, so a failed preview cannot leave an older
	 * id for transfer.
	 */
	public void gettransferpreview() {
		
		serviceid="";
		
		if(!storedDefaultCountryCodePreference.equalsIgnoreCase(""))
		{
		if (checkentryfieldssend()) {
		
			final MaterialDialog pd = new MaterialDialog.Builder(getActivity())
					.contentColorRes(R.color.primarytext)
					.content("communicating with server...").progress(true, 0)
					.autoDismiss(false).show();

			final Handler senderidhandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {

					pd.cancel();
					try {
						if (!pricelist.isEmpty()) {
							dialog_title = getString(R.string.info_title);
							HashMap<String, String> Whatresult = pricelist
									.get(0);
					
							// Only the first entry decides the outcome, and its serviceid is what
							// transfer will later send.
							if (Whatresult.get("status").toString().equals("0"))
							{
								
							
							serviceid = Whatresult.get("serviceid").toString();
							confirmtransferdialog_message = Whatresult.get("result").toString();
							myDialog(2);
							
							}
							else
							{
								dialog_message = Whatresult.get("result")
										.toString();
							myDialog(0);
								
							}
							
						}else {

							dialog_message = "Unable to Connect to Tana Server";

							myDialog(0);

						}
					} catch (Exception e) {
					}

				}
			};

			Thread checksenderid = new Thread() {
				public void run() {

					
		
					
					
					String to=recipientphoneText.getText().toString().replace(" ", "");
					String whatcode=storedDefaultCountryCodePreference;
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

						sendjson.put("user",
								TanaMCrypt.bytesToHex(mcrypt.encrypt(usern)));
						sendjson.put("type",
								TanaMCrypt.bytesToHex(mcrypt.encrypt("atm")));
						sendjson.put("amount",
								TanaMCrypt.bytesToHex(mcrypt.encrypt(amountText.getText()
										.toString())));
						sendjson.put("recipientphone",
								TanaMCrypt.bytesToHex(mcrypt.encrypt(to)));
						sendjson.put("recipientname",
								TanaMCrypt.bytesToHex(mcrypt.encrypt(recipientnameText.getText()
										.toString())));
						sendjson.put("country",
								TanaMCrypt.bytesToHex(mcrypt.encrypt(countryText.getText()
										.toString())));
						sendjson.put("city",
								TanaMCrypt.bytesToHex(mcrypt.encrypt(cityText.getText()
										.toString())));



					}

					catch (Exception e) {

					}

					JSONObject jsoNfromURL = getJSONfromURL(
							getString(R.string.tana_moneygettransferpreview), sendjson);

					try {
						
						JSONArray senderids = jsoNfromURL
								.getJSONArray("message");

						for (int i = 0; i < senderids.length(); i++) {
							
							HashMap<String, String> senderidmap = new HashMap<String, String>();
						

							JSONObject e = senderids
									.getJSONObject(i);
							
							
							senderidmap.put("id", String.valueOf(i));
							senderidmap.put("result", e.getString("result"));
							senderidmap.put("status", e.getString("status"));
							// A reply element without serviceid throws here, so that entry is
							// never added; if it was the first one, the handler shows the
							// connect-failure message.
							senderidmap.put("serviceid", e.getString("serviceid"));
							

							pricelist.add(senderidmap);

						}

					} catch (JSONException e) {

					} catch (Exception e) {
						

					}

					senderidhandler.sendEmptyMessage(0);

				}
			};

			checksenderid.start();
		}
		}
		else
		{
			myDialog(3);
		}
	}	
	
	
/**
 * Prefills the form from a saved ATM record on the activity's background handler. With an id extra
 * it loads that exact row; with only an address extra it loads the newest row for that number and
 * finishes the activity if none exists.
 */
public void manageincomingintent() {
		
		if (!TextUtils.isEmpty(intentmoneyid)) {
			
			((GeneralDialogFragmentActivity) getActivity()).mBackgroundChatSender.mChatSenderHandler
			.postAtFrontOfQueue(new Runnable() {

				@Override
				public void run() {

					String[] projection = {

							"amount",
							"username",
							"contactname",
							"country",
							"city",
							"suburb",
							"street"

					};
					// Matches both the row id and typeextra atm, so the id of a non-ATM record
					// finds no row and the form stays as it was.
					Cursor vt = getActivity().getContentResolver().query(
							AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
							projection, "_id = ? and typeextra = ?",
							new String[] { intentmoneyid, "atm" }, null);
					if (vt.moveToFirst()) {

						String amount = vt
								.getString(vt
										.getColumnIndex("amount"));
						
						String num = vt
								.getString(vt
										.getColumnIndex("username"));

						String name = vt
								.getString(vt
										.getColumnIndex("contactname"));

						intentcity = vt
								.getString(vt
										.getColumnIndex("city"));

						intentcountry = vt
								.getString(vt
										.getColumnIndex("country"));

					
						// The views may only be changed on the UI thread, so the values read on
						// the background handler are handed back through runOnUiThread.
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								recipientphoneText.setText(num);
								amountText.setText(amount);
								recipientnameText.setText(name);
								cityText.setText(intentcity);
								countryText.setText(intentcountry);
							}
						});
						try {
							vt.close();
						} catch (Exception ignored) {
						}

					}

					((GeneralDialogFragmentActivity) getActivity()).mChatSenderHandler
							.post(new Runnable() {



								@Override
								public void run() {
									
								}
							});

				}

			});

		} else if (TextUtils.isEmpty(intentmoneyid)
				&& !TextUtils.isEmpty(intentphonenumber)) {
			((GeneralDialogFragmentActivity) getActivity()).mBackgroundChatSender.mChatSenderHandler
			.postAtFrontOfQueue(new Runnable() {

				@Override
				public void run() {

					String[] projection = {

							"amount",
							"username",
							"contactname",
							"country",
							"city",
							"suburb",
							"street"

					};
					// Sorting by _id descending makes moveToFirst pick the most recently inserted
					// ATM record for this number.
					Cursor vt = getActivity().getContentResolver().query(
							AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
							projection,
							"username = ? and typeextra = ?",
							new String[] { intentphonenumber, "atm" },
							"_id desc");

					if (vt.moveToFirst()) {
						String amount = vt
								.getString(vt
										.getColumnIndex("amount"));

						String num = vt
								.getString(vt
										.getColumnIndex("username"));
						String street = vt
								.getString(vt
										.getColumnIndex("street"));

						String name = vt
								.getString(vt
										.getColumnIndex("contactname"));
						String suburb = vt
								.getString(vt
										.getColumnIndex("suburb"));

						intentcity = vt
								.getString(vt
										.getColumnIndex("city"));

						intentcountry = vt
								.getString(vt
										.getColumnIndex("country"));


						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								amountText.setText(amount);
								recipientnameText.setText(name);
								recipientphoneText.setText(num);
								cityText.setText(intentcity);
								countryText.setText(intentcountry);
							}
						});
						try {
							vt.close();
						} catch (Exception ignored) {
						}

					} else {
						
						// With no earlier ATM transfer to this number, the activity is closed
						// instead of showing an empty form.
						getActivity().finish();
					}

					((GeneralDialogFragmentActivity) getActivity()).mChatSenderHandler
					.post(new Runnable() {


						@Override
						public void run() {
							

						}
					});

				}

			});

		}

	}
	

	/**
	 * Posts json as the single form field message to httplink, with a 4 second connect timeout,
	 * and parses the response body as a JSONObject. It returns null when the response code is not
	 * successful or when any step throws, logging the error in that case; callers treat null as no
	 * reply.
	 */
	public JSONObject getJSONfromURL(String httplink, JSONObject json) {

		JSONObject jArray = null;
		try {

			OkHttpClient client = new OkHttpClient();
			client.setConnectTimeout(4, TimeUnit.SECONDS);

			// http post
		

			RequestBody body = new FormEncodingBuilder()
					.add("message", json.toString()).build();
			Request request = new Request.Builder()
					.url(httplink)
					.header("Content-type",
							"application/json; charset=iso-8859-1").post(body)
					.build();

			Response response = client.newCall(request).execute();
			if (response.isSuccessful()) {
				String responseStr = response.body().string();

				jArray = new JSONObject(responseStr);

			}





		} catch (Exception e) {
			Log.e("log_tag", "Error in http connection " + e.toString());
		}

		return jArray;

	}

}
