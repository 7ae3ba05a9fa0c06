/*
 * A form screen for bank-deposit money transfers: it validates the recipient and bank fields, then
 * exchanges JSON with a server in three steps. A country list loads when the view is built, an
 * optional charge query can run, and a transfer preview opens a confirmation dialog whose positive
 * button runs the transfer. Each request runs on its own Thread, fills a shared list field and
 * then messages a Handler created on the calling UI thread, which reads the first entry's status
 * and result to pick a dialog. Every outgoing value is passed through mcrypt.encrypt and
 * hex-encoded. The transfer is reached only through the preview's confirmation, which is where
 * serviceid gets set; on success the transfer is stored through the content provider and the
 * activity finishes.
 */
package com.drasarex.tanamoney;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

/**
 * Most fields are shared between the UI thread and the request threads; the views are bound in
 * onCreateView, and every other method assumes that binding has already happened.
 */
public class Tanamoney_bankfragment extends Fragment {
	/**
	 * These stay null when onCreateView gets no container, because the binding is skipped in that
	 * case.
	 */
	EditText recipientphoneText, bankbranchText, accountnameText, accountnumberText, banknameText, bankbranchcodeText, amountText;
	Spinner countryText;
	ArrayAdapter<String> countryadapter;
	/**
	 * Guards the intent extras so they are read only once per fragment instance, even if the view
	 * is created again.
	 */
	private boolean intentsadded = false;
	/**
	 * dialog_message and dialog_title are read by myDialog when it builds a dialog, so callers
	 * assign them first; serviceid is written by the preview handler and sent by transfer.
	 */
	String usern,passw,dialog_message,dialog_title,
	serviceid,confirmtransferdialog_message,intentmoneyid,intentphonenumber,storedDefaultCountryCodePreference,intentcountry,intentcity;

	TanaMCrypt mcrypt  ;
	/**
	 * Each request thread replaces this with a new object before filling it.
	 */
	JSONObject sendjson=new JSONObject();
	/**
	 * Results of the transfer request; only the first entry is read.
	 */
	ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	/**
	 * Shared by getcharge and gettransferpreview; each one clears it before its request.
	 */
	ArrayList<HashMap<String, String>> pricelist = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> amountslist = new ArrayList<HashMap<String, String>>();
	/**
	 * One entry per country from the server; every entry's result becomes a spinner item.
	 */
	ArrayList<HashMap<String, String>> countrylist = new ArrayList<HashMap<String, String>>();


	public void onStop() {
		super.onStop();

	}

	public void onStart() {
		super.onStart();
	}

	public void onPause(){
		super.onPause();

	}

