/*
 * A form for sending money to a bank account. It collects the recipient phone, bank, branch or
 * branch code, account name, account number, country and amount, validates them, and sends them to
 * the server in three steps. The charge button posts the fields and shows the reply. The send
 * button asks for a preview whose reply carries a serviceid and a confirmation text; confirming
 * calls transfer(), which sends the fields plus that serviceid and, on status "0", stores the
 * transfer through the content provider. Each request runs on a new thread, fills a shared list
 * from the reply's "message" array, and signals a Handler that reads the first entry on the UI
 * thread. An id or address in the launching intent prefills the form from an earlier saved bank
 * transfer.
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

public class Tanamoney_quickbankfragment extends Fragment
{
	/**
	 * Lets the intent extras be read only once per fragment instance, so a later onCreateView does
	 * not read them again.
	 */
	private boolean intentsadded = false;
	EditText recipientphoneText;
	/**
	 * The default country preference is read from "DefaultCountry"; an empty value blocks all
	 * three server actions and opens dialog 3 instead. It also replaces the leading 0 of a local
	 * recipient number. intentcountry holds the bank country read from a saved row.
	 */
	String storedDefaultCountryCodePreference, intentcountry;
	EditText amountText;
	EditText banknameText;
	EditText bankbranchText;
	EditText bankbranchcodeText;
	EditText accountnameText;
	EditText countryText;
	EditText accountnumberText;
	/**
	 * intentmoneyid and intentphonenumber come from the intent extras "id" and "address" with
	 * spaces removed, and they decide which lookup manageincomingintent performs. They stay null
	 * when the extra is absent.
	 */
	String intentmoneyid, intentphonenumber, intentcity;
	/**
	 * dialog_message feeds dialogs 0 and 1, while confirmtransferdialog_message feeds the
	 * confirmation dialog 2 and is set from the preview reply.
	 */
	String dialog_message, confirmtransferdialog_message;
	String dialog_title;
	/**
	 * Read from the "username" preference; it is encrypted into every request and form-encoded
	 * into the sender-id page in dialog 6.
	 */
	String usern;
	/**
	 * Read from the "password" preference and only used, form-encoded, in dialog 6.
	 */
	String passw;
	TanaMCrypt mcrypt;
	/**
	 * Rebuilt as a new object on each worker thread before a request is sent.
	 */
	JSONObject sendjson = new JSONObject();
	/**
	 * Holds the parsed reply of transfer(); only its first entry is read by the handler.
	 */
	ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	/**
	 * Shared by getcharge and gettransferpreview; each clears it on its worker thread before its
	 * request.
	 */
	ArrayList<HashMap<String, String>> pricelist = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> amountslist = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> countrylist = new ArrayList<HashMap<String, String>>();
	/**
	 * Reset to "" when a preview starts and set from a preview reply with status "0". transfer()
	 * then encrypts it into its request, so a transfer carries the serviceid of the last
	 * successful preview.
	 */
	String serviceid;
	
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
	 * Runs every check and gathers each failure into one newline-separated message instead of
	 * stopping at the first. For example, an empty account name and an empty amount give two
	 * lines. Any failure is shown as a long Toast, copied into dialog_message, and makes the
	 * method return false. It returns true only when every check passed.
	 */
	public boolean checkentryfieldssend()
	{
		//check if the recipient has been selected and remove the white spaces
		String recipphone, branch, accountname, country, branchcode, accountnumber, bankname, amount, Errorcount = "";

		bankname = banknameText.getText().toString();
		recipphone = recipientphoneText.getText().toString();
		branch = bankbranchText.getText().toString();
		accountname = accountnameText.getText().toString();
		branchcode = bankbranchcodeText.getText().toString();
		country = countryText.getText().toString();
		accountnumber = accountnumberText.getText().toString();
		amount = amountText.getText().toString();

		if (TextUtils.isEmpty(recipphone))
		{
			Errorcount += "Recipient Mobile Number cannot be empty \n";
		}
		else
		{
			// Spaces are removed before the pattern check, so "0 123 4567" is tested as
			// "01234567".
			recipphone = recipphone.replace(" ", "");
			if (recipphone.contains("+"))
				recipphone = recipphone.replace("\\+", "");
			// The pattern accepts only digits, commas and '+' characters; anything else adds the
			// digits-only error.
			if (recipphone.matches("^[0-9,\\+]+$"))
			{

			}
			else
			{
				Errorcount += "Recipient Mobile Number should be digits only \n";
			}
		}
		// Branch name and branch code are alternatives: this fails only when both are empty.
		if (TextUtils.isEmpty(branch) && TextUtils.isEmpty(branchcode))
		{
			Errorcount += "Either Branch Name or Branch Routing Code must be filled in \n";
		}
		if (TextUtils.isEmpty(accountname))
		{
			Errorcount += "Recipient Account Name cannot be empty \n";
		}
		if (TextUtils.isEmpty(country))
		{
			Errorcount += "Recipient Country cannot be empty \n";
		}
		else
		{
			// A country field that still holds the "select country" placeholder text, compared
			// ignoring case, counts as empty.
			if (country.equalsIgnoreCase(getString(R.string.SelectCountry)))
			{
				Errorcount += "Recipient Country cannot be empty \n";
			}
		}
		if (TextUtils.isEmpty(accountnumber))
		{
			Errorcount += "Recipient Account Number cannot be empty \n";
		}
		if (TextUtils.isEmpty(bankname))
		{
			Errorcount += "Recipient Bank Name cannot be empty \n";
		}
		if (TextUtils.isEmpty(amount))
		{
			Errorcount += "Transfer amount cannot be empty \n";
		}

		// A non-empty Errorcount means at least one check above failed.
		if (!TextUtils.isEmpty(Errorcount))
		{
			Context context = getActivity().getApplicationContext();
			dialog_message = Errorcount;
			CharSequence text = dialog_message;
			int duration = Toast.LENGTH_LONG;

			Toast toast = Toast.makeText(context, text, duration);
			toast.show();

			return false;
		}
		else
		{
			return true;
		}
	}	
	
	/**
	 * Shows the dialog chosen by id. Ids 0 and 1 show dialog_title and dialog_message, and 1 also
	 * finishes the activity on Ok. Id 2 asks to confirm a transfer, 3 asks for a default country,
	 * and 6 offers sender-id registration. Any other id shows nothing.
	 */
	protected void myDialog(int id)
	{
		switch (id)
		{
			case 0:
			{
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

								}).show();
				
				break;
			}
			case 1:
			{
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

								}).show();
				
				break;
			}
			case 2:
			{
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
										// In this file transfer() is called only from here, so a
										// send always follows a preview reply that set serviceid.
										transfer();
									}

									@Override
									public void onNegative(MaterialDialog dialog) {
									}

								}).show();
				
				break;
			}
			case 3:
			{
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
										// Opens the settings screen where DefaultCountry is
										// chosen; onResume rereads that preference when the user
										// returns.
										Intent showContent = new Intent(getActivity(), TanaGlobalSettings.class);
										startActivity(showContent);
									}

									@Override
									public void onNegative(MaterialDialog dialog) {
									}

								}).show();
				
				
				break;
			}
			case 6:
			{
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
										// Uri.encode keeps reserved characters in the credentials
										// from breaking the form-encoded string sent as the
										// "postdata" extra.
										String extravar = "user="+Uri.encode(usern) + "&pass="+Uri.encode(passw); 
										// The page URL comes from the tana_accountsenderid string
										// resource, and fragtype "httpview" selects how the host
										// activity shows it.
										showContent.setData(Uri.parse(getResources().getString(R.string.tana_accountsenderid)));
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

	}
	
	/**
	 * Rereads DefaultCountry so a value chosen in the settings screen from dialog 3 takes effect
	 * without rebuilding the view.
	 */
	@Override 
	public void onResume()
	{
		super.onResume();
		SharedPreferences storedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		storedDefaultCountryCodePreference = storedPreferences.getString("DefaultCountry", "");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Without a container nothing is inflated and null is returned, so none of the field
		// references below are set.
		setHasOptionsMenu(true);
		LinearLayout theLayout = null;
		// Without a container there is nothing to inflate into
		if (container == null)
		{
			return theLayout;
		}
		theLayout = (LinearLayout) inflater.inflate(R.layout.tana_moneyquickbankdepositnew, container, false);

		TextView header = (TextView) theLayout.findViewById(R.id.dialog_title);

		header.setText("Transfer to Bank Account");

		// Credentials are read once per view creation and kept in fields for the worker threads.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		usern = settings.getString("username", "");
		passw = settings.getString("password", "");

		mcrypt = new TanaMCrypt();

		recipientphoneText = (EditText) theLayout.findViewById(R.id.recipient);

		bankbranchText = (EditText) theLayout.findViewById(R.id.bankbranch);

		bankbranchcodeText = (EditText) theLayout.findViewById(R.id.bankbranchcode);

		accountnameText = (EditText) theLayout.findViewById(R.id.accountname);

		accountnumberText = (EditText) theLayout.findViewById(R.id.accountnumber);

		banknameText = (EditText) theLayout.findViewById(R.id.bankname);

		amountText = (EditText) theLayout.findViewById(R.id.amount);

		countryText = (EditText) theLayout.findViewById(R.id.bankcountry);

        // Extras come from the host activity's intent, not from fragment arguments.
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null)
        {
            if (!intentsadded)
            {
                try
                {
                    // getString returns null when the extra is missing, so replace would throw;
                    // the catch leaves the field null and manageincomingintent then treats it as
                    // empty.
                    intentphonenumber = extras.getString("address").replace(" ", "");
                }
                catch (Exception e1)
                {

                }
                try
                {
                    intentmoneyid = extras.getString("id").replace(" ", "");
                }
                catch (Exception e1)
                {

                }

                // Set even when both extras were missing, so the extras are never read again for
                // this instance.
                intentsadded = true;
            }
        }
				
		// Read here as well as in onResume so the preference is available as soon as the view
		// exists.
		SharedPreferences storedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		storedDefaultCountryCodePreference  = storedPreferences.getString("DefaultCountry", "");
 
		ImageView chargeCheckButton = (ImageView) theLayout.findViewById(R.id.charge);
		chargeCheckButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Asks the server for the charge of the entered transfer and shows its answer.
				getcharge();
			}
		});

		ImageView sendButton = (ImageView) theLayout.findViewById(R.id.button2);
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Starts the preview, the first step of a send, which leads to the confirmation
				// dialog.
				gettransferpreview();
			}
		});

		// Called after every EditText is bound, because the prefill writes into them.
		manageincomingintent();

		return theLayout;
	}
	
	/**
	 * Sends the transfer after validation. The request includes the serviceid from the preview,
	 * and the reply's first entry decides whether the transfer is stored or an error is shown.
	 */
	public void transfer()
	{
    	if (!storedDefaultCountryCodePreference.equalsIgnoreCase(""))
    	{		
    		if (checkentryfieldssend())
    		{
				// These values are captured as finals for the database row written later on
				// another thread. The request itself reads the EditTexts again, except for the
				// phone number.
				final String amount = amountText.getText().toString();
				final String bankname = banknameText.getText().toString();
				final String recipphone = recipientphoneText.getText().toString();
				final String branch = bankbranchText.getText().toString();
				final String accountname = accountnameText.getText().toString();
				final String country = countryText.getText().toString();
				final String accountnumber = accountnumberText.getText().toString();
				final String branchcode = bankbranchcodeText.getText().toString();

				final MaterialDialog pd = new MaterialDialog.Builder(getActivity())
						.contentColorRes(R.color.primarytext)
                        .content("communicating with server...")
                        .progress(true, 0)
                        .autoDismiss(false)
                        .show();

    			/* the handler that will receive the thread's message (in the ui-thread) */
    			final Handler myhandler = new Handler()
    			{
    				public void handleMessage(Message msg)
    				{
						// The progress dialog is dismissed first, and handling stops if the
						// fragment is no longer attached, because getString and the dialogs need
						// an activity.
						pd.cancel();
						if (getActivity() == null) return;

    					// An empty list means no reply, a failed request or an unparsable body;
    					// all three show the same connection message.
    					if (!mylist.isEmpty())
    					{
    						dialog_title = getString(R.string.info_title);
    						HashMap<String, String> Whatresult = mylist.get(0);
    						String status = Whatresult.get("status").toString();
    						final String result = Whatresult.get("result").toString();

    						// Status "0" means success, and the reply's result is stored as the
    						// row's packetid.
    						if (status.equalsIgnoreCase("0"))
    						{
                                ((GeneralDialogFragmentActivity) getActivity()).mBackgroundChatSender.mChatSenderHandler.postAtFrontOfQueue(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        ((GeneralDialogFragmentActivity) getActivity()).mChatSenderHandler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                //save the transaction in the db
                                                try
                                                {
                                                    ContentValues values = new ContentValues();

                                                    // fill in all the values and assign the type to money
                                                    SimpleDateFormat sdformatter = new SimpleDateFormat("yy/MM/dd HH:mm");

                                                    values.put("amount", amount);
                                                    // The row is stored as a pending outgoing money
                                                    // entry with typeextra "bank". manageincomingintent
                                                    // only finds rows with that typeextra, so changing
                                                    // it hides these rows from the prefill.
                                                    values.put("deliverystatus", "pending");
                                                    values.put("read", "read");
                                                    values.put("readdate", String.valueOf(new Date().getTime()));
                                                    values.put("direction", "outgoing");
                                                    values.put("typeextra", "bank");
                                                    values.put("packetid", result);
                                                    values.put("username", recipphone);
                                                    values.put("bankaccountname", accountname);
                                                    values.put("bankaccountnumber", accountnumber);
                                                    values.put("bankbranch", branch);
                                                    values.put("bankbranchcode", branchcode);
                                                    values.put("bankcountry", country);
                                                    values.put("bankname", bankname);
                                                    values.put("type", "money");
                                                    // The date is stored twice, as a "yy/MM/dd HH:mm"
                                                    // string and as epoch milliseconds in datemilli.
                                                    values.put("date", sdformatter.format(new Date()));
                                                    values.put("datemilli", String.valueOf(new Date().getTime()));

                                                    getActivity().getContentResolver().insert(
                                                            AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, values);

                                                    Log.d("money transfer transaction saved", amount);

                                                    // The screen closes only after the insert; if
                                                    // anything above throws, the exception is swallowed
                                                    // and the activity stays open.
                                                    getActivity().finish();
                                                }
                                                catch (Exception e1)
                                                {

                                                }
                                            }
                                        });

                                    }
                                });
    						}
    						else
    						{
    							// A non-zero status shows the server's result text in dialog 0.
    							dialog_message = Whatresult.get("result").toString();
    							try
    							{
    								myDialog(0);
    							}
    							catch (Exception e)
    							{

    							}
    						}
    					}
    					else
    					{
    						dialog_message = "Unable to Connect to Tana Server";
    						try
    						{
    							myDialog(0);
    						}
    						catch (Exception e)
    						{

    						}
    					}
    				}
    			};

				/* and this is the thread to do asynchronous from network */
				final Thread mycheckUpdate = new Thread()
                {
                    public void run()
                    {
						// A leading "00" is dropped and a single leading "0" is replaced by the
						// default country preference. With preference "44", "0123" becomes "44123"
						// and "00123" becomes "123"; numbers without a leading 0 are unchanged.
						String to = recipphone.replace(" ", "");
						String whatcode = storedDefaultCountryCodePreference;
						if (to.startsWith("0"))
						{
							if (to.startsWith("00"))
								to = to.replaceFirst("00", "");
							else
								to = to.replaceFirst("0", whatcode);
						}

						// Cleared before the request so the handler never reads a reply from an
						// earlier attempt.
						mylist.clear();
						sendjson = new JSONObject();

						try
						{
							// Each value is encrypted with mcrypt and hex-encoded. If any put
							// throws, the keys after it are left out and the request is still
							// sent.
							sendjson.put("user", TanaMCrypt.bytesToHex(mcrypt.encrypt(usern)));
							sendjson.put("type", TanaMCrypt.bytesToHex(mcrypt.encrypt("bank")));
							sendjson.put("amount", TanaMCrypt.bytesToHex(mcrypt.encrypt(amountText.getText().toString())));
							sendjson.put("recipientphone", TanaMCrypt.bytesToHex(mcrypt.encrypt(to)));
							sendjson.put("accountname", TanaMCrypt.bytesToHex(mcrypt.encrypt(accountnameText.getText().toString())));
							sendjson.put("accountnumber", TanaMCrypt.bytesToHex(mcrypt.encrypt(accountnumberText.getText().toString())));
							sendjson.put("branch", TanaMCrypt.bytesToHex(mcrypt.encrypt(bankbranchText.getText().toString())));
							sendjson.put("branchcode", TanaMCrypt.bytesToHex(mcrypt.encrypt(bankbranchcodeText.getText().toString())));
							sendjson.put("country", TanaMCrypt.bytesToHex(mcrypt.encrypt(countryText.getText().toString())));
							sendjson.put("bankname", TanaMCrypt.bytesToHex(mcrypt.encrypt(banknameText.getText().toString())));
							sendjson.put("serviceid", TanaMCrypt.bytesToHex(mcrypt.encrypt(serviceid)));
						}
						catch (Exception e)
						{

						}

						// getJSONfromURL returns null on any failure. getJSONArray then throws a
						// NullPointerException that the catch-all below swallows, so mylist stays
						// empty and the handler shows the connection message.
						JSONObject jsoNfromURL = getJSONfromURL(getString(R.string.tana_moneytransfer), sendjson);

						try
						{
							// ** Getting Array of Json Results **
							JSONArray price = jsoNfromURL.getJSONArray("message");

							// Each element must have "result" and "status"; a missing key throws
							// and ends the loop, keeping the entries already added.
							for (int i = 0; i < price.length(); i++)
							{
								HashMap<String, String> map = new HashMap<String, String>();
								JSONObject e = price.getJSONObject(i);

								map.put("id", String.valueOf(i));
								map.put("result", e.getString("result"));
								map.put("status", e.getString("status"));

								// adding HashList to ArrayList
								mylist.add(map);
							}
						}
						catch (JSONException e)
						{}
						catch (Exception e)
						{}
						// tell the handler to update the ui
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
	 * Asks the server for the charge on the entered transfer. It needs the same default country
	 * and field checks as a send, carries no serviceid, and shows the first reply entry's result
	 * in dialog 0 whatever its status.
	 */
	public void getcharge()
	{
    	if (!storedDefaultCountryCodePreference.equalsIgnoreCase(""))
    	{	
			if (checkentryfieldssend())
			{
				final MaterialDialog pd = new MaterialDialog.Builder(getActivity())
						.contentColorRes(R.color.primarytext)
                        .content("communicating with server...")
                        .progress(true, 0)
                        .autoDismiss(false)
                        .show();

				final Handler senderidhandler = new Handler()
				{
					public void handleMessage(Message msg)
					{
						pd.cancel();
						// Any error while showing the reply, such as a detached fragment, is
						// swallowed after the progress dialog is closed.
						try
						{
							if (!pricelist.isEmpty())
							{
								dialog_title = getString(R.string.info_title);
								HashMap<String, String> Whatresult = pricelist.get(0);
								dialog_message = Whatresult.get("result").toString();
                                myDialog(0);
                            }
                            else
                            {
                                dialog_message = "Unable to Connect to Tana Server";
                                myDialog(0);
                            }
                        }
                        catch(Exception e)
                        {

                        }
                    }
                };

                final Thread checksenderid = new Thread()
                {
                    public void run()
                    {
						// The phone number is rewritten the same way as in transfer(): "00" is
						// dropped and a leading "0" becomes the default country code.
						String to = recipientphoneText.getText().toString().replace(" ", "");
						String whatcode = storedDefaultCountryCodePreference;
						if (to.startsWith("0"))
						{
							if (to.startsWith("00"))
								to = to.replaceFirst("00", "");
							else
								to = to.replaceFirst("0", whatcode);
						}

						// pricelist is shared with gettransferpreview, so it is cleared before
						// this reply fills it.
						pricelist.clear();
						sendjson = new JSONObject();

						try
						{
							sendjson.put("user", TanaMCrypt.bytesToHex(mcrypt.encrypt(usern)));
							sendjson.put("type", TanaMCrypt.bytesToHex(mcrypt.encrypt("bank")));
							sendjson.put("amount", TanaMCrypt.bytesToHex(mcrypt.encrypt(amountText.getText().toString())));
							sendjson.put("recipientphone", TanaMCrypt.bytesToHex(mcrypt.encrypt(to)));
							sendjson.put("accountname", TanaMCrypt.bytesToHex(mcrypt.encrypt(accountnameText.getText().toString())));
							sendjson.put("accountnumber", TanaMCrypt.bytesToHex(mcrypt.encrypt(accountnumberText.getText().toString())));
							sendjson.put("branch", TanaMCrypt.bytesToHex(mcrypt.encrypt(bankbranchText.getText().toString())));
							sendjson.put("country", TanaMCrypt.bytesToHex(mcrypt.encrypt(countryText.getText().toString())));
							sendjson.put("bankname", TanaMCrypt.bytesToHex(mcrypt.encrypt(banknameText.getText().toString())));
							sendjson.put("branchcode", TanaMCrypt.bytesToHex(mcrypt.encrypt(bankbranchcodeText.getText().toString())));
						}
						catch (Exception e)
						{

						}

						// As in transfer(), a null reply makes the parsing below throw and leaves
						// pricelist empty.
						JSONObject jsoNfromURL = getJSONfromURL(getString(R.string.tana_moneygetcharge), sendjson);
						try
						{
							// ** Getting Array of Json Results **
							JSONArray senderids = jsoNfromURL.getJSONArray("message");
							for (int i = 0; i < senderids.length(); i++)
							{
								HashMap<String, String> senderidmap = new HashMap<String, String>();
								JSONObject e = senderids.getJSONObject(i);

								senderidmap.put("id", String.valueOf(i));
								senderidmap.put("result", e.getString("result"));
								senderidmap.put("status", e.getString("status"));

								// adding HashList to ArrayList
								pricelist.add(senderidmap);
							}
						}
						catch (JSONException e)
						{}
						catch (Exception e)
						{}
						// tell the handler to update the ui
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
	 * Starts the first step of a send: it posts the fields to the preview endpoint. A status "0"
	 * reply stores serviceid and opens the confirmation dialog; any other status shows the result
	 * text.
	 */
	public void gettransferpreview()
	{
		// Reset first, so a failed or rejected preview leaves no serviceid from an earlier
		// attempt.
		serviceid = "";
    	if (!storedDefaultCountryCodePreference.equalsIgnoreCase(""))
    	{			
			if (checkentryfieldssend())
			{
				final MaterialDialog pd = new MaterialDialog.Builder(getActivity())
						.contentColorRes(R.color.primarytext)
                        .content("communicating with server...")
                        .progress(true, 0)
                        .autoDismiss(false)
                        .show();

				final Handler senderidhandler = new Handler()
				{
					public void handleMessage(Message msg)
					{
						pd.cancel();
						try
						{
							if (!pricelist.isEmpty())
							{
								dialog_title = getString(R.string.info_title);
								HashMap<String, String> Whatresult = pricelist.get(0);
								String status = Whatresult.get("status").toString();
								// Only status "0" leads on to confirmation; serviceid and the
								// confirmation text both come from the same first entry.
								if (status.equals("0"))
								{
									serviceid = Whatresult.get("serviceid").toString();
                                    confirmtransferdialog_message = Whatresult.get("result").toString();
									myDialog(2);
								}
								else
								{
                                    dialog_message = Whatresult.get("result").toString();
									myDialog(0);
								}
							}
							else
							{
								dialog_message = "Unable to Connect to Tana Server";
								myDialog(0);
							}
						}
						catch (Exception e)
						{

						}
					}
				};

				final Thread checksenderid = new Thread()
				{
					public void run()
					{
						// The phone number gets the same country-code rewrite as in transfer().
						String to = recipientphoneText.getText().toString().replace(" ", "");
						String whatcode = storedDefaultCountryCodePreference;
						if (to.startsWith("0"))
						{
							if (to.startsWith("00"))
								to = to.replaceFirst("00", "");
							else
								to = to.replaceFirst("0", whatcode);
						}

						pricelist.clear();
						sendjson = new JSONObject();
						try
						{
							sendjson.put("user", TanaMCrypt.bytesToHex(mcrypt.encrypt(usern)));
							sendjson.put("type", TanaMCrypt.bytesToHex(mcrypt.encrypt("bank")));
							sendjson.put("amount", TanaMCrypt.bytesToHex(mcrypt.encrypt(amountText.getText().toString())));
							sendjson.put("recipientphone", TanaMCrypt.bytesToHex(mcrypt.encrypt(to)));
							sendjson.put("accountname", TanaMCrypt.bytesToHex(mcrypt.encrypt(accountnameText.getText().toString())));
							sendjson.put("accountnumber", TanaMCrypt.bytesToHex(mcrypt.encrypt(accountnumberText.getText().toString())));
							sendjson.put("branch", TanaMCrypt.bytesToHex(mcrypt.encrypt(bankbranchText.getText().toString())));
							sendjson.put("country", TanaMCrypt.bytesToHex(mcrypt.encrypt(countryText.getText().toString())));
							sendjson.put("bankname", TanaMCrypt.bytesToHex(mcrypt.encrypt(banknameText.getText().toString())));
							sendjson.put("branchcode", TanaMCrypt.bytesToHex(mcrypt.encrypt(bankbranchcodeText.getText().toString())));
						}
						catch (Exception e)
						{

						}

						JSONObject jsoNfromURL = getJSONfromURL(getString(R.string.tana_moneygettransferpreview), sendjson);
						try
						{
							// ** Getting Array of Json Results **
							JSONArray senderids = jsoNfromURL.getJSONArray("message");
							for (int i = 0; i < senderids.length(); i++)
							{
								HashMap<String, String> senderidmap = new HashMap<String, String>();
								JSONObject e = senderids.getJSONObject(i);

								senderidmap.put("id", String.valueOf(i));
								senderidmap.put("result", e.getString("result"));
								senderidmap.put("status", e.getString("status"));
								// Each preview element must also carry "serviceid". If the first
								// one lacks it, the map is never added, the list stays empty and
								// the connection message is shown.
								senderidmap.put("serviceid", e.getString("serviceid"));

								// adding HashList to ArrayList
								pricelist.add(senderidmap);
							}
						}
						catch (JSONException e)
						{}
						catch (Exception e)
						{}
						// tell the handler to update the ui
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
	 * Prefills the form from a saved bank transfer. A non-empty intent id takes priority and
	 * selects one row by _id. Otherwise a non-empty intent address selects the newest row for that
	 * phone number. The query runs on the background sender's handler and the fields are filled
	 * through runOnUiThread.
	 */
	public void manageincomingintent()
	{
		if (!TextUtils.isEmpty(intentmoneyid))
		{
			// load the saved transfer on the background sender thread
			((GeneralDialogFragmentActivity) getActivity()).mBackgroundChatSender.mChatSenderHandler.postAtFrontOfQueue(new Runnable()
			{
				@Override
				public void run()
				{
					Cursor vt;
					vt = null;
					final String amount;
					final String num;
					final String accname;
					final String accnum;
					final String bankname;
					final String bankbranch;
					final String bankbranchcode;
					 
					
					String[] projection = 
						{	"amount",        
							"username",  
							"bankaccountname",
							"bankaccountnumber",  
							"bankbranch",
							"bankbranchcode",
							"bankcountry",
							"bankname"
						};
					// Only rows with typeextra "bank" match, so an id belonging to another kind of
					// entry leaves the form empty.
					vt = getActivity().getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, projection, "_id = ? and typeextra = ?", new String[] {intentmoneyid, "bank"}, null);
		
				    if (vt.moveToFirst())
				    {
				    	amount = vt.getString(vt.getColumnIndex("amount"));
				    	num =  vt.getString(vt.getColumnIndex("username"));
				    	accname =  vt.getString(vt.getColumnIndex("bankaccountname"));
				    	accnum =  vt.getString(vt.getColumnIndex("bankaccountnumber"));
				    	bankname =  vt.getString(vt.getColumnIndex("bankname"));
				    	bankbranch =  vt.getString(vt.getColumnIndex("bankbranch"));
				    	bankbranchcode =  vt.getString(vt.getColumnIndex("bankbranchcode"));
				    	// Written on the background thread and read by the UI runnable that runs
				    	// afterwards.
				    	intentcountry =  vt.getString(vt.getColumnIndex("bankcountry"));
				    	
				    	// Views may only be changed on the UI thread, so the values read here are
				    	// handed over as finals.
				    	getActivity().runOnUiThread(new Runnable()
				    	{
				    		@Override
				    		public void run()
				    		{
				    			amountText.setText(amount);
				    			banknameText.setText(bankname);
				    			recipientphoneText.setText(num);
				    			bankbranchText.setText(bankbranch);
				    			bankbranchcodeText.setText(bankbranchcode);
				    			accountnameText.setText(accname);
				    			accountnumberText.setText(accnum);
				    			countryText.setText(intentcountry);
				    		}
				    	});
				    	try
				    	{
				    		vt.close();
				    	}
				    	catch (Exception e)
				    	{
				    		 
				    	}
				    }
		    	   
		    	   ((GeneralDialogFragmentActivity) getActivity()).mChatSenderHandler.post(new Runnable()
		                {
		                    @Override
		                    public void run()
		                    {

		                    }
		                });
					
					}
				});
			}
			else if (TextUtils.isEmpty(intentmoneyid) && !TextUtils.isEmpty(intentphonenumber))
			{
					((GeneralDialogFragmentActivity) getActivity()).mBackgroundChatSender.mChatSenderHandler.postAtFrontOfQueue(new Runnable()
					{
						@Override
						public void run()
						{
							Cursor vt;
							vt = null;
							final String amount;
							final String num;
							final String accname;
							final String accnum;
							final String bankname;
							final String bankbranch;
							final String bankbranchcode;
							
							String[] projection = 
								{	"amount",        
									"username",  
									"bankaccountname",
									"bankaccountnumber",  
									"bankbranch",
									"bankbranchcode",
									"bankcountry",
									"bankname"
								};
							// Sorting by "_id desc" puts the row with the highest _id first, so
							// the form is filled from that row.
							vt = getActivity().getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, projection,"username = ? and typeextra = ?", new String[] {intentphonenumber, "bank"}, "_id desc");
				
						    if (vt.moveToFirst())
						    {
						    	amount = vt.getString(vt.getColumnIndex("amount"));
						    	num =  vt.getString(vt.getColumnIndex("username"));
						    	accname =  vt.getString(vt.getColumnIndex("bankaccountname"));
						    	accnum =  vt.getString(vt.getColumnIndex("bankaccountnumber"));
						    	bankname =  vt.getString(vt.getColumnIndex("bankname"));
						    	bankbranch =  vt.getString(vt.getColumnIndex("bankbranch"));
						    	bankbranchcode =  vt.getString(vt.getColumnIndex("bankbranchcode"));
						    	intentcountry =  vt.getString(vt.getColumnIndex("bankcountry"));
						    	
						    	getActivity().runOnUiThread(new Runnable()
						    	{
						    		@Override
						    		public void run()
						    		{
						    			amountText.setText(amount);
						    			banknameText.setText(bankname);
						    			recipientphoneText.setText(num);
						    			bankbranchText.setText(bankbranch);
						    			bankbranchcodeText.setText(bankbranchcode);
						    			accountnameText.setText(accname);
						    			accountnumberText.setText(accnum);
						    			countryText.setText(intentcountry);
						    		}
						    	});
						    	try
						    	{ 
						    		vt.close();
						    	}
						    	catch (Exception e)
						    	{

						    	}
						    }
						    else
						    {
						    	// With no saved bank transfer for this number the activity is
						    	// closed; the id branch has no such else and leaves the form
						    	// empty.
						    	getActivity().finish();
						    }
						    ((GeneralDialogFragmentActivity) getActivity()).mChatSenderHandler.post(new Runnable()
				                {
				                    @Override
				                    public void run()
				                    {

				                    }
				                });
									
						}
					});
				}
			}

	/**
	 * Posts json as the form field "message" with a new OkHttpClient and a 4-second connect
	 * timeout. The call is synchronous, so it must run off the UI thread, as every caller here
	 * does. It returns the parsed body only for a successful response, and null for an
	 * unsuccessful status, a network error or a body that is not a JSON object. Errors are logged
	 * under "log_tag".
	 */
	public JSONObject getJSONfromURL(String httplink, JSONObject json)
	{
		// initialize
		String result = "";
		JSONObject jArray = null;

		// http post
		try
		{	
			OkHttpClient client = new OkHttpClient();
			client.setConnectTimeout(4, TimeUnit.SECONDS);
			
			RequestBody formBody = new FormEncodingBuilder()
	        .add("message", json.toString())
	        .build();
			
			Request request = new Request
					.Builder()
				    .url(httplink)
				    .header("Content-type", "application/json; charset=iso-8859-1")
				    .post(formBody)
				    .build();
			
			try{
			    
			    Response response = client.newCall(request).execute();
			    if (response.isSuccessful())
			    {
			    	result = response.body().string();
			    	// The body must be a JSON object; the callers then read its "message" array.
			    	jArray = new JSONObject(result);
			    }
			   
			    
			} catch (Exception e) {
			    Log.e("log_tag", "Error in http connection " + e.toString());
			}
		}
		catch (Exception e)
		{
			Log.e("log_tag", "Error in http connection " + e.toString());
		}

		return jArray;
	}
}
