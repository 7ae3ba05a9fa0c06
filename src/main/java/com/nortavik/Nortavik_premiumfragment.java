/*
 * Composes an SMS that is sent through a remote HTTP service and keeps the device's SMS store in
 * step with it. Recipients come from a contact-autocomplete token field, the contact picker, or
 * the launching intent. The text comes from an EditText whose smiley image spans getnoSmiledText
 * turns back into text codes in the shared buffer resulta before each send, price check or draft
 * save. Network calls run on worker threads that fill mylist, pricelist or mysenderidlist, then
 * post an empty message to a Handler that reads that list on the main thread. On destroy, an
 * unsent message is stored as a draft; after a successful send, the matching drafts are deleted
 * instead.
 */
package com.nortavik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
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
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.drasarex.tana.loaders.AsyncTANAContactImageLoader;
import com.drasarex.tana.tokenautocomplete.ContactsCompletionView;
import com.drasarex.tana.tokenautocomplete.TokenAutoCompleteContactsAdapter;
import com.drasarex.tana.tokenautocomplete.TokenContact;
import com.drasarex.tana.ui.TanaGlobalSettings;
import com.drasarex.tanatrial.R;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Nortavik_premiumfragment extends Fragment implements
		FilterQueryProvider, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Request codes let onActivityResult tell the voice, contact-picker and smiley results apart;
	 * the loader id ties the contacts loader to its callbacks.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	private static final int CONTACT_PICKER_RESULT = 1001;
	private static final int CONTACTSLIST_LOADER = 68254023;
	private static final int SMILEY_PICKER_RESULT = 1014;
	/**
	 * Holds the incoming body or shared text after the smiley processor has turned its codes into
	 * image spans for the compose field.
	 */
	Spanned smileymessage;
	EditText composeText;
	ContactsCompletionView toText;
	Spinner senderidText;
	ArrayAdapter<String> senderidadapter;
	/**
	 * Shared output of getnoSmiledText, cleared and refilled on each call, so callers read it
	 * straight after the call and before any other conversion.
	 */
	SpannableStringBuilder resulta = new SpannableStringBuilder();
	/**
	 * Set once recipients from the launching intent have been added, so the data URI cannot add
	 * them again after the "address" extra has.
	 */
	private boolean intentsadded = false;
	private ProgressDialog mProgressDialog;
	private Dialog dialog = null;
	private TokenAutoCompleteContactsAdapter mContactsAdapter;
	private Cursor mContactsCursor;
	private AsyncTANAContactImageLoader mAsyncTANAContactImageLoader;
	/**
	 * An empty storedDefaultCountryCodePreference means no default country is chosen; the send
	 * button then shows dialog 3 instead of sending.
	 */
	String dialog_title, dialog_message, usern, passw, storedDefaultCountryCodePreference;
	String sendmessage;
	/**
	 * Each list holds maps with keys "id", "result" and "status", filled by a worker thread and
	 * read by that thread's Handler; a "status" of "0" marks success.
	 */
	ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> pricelist = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> mysenderidlist = new ArrayList<HashMap<String, String>>();
	String intentmessage;
	/**
	 * Stays null until a send succeeds and then holds the URI of the inserted sent row; onDestroy
	 * uses this to choose between saving a draft and deleting drafts.
	 */
	Uri DraftSavelocation;
	HashMap<String, String> countrycodes = new HashMap<String, String>();

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
	}	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The autocomplete cursor exists only once runQuery has run; any exception, including a
		// null cursor, is ignored.
		try{mContactsCursor.close();}catch(Exception hg){}
		// A configuration change recreates the screen, and the new one saves the draft.
		if(getActivity().isChangingConfigurations()) return;
		// No successful send: the current text is saved as a draft, with tokens and typed numbers
		// joined into the address.
		if (DraftSavelocation == null) {
			String sentto = getnumberfromTokenAutoCompleteField();
			try{
				getnoSmiledText(composeText.getText());
				sendmessage = resulta.toString();
			}catch(Exception hh){}

			// Nothing is written when the message is empty, so an untouched screen leaves no draft
			// behind.
			if (!TextUtils.isEmpty(sendmessage)) {
				ContentValues values = new ContentValues();
				values.put("address", sentto);
				values.put("body", sendmessage);
				// In the SMS provider, type "3" is a draft and type "2" (used after sending) is a
				// sent message.
				values.put("type", "3");

				// Mirrors the draft into the aggregator's details table, which is keyed by the SMS
				// row id in "thirdpartyid".
				ContentValues aggvalues = new ContentValues();
				aggvalues.put("username",sentto);
				aggvalues.put("msg", sendmessage);

				// When the screen was opened with a body, it may be reopening an existing draft. A
				// draft whose body starts with that text is updated in place, in both the
				// aggregator table and the SMS provider, rather than duplicated.
				if (!TextUtils.isEmpty(intentmessage)) {
					Uri theuri2 = Uri.parse("content://sms/");
					Cursor drafta = getActivity().getContentResolver().query(theuri2, null,
							"type =? and body like ? ",
							new String[] {"3", intentmessage.concat("%") },
							null);
					// moveToLast takes the last matching row in the provider's default order; with
					// no match a new draft is inserted.
					if (drafta.moveToLast()) {
						try{
						String did = drafta.getString(drafta.getColumnIndex("_id")).toString();						
						getActivity().getContentResolver().update(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, aggvalues, 
								"thirdpartyid=? and type =? and typeextra =?", new String[]{did,"sms",AggregatorTableValues.DRAFT});
						getActivity().getContentResolver().update(theuri2, values, "_id =?", new String[]{did});
						}catch(Exception h){h.printStackTrace();}
					} else {
						getActivity().getContentResolver().insert(
								Uri.parse("content://sms/"), values);
					}
					try{drafta.close();}catch(Exception d){}
				} else {
					getActivity().getContentResolver().insert(
							Uri.parse("content://sms/"), values);
				}
			}
		} else {
			// With no incoming body only the drafts of the sent text match.
			if(TextUtils.isEmpty(intentmessage))
				intentmessage = sendmessage;
			// A successful send leaves drafts behind. Every draft whose body starts with the
			// incoming text or the sent text is deleted, newest first; for example, an incoming
			// "Hi" matches a draft "Hi there".
			Uri deldrafturi, drafturi = Uri.parse("content://sms/");
			Cursor draftc = getActivity().getContentResolver().query(
					drafturi, null,
					"type =? and (body like ? or body like ?) ", new String[] {"3", intentmessage.concat("%"), sendmessage.concat("%") },
					"date desc");
			if (draftc.moveToFirst()) {
				do {
					try {
						String lastdraftid = draftc.getString(
						draftc.getColumnIndex("_id"))
								.toString();
						// Each draft is deleted through its own row URI, so a failure on one row
						// does not stop the loop.
						deldrafturi = Uri.parse("content://sms/"+lastdraftid);
						try{getActivity()
								.getContentResolver()
								.delete(deldrafturi,null,null);
						}catch(Exception a){a.printStackTrace();}
					} catch (Exception az) {
					}

				} while (draftc.moveToNext());
			}
			try{draftc.close();}catch(Exception degd){}
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Posts the JSON as a single form field named "message" with a four-second connect timeout. It
	 * returns the parsed reply, or null on a non-success status or on any exception. Callers then
	 * fail on json.getJSONArray, swallow that failure and leave their list empty. It blocks, and
	 * is only called from worker threads.
	 */
	public JSONObject getJSONfromURL(String httplink, JSONObject json) {
		JSONObject jArray = null;
		String result = null;

		try {
			final OkHttpClient client = new OkHttpClient();
			client.setConnectTimeout(4, TimeUnit.SECONDS);
			RequestBody formBody = new FormEncodingBuilder()
					.add("message", json.toString())
					.build();
			Request request = new Request.Builder()
					.url(httplink)
					.header("Content-type","application/json; charset=iso-8859-1")
					.post(formBody)
					.build();

			Response response = client.newCall(request).execute();
			// On failure the body is closed so the connection is released even though it is never
			// read.
			if (response.isSuccessful()) {
				result=response.body().string();
				jArray = new JSONObject(result);
			}
			else response.body().close();

		}		
			catch (Exception e) {
			Log.e("log_tag", "Error in http connection " + e.toString());

		}

		return jArray;
	}

	/**
	 * Checks only the recipients, shows any errors as a long toast and returns false; it also
	 * stores the text in dialog_message. A null or empty recipient string gives the "cannot be
	 * empty" error. Otherwise dashes, parentheses, commas and spaces are stripped before the digit
	 * check; for example, "+1 (555) 123-4567" becomes "+15551234567" and passes.
	 */
	public boolean checkentryfieldssend() {
		String to = getnumberfromTokenAutoCompleteField();
		String msg = sendmessage;
		String recerror = "", Errorcount = "";

		if (TextUtils.isEmpty(to)) {
			// add error message for to address field
			if (TextUtils.isEmpty(recerror)) {
				Errorcount = Errorcount + "Recipient Number cannot be empty"
						+ " \n";
			}
		} else {
			if(to.contains("+"))
			to = to.replace("\\+", "");
			// After stripping, only digits, commas and plus signs may remain.
			if (!to.replace("-","").replace(")", "").replace("(", "").replace(",", "").replace(" ", "").matches("^[0-9,\\+]+$")) {
				Errorcount = Errorcount
						+ "Recipient Number should be digits only" + " \n";
			}
		}
		if (!TextUtils.isEmpty(Errorcount)) {
			Context context = getActivity().getApplicationContext();
			dialog_message = Errorcount;
			CharSequence text = dialog_message;
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
			return false;
		}
		return true;
	}

	/**
	 * Requires a non-empty sendmessage and reports its absence the same way checkentryfieldssend
	 * does, through a toast.
	 */
	public boolean checkentryfieldsdraft() {
		String msg = sendmessage;
		String comperror = "", Errorcount = "";
		if (TextUtils.isEmpty(msg) && TextUtils.isEmpty(comperror)) {
			// add error message body text field
			Errorcount = Errorcount + "Message field cannot be empty" + " \n";
		}
		if (!TextUtils.isEmpty(Errorcount)) {
			Context context = getActivity().getApplicationContext();
			dialog_message = Errorcount;
			CharSequence text = dialog_message;
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
			return false;
		}
		return true;
	}
	
	/**
	 * Id 0 shows dialog_title and dialog_message, which callers set just before the call. Id 3
	 * offers to open settings, and id 6 is a non-cancelable connection error whose Ok button
	 * closes the activity. Any other id shows nothing.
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
			.content("Unable to connect to server. Check your data connection for internet")
			.positiveText("Ok")
			.cancelable(false)
			.titleColorRes(R.color.primarycolor)
			.title("Connection Error")
			.callback(new MaterialDialog.ButtonCallback() {						
				@Override
				public void onPositive(MaterialDialog dialog) {
					getActivity().finish();
				}						
			})
			.show();
			break;

		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Reading the preference again here lets the send button work after the user returns from
		// the settings screen that dialog 3 opens, without rebuilding the view.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		storedDefaultCountryCodePreference = preferences.getString("DefaultCountry", "");
	}

	/**
	 * Runs after onCreateView, so toText is already bound when its adapter is set up.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		mAsyncTANAContactImageLoader = new AsyncTANAContactImageLoader(getActivity(), getResources().getDrawable(R.drawable.picture_blank_square));
		mContactsAdapter = new TokenAutoCompleteContactsAdapter(getActivity(), null, mAsyncTANAContactImageLoader, R.layout.contact_item, new String[] {"display_name"},new int[] {R.id.ContactName});            
		// Typed text is filtered through runQuery below; the loader started at the end supplies
		// the adapter's first cursor through onLoadFinished.
		mContactsAdapter.setFilterQueryProvider(this);
		// Suggestions appear from the fourth typed character, duplicate recipients are refused,
		// and clicking a token removes it.
		toText.setThreshold(4);                
		toText.allowDuplicates(false);                
		toText.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);               
		toText.setAdapter(mContactsAdapter);
		getLoaderManager().initLoader(CONTACTSLIST_LOADER, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{   
		LinearLayout theLayout = null;		

		setHasOptionsMenu(true);

		// With no container there is no view, so null is returned and none of the fields below are
		// bound.
		if (container == null)
		{            
			return theLayout;
		}       

		theLayout = (LinearLayout) inflater.inflate(R.layout.tana_smsnew, container, false);

		TextView header_title = (TextView) theLayout.findViewById(R.id.dialog_title);
		header_title.setText("SMS via TANA Account");

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The stored credentials go into every request, including the sender-id fetch started a
		// few lines below.
		usern = preferences.getString("username", "");
		passw = preferences.getString("password", "");

		senderidadapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
		senderidText = (Spinner) theLayout.findViewById(R.id.spinner1);
		senderidadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Fetches the sender ids in the background and fills the spinner when the reply arrives.
		getsenderids();

		composeText = (EditText) theLayout.findViewById(R.id.editText2);

		toText = (ContactsCompletionView) theLayout.findViewById(R.id.MultiAutoCompleteTextView1);
		

		// The "address" extra is comma-separated with its spaces removed, and each part becomes a
		// token that uses the number as its name. For example, "555 1234,5556789" gives the tokens
		// "5551234" and "5556789".
		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null && !intentsadded) {
			try {
				String numto = extras.getString("address").replace(" ", "");
				String[] addt = numto.split(",");
				for (int s = 0; s < addt.length; s++) {
					TokenContact tc = new TokenContact(addt[s],addt[s],null,null);
                    toText.addObject(tc);
				}
				intentsadded = true;
			} catch (Exception f) {

			}
			try {
				// The body is shown with its smiley codes turned into images. The raw text is kept
				// in intentmessage so that onDestroy can match an existing draft.
				smileymessage = Tana_smileyprocessor.getSmiledText(getActivity().getApplicationContext(),
						extras.getString("body"));
				composeText.setText(smileymessage);
				intentmessage = extras.getString("body");
			} catch (Exception h) {

			}
		}

		Intent extintent = getActivity().getIntent();
		try {
			// Shared text replaces any body extra; when EXTRA_TEXT is absent, toString on null
			// throws and the block is skipped.
			String sharedText = extintent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();

			if (sharedText != null) {
				smileymessage = Tana_smileyprocessor.getSmiledText(getActivity().getApplicationContext(),
						sharedText);
				composeText.setText(smileymessage);
				intentmessage = sharedText;
			}
		} catch (Exception g) {

		}

		try {

			// A data URI such as sms:5551234 yields "5551234". It is only used when no recipients
			// were added from extras.
			String sharedAddress = extintent.getData().getSchemeSpecificPart();

			if (sharedAddress != null && !intentsadded) {
				String numto = sharedAddress.replace(" ", "");
				String[] addt = numto.split(",");
				for (int s = 0; s < addt.length; s++) {
					TokenContact tc = new TokenContact(addt[s],addt[s],null,null);
                    toText.addObject(tc);
				}
				intentsadded = true;
			}

		} catch (Exception m) {

		}

		storedDefaultCountryCodePreference = preferences.getString("DefaultCountry", "");


		// Add the recipient button with a click listener
		final ImageView sendButton = (ImageView) theLayout.findViewById(R.id.button2);
		// The send flow checks the default country, converts the text, validates the recipients
		// and reads the selected sender id. It then posts to the send URL on a worker thread and
		// handles the reply on the main thread.
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!storedDefaultCountryCodePreference.equalsIgnoreCase(""))
				{

					String sendname=null;
					final Spinner sendername = (Spinner) getView().findViewById(R.id.spinner1);
					EditText msgText = (EditText) getView().findViewById(R.id.editText2);

					// Smiley images must become text codes before validation and sending, because
					// only the plain text in resulta is sent.
					getnoSmiledText(msgText.getText());
					sendmessage=resulta.toString();

					if(checkentryfieldssend())
					{
						try{
							sendname=sendername.getSelectedItem().toString();
						}catch(Exception yu) {							
						}

						// Without a selected sender id, which happens when the sender-id list
						// failed to load, the connection-error dialog is shown instead.
						if(sendname!=null)
						{
							final MaterialDialog pd = new MaterialDialog.Builder(getActivity())
							.content("communicating with server...")
							.progress(true, 0)
							.autoDismiss(false)
							.show();					

							// Created in the click handler, on the main thread, so handleMessage
							// runs there. The getActivity check skips the result if the fragment
							// was detached while the request ran.
							final Handler myhandler = new Handler() {
								@Override
								public void handleMessage(Message msg) {
									pd.cancel();
									if(getActivity() == null) return;

									if(!mylist.isEmpty())
									{
										dialog_title=getString(R.string.info_title);
										HashMap<String, String> Whatresult = mylist.get(0);						
										// Only the first reply entry is read. On status "0" a sent
										// row is inserted and its URI saved, so onDestroy deletes
										// the drafts instead of saving one; the screen then
										// closes.
										if(Whatresult.get("status").toString().equalsIgnoreCase("0"))
										{
											//Sent SMS and need to save as sent

											String sentto = getnumberfromTokenAutoCompleteField();											
											ContentValues values = new ContentValues();
											values.put("address", sentto);
											values.put("body", sendmessage);
											values.put("type", "2");
											DraftSavelocation = getActivity().getContentResolver().insert(Uri.parse("content://sms/"), values);
											Toast.makeText(getActivity(), "SMS successfully sent", Toast.LENGTH_SHORT).show();
											getActivity().finish();
										}
										else
										{
											// Any other status shows the server's own result text.
											dialog_message=Whatresult.get("result").toString();
											try{ myDialog(0);}catch(Exception d){}
										}							
									}
									else
									{
										dialog_message="Unable to Connect to Tana Server";
										try{ myDialog(0);}catch(Exception d){}
									}

								}
							};

							Thread mycheckUpdate = new Thread() {
								@Override
								public void run() {							
									mylist.clear();
									String totemp = getnumberfromTokenAutoCompleteField();
									String from = sendername.getSelectedItem().toString();
									String to="";
									String storedDefaultCountryCodePreference = Nortavik_premiumfragment.this.storedDefaultCountryCodePreference;

									// Each comma-separated recipient is trimmed and formatted,
									// then joined back without a trailing comma; for example,
									// "5551234, 5556789" becomes the two formatted numbers with
									// one comma between them.
									String[] tosplit = totemp.split(",");
									//applying the number formatting code here
									for(int i=0; i<tosplit.length;i++)
									{
										tosplit[i] = AggregatorTableValues.getphonenumberformatted(tosplit[i].trim(), getActivity().getApplicationContext());
										if(i==tosplit.length-1)
										{
											to =to.concat(tosplit[i]);
										}
										else
										{
											to =to.concat(tosplit[i]).concat(",");

										}
									}
									JSONObject sendjson = new JSONObject();
									try {
										sendjson.put("user", usern);
										sendjson.put("pass",passw);
										sendjson.put("to", to);
										sendjson.put("message", sendmessage);
										sendjson.put("senderid",from);								
									} catch (Exception g) {									
									}
									try{
										// Any failure here leaves mylist empty or partly filled,
										// but the handler is still posted, so the progress dialog
										// always closes.
										JSONObject json = getJSONfromURL(getString(R.string.tana_sendsms),sendjson);
										JSONArray menuitemArray = json.getJSONArray("message");		

										for (int i = 0; i < menuitemArray.length(); i++) {
											HashMap<String, String> map = new HashMap<String, String>();							
											JSONObject e = menuitemArray.getJSONObject(i);								
											map.put("id", String.valueOf(i));
											map.put("result", e.getString("result"));
											map.put("status", e.getString("status"));									
											mylist.add(map);
										}
									}catch(JSONException ba){}catch(Exception heh){}
									myhandler.sendEmptyMessage(0);
								}												
							};
							mycheckUpdate.start();						
						}
						else
						{
							try{ myDialog(6);}catch(Exception d){}
						}
					}
				}else{myDialog(3);}
			}
		});

		final ImageView smileyButton = (ImageView) theLayout.findViewById(R.id.imageView1);
		smileyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {				
				startSmileyActivity();
			}
		});

		final ImageButton getContacts = (ImageButton) theLayout.findViewById(R.id.imageButton1);
		getContacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(Intent.ACTION_PICK,ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
				startActivityForResult(i, CONTACT_PICKER_RESULT);
			}
		});

		// The price check works like send but posts to the price URL without a sender id, reads
		// the "price" array and skips the default-country check. Both status branches show the
		// server's result text.
		final ImageView priceButton = (ImageView) theLayout.findViewById(R.id.imageView3);
		priceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {			
				EditText msgText = (EditText) getView().findViewById(R.id.editText2);

				getnoSmiledText(msgText.getText());
				sendmessage=resulta.toString();

				if(checkentryfieldssend()) {
					final MaterialDialog pd = new MaterialDialog.Builder(getActivity())
							.content("communicating with server...")
							.progress(true, 0)
							.autoDismiss(false)
							.show();			
					final Handler sendhandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							pd.cancel();									
							if(getActivity() == null) return;
									if(!pricelist.isEmpty())
									{

										dialog_title=getString(R.string.info_title);
										HashMap<String, String> Whatresult = pricelist.get(0);						
										if(Whatresult.get("status").toString().equals("0"))
										{
											dialog_message=Whatresult.get("result").toString();									
											myDialog(0);
										}
										else
										{
											dialog_message=Whatresult.get("result").toString();									
											myDialog(0);
										}							
									}
									else
									{
										dialog_message="Unable to Connect to Tana Server";
										try{ myDialog(0);}catch(Exception d){}
									}


						}
					};
					Thread sendcheckUpdate = new Thread() {
						@Override
						public void run() {							
							pricelist.clear();
							String totemp = getnumberfromTokenAutoCompleteField();
							String to="";
							String storedDefaultCountryCodePreference = Nortavik_premiumfragment.this.storedDefaultCountryCodePreference;
							String[] tosplit = totemp.split(",");
							//applying the number formatting code here
							for(int i=0; i<tosplit.length;i++)
							{
								tosplit[i] = AggregatorTableValues.getphonenumberformatted(tosplit[i].trim(), getActivity().getApplicationContext());
								if(i==tosplit.length-1)
								{
									to =to.concat(tosplit[i]);
								}
								else
								{
									to =to.concat(tosplit[i]).concat(",");
								}
							}

							JSONObject sendjson = new JSONObject();
							try {
								sendjson.put("user", usern);
								sendjson.put("pass",passw);
								sendjson.put("to", to);
								sendjson.put("message", sendmessage);							
							} catch (Exception g) {							
							}

							try{
								JSONObject json = getJSONfromURL(getString(R.string.tana_pricecheck),sendjson);
								JSONArray menuitemArray = json.getJSONArray("price");		

								for (int i = 0; i < menuitemArray.length(); i++) {
									HashMap<String, String> map = new HashMap<String, String>();							
									JSONObject e = menuitemArray.getJSONObject(i);								
									map.put("id", String.valueOf(i));
									map.put("result", e.getString("result"));
									map.put("status", e.getString("status"));									
									pricelist.add(map);
								}
							}catch(JSONException ba){}catch(Exception heh){}
							sendhandler.sendEmptyMessage(0);
						}												
					};
					sendcheckUpdate.start();
				}
			}
		});
		return theLayout;
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {

		// Voice results list up to five phrases; tapping one appends it to the compose field, and
		// Retry starts recognition again.
		if (reqCode == VOICE_RECOGNITION_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// Populate the wordsList with the String values the recognition engine thought it heard
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Results");
				builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						dialog.dismiss(); 												
					}
				});

				builder.setPositiveButton("Retry",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						dialog.dismiss();
						startVoiceRecognitionActivity();

					}
				});
				final ListView mList = new ListView(getActivity());
				mList.setAdapter(new ArrayAdapter(getActivity(), R.layout.main, R.id.textView1, matches));
				builder.setView(mList);
				dialog = builder.create();
				dialog.show();

				mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView < ? > arg0,
							View view, int position, long id) {
						String selectedFromList = (mList.getItemAtPosition(position).toString());
						TextView textcompose = (TextView) getView().findViewById(R.id.editText2);
						textcompose.append(selectedFromList);										
						dialog.dismiss();
					}
				});
			}
		}
		// The parent is called between the voice branch and the others, so the order of the
		// branches does not change any result.
		super.onActivityResult(reqCode, resultCode, data);

		if (reqCode == SMILEY_PICKER_RESULT) {
			if (resultCode == Activity.RESULT_OK) {
				EditText smileymsg = (EditText) getView().findViewById(R.id.editText2);

				Bundle extras = data.getExtras(); 
				if (extras != null) {
					// The "smiley" extra is a drawable resource id. The ImageGetter ignores the
					// source string and returns that drawable at its intrinsic size.
					final Integer smiley = extras.getInt("smiley");
					Spanned st = smileymsg.getText();

					SpannableStringBuilder result = new SpannableStringBuilder();
					Html.ImageGetter imageGetter = new Html.ImageGetter() {
						public Drawable getDrawable(String source) {
							Drawable d = getResources().getDrawable(smiley);
							d.setBounds(0, 0, d.getIntrinsicWidth(),
									d.getIntrinsicHeight());
							return d;
						}
					};

					// The src value is only the drawable's toString, which the ImageGetter above
					// never reads.
					Spanned cs = Html.fromHtml("<img src='" + getResources().getDrawable(smiley) + "'/>", imageGetter,null);

					result.append(st);
					// The image is inserted at the cursor, but appended when the text is empty or
					// the cursor is at the end; the cursor then moves to the end.
					if (result.length() != 0
							&& smileymsg.getSelectionStart() != smileymsg
							.length()) {
						result.insert(smileymsg.getSelectionStart(), cs);
					} else {
						result.append(cs);

					}
					smileymsg.setText(result);
					smileymsg.setSelection(smileymsg.length());

				}
			}
		}

		if (resultCode == Activity.RESULT_OK) {

			switch (reqCode) {
			// The contact picker returns a phone row. Its number, display name, id and lookup key
			// become a token; any failure adds nothing, and the cursor is still closed.
			case (CONTACT_PICKER_RESULT):			
				Cursor cursor = null;
				try{
					// The picker returns a Phone data row, so its last path segment is that row's
					// _id.
					String id = data.getData().getLastPathSegment();
					cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "_id = ? ",new String[]{ id },null);				
					final int numberIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

					if (cursor.moveToFirst()) {											
						String tokennum = cursor.getString(numberIdx);
						String tokenname = cursor.getString(cursor.getColumnIndex("display_name"));
						String tokenphonelookupkey = cursor.getString(cursor.getColumnIndex("lookup"));
						TokenContact tc = new TokenContact(tokenname, tokennum, id, tokenphonelookupkey);
						ContactsCompletionView numberEditText = (ContactsCompletionView) getView().findViewById(R.id.MultiAutoCompleteTextView1);								
						numberEditText.addObject(tc);
					}
				}catch(Exception g){}	
				finally{
					if (cursor != null) {											
						cursor.close();											
					}
				}									
			}
		}
	}

	/**
	 * Asks for free-form speech with at most five results, which come back under the voice request
	 * code.
	 */
	private void startVoiceRecognitionActivity() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
				getClass().getPackage().getName());
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Add text from Speech");
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}

	private void startSmileyActivity() {
		Intent intent = new Intent(getActivity().getApplicationContext(),Tana_smileyActivity.class);
		startActivityForResult(intent, SMILEY_PICKER_RESULT);
	}

	/**
	 * Each ImageSpan in the text is compared with every emoticon drawable. On a match, the span's
	 * range in resulta is replaced by that emoticon's key, and the next span is checked. The
	 * result is read from resulta; the return value is always false.
	 */
	public boolean getnoSmiledText(Spanned cs) {

		Tana_smileyprocessor tr = new Tana_smileyprocessor();
		LinkedHashMap<String, Integer> emots = Tana_smileyprocessor.getemoticons();
		ImageSpan[] y = cs.getSpans(0, cs.length(), ImageSpan.class);

		// Clearing first keeps text from an earlier call out of the result.
		resulta.clear();
		resulta.append(cs);

		for (int cnt = 0; cnt < y.length; cnt++) {
			for (Map.Entry<String, Integer> entry : emots.entrySet()) {
				boolean g = tr.compareImageSpans(new ImageSpan(getResources().getDrawable(entry.getValue())),y[cnt]);
				if (g) {
					String smileycode = entry.getKey();

					int gg = cs.getSpanStart(y[cnt]);
					int vd = cs.getSpanEnd(y[cnt]);

					resulta.replace(gg, vd, "");
					resulta.insert(gg, smileycode);
					// From the first replacement on, cs points at resulta, so later span positions
					// are read from the edited buffer. A one-character image replaced by a
					// two-character key shifts later spans right by one.
					cs = resulta;

					break;
				}
			}
		}
		return false;
	}

	/**
	 * Typed numbers come first, then the number of each token with its spaces removed. The
	 * combined list goes through removeUniversalduplicates. Returns null when there is neither a
	 * valid typed number nor a token with a number.
	 */
	public String getnumberfromTokenAutoCompleteField()
	{
		String to = null;

		// Of the text typed but not turned into tokens, every part that is a valid phone number
		// is kept.
		String nontokennum = toText.getText().toString().replace(",,", "").trim();	
		if(!TextUtils.isEmpty(nontokennum)){
			String[] vsplit = nontokennum.split(",");					

			for(int x=0;x<vsplit.length;x++)
			{
				if(AggregatorTableValues.isvalidphonenumber(vsplit[x], getActivity().getApplicationContext()))
				{
					// The first valid part starts the list, and each later part is added after a
					// comma.
					to = (to == null) ? vsplit[x] : to.concat(",").concat(vsplit[x]);
				}							
			}
		}
		List<Object> toobjectstemp = toText.getObjects();
		int toobcount = toobjectstemp.size();

		for(int u=0;u<toobcount;u++)
		{
			String tokennum;
			Object temp = toobjectstemp.get(u);
			// Tokens are usually TokenContact objects; any other object is taken as a plain number
			// string.
			if (temp instanceof TokenContact) {
				TokenContact tokenc = (TokenContact)toobjectstemp.get(u);
				tokennum = tokenc.getNumber();
			}
			else
			{
				tokennum = (String)toobjectstemp.get(u);
			}

			if(tokennum != null ) {
				tokennum = tokennum.trim().replace(" ", "");

				if(to == null) {
					to = tokennum;
				}
				else {
					to = to.concat(",")
							.concat(tokennum);
				}
			}
		}
		if(!TextUtils.isEmpty(to))
		{				
			to = AggregatorTableValues.removeUniversalduplicates(to);
		}
		return to;
	}

	/**
	* Processes a given CharSequence as the search filter
	*
	* @param constraint The search text to search for
	* @return Cursor of search results
	*/
	@Override
	public Cursor runQuery(CharSequence constraint) {
		// Builds a GLOB pattern for display names. A digit is replaced by its t9lookup entry, c -
		// '0' being the digit's value, so '2' uses t9lookup[2]. A letter becomes a case-insensitive
		// class, so "ab" gives "[aA][bB]*".
		if (constraint != null && constraint.length() != 0) {
			String[] t9Lookup = getResources().getStringArray(R.array.t9lookup);
			StringBuilder builder = new StringBuilder();

			String constraintString = constraint.toString();
			int constraintLength = constraintString.length();

			for (int i = 0; i < constraintLength; i++) {
                char c = constraintString.charAt(i);
                if (c >= '0' && c <= '9') {
                    // Digits index t9Lookup by their value, so the array must hold at least ten
                    // entries.
                    builder.append(t9Lookup[c - '0']);
                } else if (c == '+') {
                    builder.append(c);
                } else {
                    builder.append("["
                            + Character.toLowerCase(c) + Character.toUpperCase(c) + "]");
                }
            }
			Uri contentUri = ContactsContract.Contacts.CONTENT_URI;
			String prefix = "";
			String whereStmt = "(has_phone_number = 1) AND display_name GLOB ?";
			// The trailing "*" makes the pattern a prefix match on display names, limited to
			// contacts that have a phone number.
			String[] whereArgs = {prefix + builder.toString() + "*"};

			// Starred contacts come first, then the most contacted, then the most recently
			// contacted, then names in alphabetical order.
			StringBuilder orderByBuilder = new StringBuilder();
			orderByBuilder.append("starred");
			orderByBuilder.append(" DESC");

			orderByBuilder.append(',');
			orderByBuilder.append("times_contacted");
			orderByBuilder.append(" DESC");

			orderByBuilder.append(',');
			orderByBuilder.append("last_time_contacted");
			orderByBuilder.append(" DESC");

			orderByBuilder.append(", ");
			orderByBuilder.append("display_name");

			// Each query replaces mContactsCursor, and onDestroy closes only the last one.
			mContactsCursor = getActivity().getContentResolver().query(
					contentUri,
					TokenAutoCompleteContactsAdapter.PROJECTION,
					whereStmt,
					whereArgs,
					orderByBuilder.toString());
			return mContactsCursor;
			} else {
				// An empty constraint lists every contact with a phone number, starred ones first
				// and then by name.
				mContactsCursor = getActivity().getContentResolver().query(
						ContactsContract.Contacts.CONTENT_URI,
						TokenAutoCompleteContactsAdapter.PROJECTION,
						"has_phone_number=1",
						null,
						"starred DESC, display_name");
				return mContactsCursor;
			}
			}

			@Override
			public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
			Loader<Cursor> loader;
			switch (arg0) {
				case CONTACTSLIST_LOADER:
					loader = new CursorLoader(getActivity(),
							ContactsContract.Contacts.CONTENT_URI,
							TokenAutoCompleteContactsAdapter.PROJECTION,
				// TODO: Fix this selection statement for multiple
				// phone-numbers to be included but joined so that no 
				// duplicates are shown based on display name
				"has_phone_number=1",
				null,
				"starred DESC, display_name");
			break;
			default:
				loader = null;
				break;
			}
			return loader;
			}

			@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		// The loaded cursor becomes the adapter's data, and any error during the swap is ignored.
		switch (loader.getId()) {
			case CONTACTSLIST_LOADER:
				try {
					mContactsAdapter.swapCursor(data);
				} catch (Exception yu) {
				}
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		// The adapter drops its cursor when the loader is reset, so it no longer reads from a
		// cursor the loader is about to release.
		switch (loader.getId()) {
			case CONTACTSLIST_LOADER:
				try {
					mContactsAdapter.swapCursor(null);
				} catch (Exception yu) {
				}
				break;
		}

	}

	/**
	 * Clears the spinner items and fetches the sender ids on a worker thread. When the first reply
	 * entry has status "0", every entry's result is added to the spinner; otherwise the spinner
	 * stays empty, and send then falls back to the connection-error dialog.
	 */
	public void getsenderids() {

		senderidadapter.clear();
		final Handler senderidhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try{
					if(!mysenderidlist.isEmpty())
					{
						dialog_title=getString(R.string.info_title);
						HashMap<String, String> Whatresult = mysenderidlist.get(0);						
						if(Whatresult.get("status").toString().equals("0"))
						{
							for(int i=0; i<mysenderidlist.size();i++)
							{
								String single_senderid = mysenderidlist.get(i).get("result").toString();
								senderidadapter.add(single_senderid);
							}
							senderidText.setAdapter(senderidadapter);
						}

					}
				}catch (Exception ey){}
			}
		};
		Thread checksenderid = new Thread() {
			@Override
			public void run() {
				mysenderidlist.clear();
				JSONObject sendjson = new JSONObject();
				try {
					sendjson.put("user", usern);
					sendjson.put("pass",passw);
				} catch (Exception g) {									
				}
				try{
					JSONObject json = getJSONfromURL(getString(R.string.tana_senderidsms),sendjson);
					JSONArray menuitemArray = json.getJSONArray("message");		

					for (int i = 0; i < menuitemArray.length(); i++) {
						HashMap<String, String> senderidmap = new HashMap<String, String>();							
						JSONObject e = menuitemArray.getJSONObject(i);								
						senderidmap.put("id", String.valueOf(i));
						senderidmap.put("result", e.getString("result"));
						senderidmap.put("status", e.getString("status"));									
						mysenderidlist.add(senderidmap);
					}
				}catch(JSONException ba){}catch(Exception heh){}
				// The handler is posted even when the request or parsing failed, so the spinner is
				// always set up again on the main thread.
				senderidhandler.sendEmptyMessage(0);
			}												
		};
		checksenderid.start();	
		// The empty adapter is attached at once, so the spinner is bound before the reply arrives.
		senderidText.setAdapter(senderidadapter);
	}

}