	/**
	 * Collects every problem into one newline-separated message and shows it as a long toast;
	 * returns true only when no check failed. For example, an empty phone and an empty amount give
	 * two lines in one toast.
	 */
	public boolean checkentryfieldssend(){


		String bankname	= banknameText.getText().toString();	
		String recipphone 	= recipientphoneText.getText().toString();
		String branch 	= bankbranchText.getText().toString();
		String branchcode 	= bankbranchcodeText.getText().toString();
		String accountname = accountnameText.getText().toString();
		// Stays null when the spinner has no selection, because toString on the null item throws
		// and the catch leaves it unset; the emptiness check below then reports it.
		String country = null;
		try {
			country 	= countryText.getSelectedItem().toString();
		} catch (Exception e) {
		}
		String accountnumber = accountnumberText.getText().toString();
		String amount = amountText.getText().toString();
		String Errorcount = "";

		if (TextUtils.isEmpty(recipphone)) {
			Errorcount=Errorcount+"Recipient Mobile Number cannot be empty \n";
		}
		
		else
		{
			// Spaces are removed before the pattern test, so "0712 345" is tested as "0712345".
			recipphone= recipphone.replace(" ", "");
			if (recipphone.contains("+")) {
				recipphone = recipphone.replace("\\+","");	
			}

			// The character class allows digits, commas and '+', so "+254712" passes and "07a1"
			// fails.
			if (!recipphone.matches("^[0-9,\\+]+$")) {
				Errorcount=Errorcount+"Recipient Mobile Number should be digits only \n";	
			}
		}
		
		// Only one of branch name or branch code is required.
		if (TextUtils.isEmpty(branch) && TextUtils.isEmpty(branchcode)) {
			Errorcount=Errorcount+"Either Branch Name or Branch Routing Code must be filled in \n";
		}

		if (TextUtils.isEmpty(accountname)) {
			Errorcount=Errorcount+"Recipient Account Name cannot be empty \n";
		}
		if (TextUtils.isEmpty(country)) {
			Errorcount=Errorcount+"Recipient Country cannot be empty \n";
		}
		else if (country.equalsIgnoreCase(getString(R.string.SelectCountry))) {
			Errorcount=Errorcount+"Recipient Country cannot be empty \n";
		}

		if (TextUtils.isEmpty(accountnumber)) {
			Errorcount=Errorcount+"Recipient Account Number cannot be empty \n";
		}
		if (TextUtils.isEmpty(bankname)) {
			Errorcount=Errorcount+"Recipient Bank Name cannot be empty \n";
		}
		if (TextUtils.isEmpty(amount)) {
			Errorcount=Errorcount+"Transfer amount cannot be empty \n";
		}

		boolean result=false;
		if (!TextUtils.isEmpty(Errorcount)) { 
			// The application context keeps the toast independent of the dialog styling; the
			// message is also kept in dialog_message.
			Context context = getActivity().getApplicationContext();
			dialog_message=Errorcount;
			CharSequence text = dialog_message;
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();

		}
		else{

			result=true;

		}

		return result;
	}	

	/**
	 * Builds one preset dialog per id: 0 is a plain info box, 1 is an info box that closes the
	 * activity on OK, 2 is the transfer confirmation, 3 offers the settings screen, and 6 opens
	 * the sender-id registration page; any other id shows nothing.
	 */
	protected void myDialog(int id) {
		switch (id) {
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

					// Used when the country list cannot be loaded; the form cannot be completed
					// without countries, so OK leaves the screen.
					getActivity().finish();
				}
				@Override
				public void onNegative(MaterialDialog dialog) 
				{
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

					// This is the only call into transfer, so a transfer always follows a
					// successful preview that set serviceid.
					transfer();
				}
				@Override
				public void onNegative(MaterialDialog dialog) 
				{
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
					// The preference read in onResume picks up a country chosen here once the user
					// returns.
					Intent showContent = new Intent(getActivity(), TanaGlobalSettings.class);
					startActivity(showContent);
				}
				@Override
				public void onNegative(MaterialDialog dialog) 
				{

				}
			})
			.show();

			break;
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
				public void onNegative(MaterialDialog dialog) 
				{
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
					// Uri.encode escapes the credentials so characters such as '&' or '=' cannot
					// split the post string into extra fields.
					String extravar="user="+Uri.encode(usern)+"&pass="+Uri.encode(passw);
					// The target page comes from a string resource and the credentials go in the
					// "postdata" extra, which the web-view screen receives.
					showContent.setData(Uri.parse(getResources().getString(R.string.tana_accountsenderid)));
					showContent.putExtra("postdata", extravar);
					startActivity(showContent);
				}
				@Override
				public void onNegative(MaterialDialog dialog) 
				{
				}
			})
			.show();

			break;
		}



	}

	
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences settingsActivity;
		settingsActivity = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Re-read on every resume, so a default country set in settings takes effect without
		// recreating the view.
		storedDefaultCountryCodePreference=settingsActivity.getString("DefaultCountry", "");
	
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		LinearLayout theLayout;
		// With no container there is no layout to inflate, so null is returned and no view fields
		// are bound.
		if (container == null) {
			theLayout= null;
		}

		else
		{

			theLayout= (LinearLayout)inflater.inflate(
					R.layout.tana_moneybankdepositnew, container, false);
			

			
			TextView mylongdisplay=(TextView)theLayout.findViewById(R.id.dialog_title);
			mylongdisplay.setText("Transfer to Bank Account");
			SharedPreferences settingsActivity;
			settingsActivity = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// Empty strings when no credentials are stored; they are still encrypted and sent.
			usern = settingsActivity.getString("username", "");
			passw = settingsActivity.getString("password", "");
			mcrypt = new TanaMCrypt();
			recipientphoneText = (EditText) theLayout.findViewById(R.id.recipient);
			bankbranchText = (EditText) theLayout.findViewById(R.id.bankbranch);
			bankbranchcodeText = (EditText) theLayout.findViewById(R.id.bankbranchcode);
			accountnameText = (EditText) theLayout.findViewById(R.id.accountname);
			accountnumberText = (EditText) theLayout.findViewById(R.id.accountnumber);
			banknameText = (EditText) theLayout.findViewById(R.id.bankname);
			amountText = (EditText) theLayout.findViewById(R.id.amount);
			
			// The adapter starts empty; getcountry's handler fills it once the server replies.
			countryadapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_item);
			countryText = (Spinner) theLayout.findViewById(R.id.bankcountry);
			countryadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			// Extras are read only on the first view creation; a missing "address" or "id" makes
			// replace throw on null, and the catch leaves that field null.
			Bundle extras = getActivity().getIntent().getExtras();
			if(extras != null && !intentsadded){


				try {
					intentphonenumber=extras.getString("address").replace(" ", "");
				} catch (Exception e) {
				}


				try {
					intentmoneyid=extras.getString("id").replace(" ", "");
				} catch (Exception e) {
				}

				intentsadded=true;	

			}

			// Read here as well so the field is already set when the button listeners are
			// attached.
			storedDefaultCountryCodePreference=settingsActivity.getString("DefaultCountry", "");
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
			// Starts the country request every time the view is created.
			getcountry();
		}


		return theLayout;

	}
	

	/**
	 * Needs a default country, because it supplies the prefix for local numbers; without one the
	 * settings prompt is shown instead. After validation, the field values are captured as finals
	 * for the saved record, and a thread posts the encrypted payload with serviceid included.
	 */
	public void transfer(){
		if (!storedDefaultCountryCodePreference.equalsIgnoreCase("")) 
		{
			if (checkentryfieldssend()) {
				// These captured copies go into the stored record, while the thread below reads
				// the views again for the payload.
				final String amount =amountText.getText().toString();
				final String bankname = banknameText.getText().toString();
				final String recipphone =recipientphoneText.getText().toString();
				final String branch = bankbranchText.getText().toString();
				final String accountname = accountnameText.getText().toString();
				final String country = countryText.getSelectedItem().toString();
				final String accountnumber = accountnumberText.getText().toString();
				final String branchcode = bankbranchcodeText.getText().toString();

				
				final MaterialDialog pd =  new MaterialDialog.Builder(getActivity())
				.contentColorRes(R.color.primarytext)
				.content("communicating with server...")
				.progress(true, 0)
				.autoDismiss(false)
				.show();

				// Created on the calling UI thread, so handleMessage can show dialogs; the
				// getActivity null check stops work once the fragment is detached.
				final Handler myhandler = new Handler() {

					public void handleMessage(android.os.Message msg) {

						pd.cancel();
						if (getActivity() == null) return;
						// An empty list means the request or the parsing failed, since the thread
						// adds nothing in those cases.
						if (!mylist.isEmpty()) {
							dialog_title=getString(R.string.info_title);
							HashMap<String, String> Whatresult=mylist.get(0);
							String status=Whatresult.get("status").toString();
							final String result=Whatresult.get("result").toString();

							// Status "0" is success, and the server's result text is stored as the
							// record's packetid.
							if (status.equalsIgnoreCase("0")) {
								((GeneralDialogFragmentActivity)getActivity()).mBackgroundChatSender.mChatSenderHandler.postAtFrontOfQueue(new Runnable() {
									public void run() {
										((GeneralDialogFragmentActivity)getActivity()).mChatSenderHandler.post(new Runnable() {
											public void run() {
												try {
													ContentValues values =new ContentValues();

													// "yy/MM/dd HH:mm" is the readable date; datemilli
													// and readdate hold epoch milliseconds.
													SimpleDateFormat sdformatter=new SimpleDateFormat("yy/MM/dd HH:mm");

													values.put("amount", amount);
													values.put("deliverystatus","pending");
													values.put("read","read");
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
													
													values.put("date", sdformatter.format(new Date()));
													values.put("datemilli",String.valueOf((new Date()).getTime()));
													// Any exception during the insert is swallowed, and
													// then the activity stays open.
													getActivity().getContentResolver().insert(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, values);
													Log.d("money transaction saved",amount);
													getActivity().finish();
												} catch (Exception e) {
												}
											}
										});
									}
								});
							}
							else{
								// A non-zero status shows the server's own result text in an info
								// dialog.
								dialog_message = Whatresult.get("result").toString();
								try {
									myDialog(0);
								} catch (Exception e) {
								}
							}
						}
						else{
							dialog_message="Unable to Connect to Tana Server";
							try {
								myDialog(0);
							} catch (Exception e) {
							}
						}
					}
				};

				final Thread mycheckUpdate = new Thread() {

					public void run(){


						String to =recipphone;

						String whatcode = storedDefaultCountryCodePreference;
						// Removes parentheses, hyphens and spaces, so "(071) 234-5678" becomes
						// "0712345678".
						to=to.replace("(", "");to=to.replace(")", "");;to=to.replace(")", "");to=to.replace("-", "");to=to.replace(" ", "");
						// A leading "00" is dropped ("00254712" becomes "254712"), and a single
						// leading 0 is replaced by the default country code (with "254",
						// "0712345678" becomes "254712345678"); numbers without a leading 0 are
						// left unchanged.
						if (to.startsWith("0")){
							if(to.startsWith("00")) {
								to=to.replaceFirst("00", "");
							}
							else {
								to=to.replaceFirst("0", whatcode);
							}
						}


						// Clearing first keeps an earlier call's results from being read as this
						// call's reply.
						mylist.clear();
						sendjson=new JSONObject();
						try {
							// Each value is encrypted and then hex-encoded; if any step throws,
							// the remaining keys are left out and the partial object is still
							// sent.
							sendjson.put("user", TanaMCrypt.bytesToHex(mcrypt.encrypt(usern)));
							sendjson.put("type", TanaMCrypt.bytesToHex(mcrypt.encrypt("bank")));
							sendjson.put("amount", TanaMCrypt.bytesToHex(mcrypt.encrypt(amountText.getText().toString())));
							sendjson.put("recipientphone", TanaMCrypt.bytesToHex(mcrypt.encrypt(to)));
							sendjson.put("accountname", TanaMCrypt.bytesToHex(mcrypt.encrypt(accountnameText.getText().toString())));
							sendjson.put("accountnumber", TanaMCrypt.bytesToHex(mcrypt.encrypt(accountnumberText.getText().toString())));
							sendjson.put("branch",TanaMCrypt.bytesToHex( mcrypt.encrypt(bankbranchText.getText().toString())));
							sendjson.put("country", TanaMCrypt.bytesToHex(mcrypt.encrypt(countryText.getSelectedItem().toString())));
							sendjson.put("bankname",TanaMCrypt.bytesToHex( mcrypt.encrypt(banknameText.getText().toString())));
							// Holds the serviceid saved by the preview handler.
							sendjson.put("serviceid",TanaMCrypt.bytesToHex( mcrypt.encrypt(serviceid)));
							sendjson.put("branchcode",TanaMCrypt.bytesToHex( mcrypt.encrypt(bankbranchcodeText.getText().toString())));
						}catch (Exception e){
						}

						// A null reply makes getJSONArray throw a NullPointerException, which the
						// generic catch handles, so the list stays empty.
						JSONObject jsoNfromURL =  getJSONfromURL(getString(R.string.tana_moneytransfer), sendjson);
						try {
							JSONArray price = jsoNfromURL.getJSONArray("message");         
							// Each element of the "message" array becomes a map, and a missing key
							// stops the loop at that element.
							for (int i=0;i<price.length();i++){
								HashMap<String, String> map = new HashMap<String, String>();
								JSONObject e = price.getJSONObject(i);
								map.put("id",  String.valueOf(i));
								map.put("result", e.getString("result"));
								map.put("status", e.getString("status"));
								mylist.add(map);
							}
						}catch (JSONException e1) {

						}    
						catch (Exception e) {
						}
						// Sent on every path, so the progress dialog is always cancelled.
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
	 * Uses the same prerequisites, validation and number normalisation as transfer, but sends no
	 * serviceid and posts to the charge endpoint. The first result is shown whatever its status.
	 */
	public void getcharge(){
		if (!storedDefaultCountryCodePreference.equalsIgnoreCase("")) 
		{
			if (checkentryfieldssend()) {
				
				final MaterialDialog pd =  new MaterialDialog.Builder(getActivity())
				.contentColorRes(R.color.primarytext)
				.content("communicating with server...")
				.progress(true, 0)
				.autoDismiss(false)
				.show();
				
				
				final Handler senderidhandler = new Handler() {
					public void handleMessage(Message msg) {
						// The whole handler is wrapped in a try block, so calls like getString on
						// a detached fragment fail silently.
						pd.cancel();

						try {
							if (!pricelist.isEmpty()) {
								dialog_title=getString(R.string.info_title);
								HashMap<String, String> Whatresult=pricelist.get(0);
								// Status is not checked, so both a quoted charge and a server
								// error appear in the same info dialog.
								dialog_message=Whatresult.get("result").toString();
								myDialog(0);

							}
							else{
								dialog_message="Unable to Connect to Tana Server";
								myDialog(0);
							}
						} catch (Exception e) {
						}
					}
				};
				
				Thread checksenderid = new Thread() {

					public void run(){
						
						// The view is read on the background thread at the moment of sending.
						String to = recipientphoneText.getText().toString();

						final String whatcode = storedDefaultCountryCodePreference;
						to=to.replace("(", "");to=to.replace(")", "");;to=to.replace(")", "");to=to.replace("-", "");to=to.replace(" ", "");
						if (to.startsWith("0")){
							if(to.startsWith("00")) {
								to=to.replaceFirst("00", "");
							}
							else {
								to=to.replaceFirst("0", whatcode);
							}
						}

						
						// Cleared before the request so stale entries from a preview are not
						// shown.
						pricelist.clear();
						sendjson=new JSONObject();
						try {
							sendjson.put("user", TanaMCrypt.bytesToHex(mcrypt.encrypt(usern)));
							sendjson.put("type", TanaMCrypt.bytesToHex(mcrypt.encrypt("bank")));
							sendjson.put("amount", TanaMCrypt.bytesToHex(mcrypt.encrypt(amountText.getText().toString())));
							sendjson.put("recipientphone", TanaMCrypt.bytesToHex(mcrypt.encrypt(to)));
							sendjson.put("accountname", TanaMCrypt.bytesToHex(mcrypt.encrypt(accountnameText.getText().toString())));
							sendjson.put("accountnumber", TanaMCrypt.bytesToHex(mcrypt.encrypt(accountnumberText.getText().toString())));
							sendjson.put("branch",TanaMCrypt.bytesToHex( mcrypt.encrypt(bankbranchText.getText().toString())));
							sendjson.put("country", TanaMCrypt.bytesToHex(mcrypt.encrypt(countryText.getSelectedItem().toString())));
							sendjson.put("bankname",TanaMCrypt.bytesToHex( mcrypt.encrypt(banknameText.getText().toString())));
							sendjson.put("branchcode",TanaMCrypt.bytesToHex( mcrypt.encrypt(bankbranchcodeText.getText().toString())));
						}catch (Exception e){
						}
						
						// Payload keys match the preview request; only the endpoint resource
						// differs.
						JSONObject jsoNfromURL =  getJSONfromURL(getString(R.string.tana_moneygetcharge), sendjson);
						try {
							JSONArray senderids = jsoNfromURL.getJSONArray("message");         
							for (int i=0;i<senderids.length();i++){
								HashMap<String, String> senderidmap = new HashMap<String, String>();
								JSONObject e = senderids.getJSONObject(i);
								
								senderidmap.put("id",  String.valueOf(i));
								senderidmap.put("result", e.getString("result"));
								senderidmap.put("status", e.getString("status"));
								
								pricelist.add(senderidmap);
							}
						}catch (JSONException e1) {
						}    catch (Exception e) {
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
	 * Runs the preview: with status "0" it stores serviceid and the result text, then opens
	 * confirmation dialog 2; any other status shows the text in an info dialog.
	 */
	public void gettransferpreview(){
		// Reset first so a failed preview cannot leave an older serviceid for a later transfer.
		serviceid="";
		if (!storedDefaultCountryCodePreference.equalsIgnoreCase("")) 
		{
			if (checkentryfieldssend()) {
				final MaterialDialog pd =  new MaterialDialog.Builder(getActivity())
				.contentColorRes(R.color.primarytext)
				.content("communicating with server...")
				.progress(true, 0)
				.autoDismiss(false)
				.show();
				
				
				final Handler senderidhandler = new Handler() {
					public void handleMessage(Message msg) {
						pd.cancel();

						try {
							if (!pricelist.isEmpty()) {
								dialog_title=getString(R.string.info_title);
								HashMap<String, String> Whatresult=pricelist.get(0);
								String status=Whatresult.get("status").toString();
								
								if (status.equals("0")) {
									
								
								// Read only on success, because only then does the confirmation
								// that leads to transfer appear.
								serviceid=Whatresult.get("serviceid").toString();
								confirmtransferdialog_message=Whatresult.get("result").toString();
								myDialog(2);
								}
								else{

									dialog_message=Whatresult.get("result").toString();
									myDialog(0);
								}
							}

							else{
								dialog_message="Unable to Connect to Tana Server";
								myDialog(0);
							}
						} catch (Exception e) {
						}
					}
				};

				Thread checksenderid = new Thread() {

					public void run(){


						String to = recipientphoneText.getText().toString();

						final String whatcode = storedDefaultCountryCodePreference;
						to=to.replace("(", "");to=to.replace(")", "");;to=to.replace(")", "");to=to.replace("-", "");to=to.replace(" ", "");
						if (to.startsWith("0")){
							if(to.startsWith("00")) {
								to=to.replaceFirst("00", "");
							}
							else {
								to=to.replaceFirst("0", whatcode);
							}
						}

						
						pricelist.clear();
						sendjson=new JSONObject();
						try {
							sendjson.put("user", TanaMCrypt.bytesToHex(mcrypt.encrypt(usern)));
							sendjson.put("type", TanaMCrypt.bytesToHex(mcrypt.encrypt("bank")));
							sendjson.put("amount", TanaMCrypt.bytesToHex(mcrypt.encrypt(amountText.getText().toString())));
							sendjson.put("recipientphone", TanaMCrypt.bytesToHex(mcrypt.encrypt(to)));
							sendjson.put("accountname", TanaMCrypt.bytesToHex(mcrypt.encrypt(accountnameText.getText().toString())));
							sendjson.put("accountnumber", TanaMCrypt.bytesToHex(mcrypt.encrypt(accountnumberText.getText().toString())));
							sendjson.put("branch",TanaMCrypt.bytesToHex( mcrypt.encrypt(bankbranchText.getText().toString())));
							sendjson.put("country", TanaMCrypt.bytesToHex(mcrypt.encrypt(countryText.getSelectedItem().toString())));
							sendjson.put("bankname",TanaMCrypt.bytesToHex( mcrypt.encrypt(banknameText.getText().toString())));
							sendjson.put("branchcode",TanaMCrypt.bytesToHex( mcrypt.encrypt(bankbranchcodeText.getText().toString())));
						}catch (Exception e){
						}
						
						JSONObject jsoNfromURL =  getJSONfromURL(getString(R.string.tana_moneygettransferpreview), sendjson);
						try {
							JSONArray senderids = jsoNfromURL.getJSONArray("message");         
							for (int i=0;i<senderids.length();i++){
								HashMap<String, String> senderidmap = new HashMap<String, String>();
								JSONObject e = senderids.getJSONObject(i);
								
								senderidmap.put("id",  String.valueOf(i));
								senderidmap.put("result", e.getString("result"));
								senderidmap.put("status", e.getString("status"));
								// If an entry lacks "serviceid", getString throws and the loop
								// stops; when that is the first entry the list is empty and the
								// connection error is shown.
								senderidmap.put("serviceid", e.getString("serviceid"));
								pricelist.add(senderidmap);
							}
						}catch (JSONException e1) {
						}    catch (Exception e) {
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
	 * Clears the adapter, then asks the server for countries, sending only the user and type. When
	 * the first entry has status "0", the handler adds every entry's result to the adapter;
	 * otherwise dialog 1 closes the activity.
	 */
	public void getcountry(){

		countryadapter.clear();
		final Handler senderidhandler = new Handler() {
			public void handleMessage(Message msg) {
				

				try {

					if (!countrylist.isEmpty()) {
						dialog_title=getString(R.string.info_title);

						String single_senderid;
						HashMap<String, String> Whatresult=countrylist.get(0);
						String status=Whatresult.get("status").toString();
						if (status.equals("0")) {
							// Only the first entry's status is checked; every later entry is added
							// as given.
							for (int i=0;i<countrylist.size();i++){
								 single_senderid = countrylist.get(i).get("result").toString();

							
								countryadapter.add(single_senderid);
							}
							// The adapter is set again after filling so the spinner shows the new
							// items.
							countryText.setAdapter(countryadapter);
							
						}
						else{

							dialog_message = "Unable to Connect to Tana Server";
							try {
								myDialog(1);
							} catch (Exception e) {
							}
						}
					}
					else{
						dialog_message = "Unable to Connect to Tana Server";
						try {
							myDialog(1);
						} catch (Exception e) {
						}
					}
				} catch (Exception e) {
				}
			}
		};
		Thread checksenderid = new Thread() {

			public void run(){
	
				countrylist.clear();
				// Uses the shared sendjson field like the other requests.
				sendjson=new JSONObject();
				try {
					sendjson.put("user", TanaMCrypt.bytesToHex(mcrypt.encrypt(usern)));
					sendjson.put("type", TanaMCrypt.bytesToHex(mcrypt.encrypt("bank")));
				}catch (Exception e){
				}
				
				JSONObject jsoNfromURL =  getJSONfromURL(getString(R.string.tana_moneygetbankcountry), sendjson);
				try {
					JSONArray senderids = jsoNfromURL.getJSONArray("message");         
					for (int i=0;i<senderids.length();i++){
						HashMap<String, String> senderidmap = new HashMap<String, String>();
						JSONObject e = senderids.getJSONObject(i);
						
						senderidmap.put("id",  String.valueOf(i));
						senderidmap.put("result", e.getString("result"));
						senderidmap.put("status", e.getString("status"));
						
						
						countrylist.add(senderidmap);
					}
				}catch (JSONException e1) {
				}    catch (Exception e) {
				}
				senderidhandler.sendEmptyMessage(0);  
			}
		};
		checksenderid.start();
		// Attached right away, while still empty, so the spinner has an adapter before the reply
		// arrives.
		countryText.setAdapter(countryadapter);
	}
	

	
	
	/**
	 * Blocking POST, so callers run it off the main thread, as every caller here does. The JSON
	 * text travels as the single form field "message". Returns the parsed reply on a 2xx response;
	 * on a non-2xx response or any exception (timeout, bad JSON) it returns null.
	 */
	public JSONObject getJSONfromURL(String httplink, JSONObject json)
	{	
		JSONObject jArray = null;
		//http post
		try{

			
			// A new client per call with a four-second connect timeout.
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
			// A non-2xx response leaves jArray null, the same result as a failure.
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
