/*
 * A screen that composes an invite SMS and sends it through a web service, keeping an unsent text
 * as a draft in the platform SMS store. Recipients enter a token field from the launching intent,
 * the contact picker, or autocomplete, which uses runQuery and a contacts loader. Before
 * validation or sending, smiley image spans in the text are turned back into text codes in
 * resulta. Network calls run on worker threads that fill mylist or mysenderidlist, then signal a
 * Handler created on the main thread, which reads the list and updates the UI. onDestroy uses
 * DraftSavelocation to decide: before a successful send it saves or updates a draft, and after one
 * it deletes the drafts that match.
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

/**
 * Acts as the FilterQueryProvider for the contacts adapter, so typed text reaches runQuery, and as
 * the loader callback that supplies the initial full contacts cursor.
 */
public class Nortavik_invitefragment extends Fragment implements FilterQueryProvider, LoaderManager.LoaderCallbacks<Cursor>
{

	String sendmessage;
	/**
	 * The default invite text, with smiley codes already rendered as images, as placed into the
	 * composer.
	 */
	Spanned smileymessage;
	String usern;
	String passw;
	EditText composeText;
	Spinner senderidText;
	ContactsCompletionView toText;
	private Cursor mContactsCursor;
	/**
	 * Stays null until the server reports a successful send, when it holds the URI of the sent-box
	 * row; onDestroy branches on it.
	 */
	Uri DraftSavelocation;
	/**
	 * Request codes that onActivityResult uses to tell the contact picker, smiley picker and
	 * speech recognizer results apart.
	 */
	private static final int CONTACT_PICKER_RESULT = 1001;
	private static final int SMILEY_PICKER_RESULT = 1014;
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	/**
	 * Shared output buffer of getnoSmiledText; callers read it straight after the call, because
	 * the method returns nothing useful.
	 */
	SpannableStringBuilder resulta = new SpannableStringBuilder();
	private TokenAutoCompleteContactsAdapter mContactsAdapter;
	
	private AsyncTANAContactImageLoader mAsyncTANAContactImageLoader;
	ArrayAdapter<String> senderidadapter;
	String storedDefaultCountryCodePreference;

	/**
	 * Body from the launching intent or shared text; it is never shown, only used as a body prefix
	 * to find an earlier draft.
	 */
	String intentmessage;
	/**
	 * Keeps recipients from being added twice when both the extras and the intent data carry
	 * addresses.
	 */
	private boolean intentsadded = false;
	private Dialog dialog = null;

	/**
	 * Filled by the send thread and read by its handler; the thread clears it before each request,
	 * so old replies never count.
	 */
	ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> adslist = new ArrayList<HashMap<String, String>>();
	/**
	 * Filled by the sender id thread and read by its handler, in the same way as mylist.
	 */
	ArrayList<HashMap<String, String>> mysenderidlist = new ArrayList<HashMap<String, String>>();
	HashMap<String, String> countrycodes = new HashMap<String, String>();
	
	String dialog_title;
	String dialog_message;
	private static final int CONTACTSLIST_LOADER = 68254023;
	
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
	public void onDestroy() 
	{
		super.onDestroy();
		
		// The cursor is null if runQuery never ran; the exception is absorbed so the rest of
		// teardown still runs.
		try
		{
			mContactsCursor.close();
		}
		catch (Exception e) 
		{
			
		}
		// A configuration change recreates the screen, and the new one saves the draft.
		if (getActivity().isChangingConfigurations()) return;
		// No successful send, so whatever is in the composer is kept as a draft.
		if (DraftSavelocation == null)
		{
			// Null when there is no recipient, in which case the draft is stored without an
			// address.
			String sentto = getnumberfromTokenAutoCompleteField();
			try
			{
				// Turns smiley images back into codes; if this throws, sendmessage keeps its
				// previous value.
				getnoSmiledText(composeText.getText());
				sendmessage = resulta.toString();
			}
			catch (Exception e) 
			{
				
			}
			//save to draft
			if (!TextUtils.isEmpty(sendmessage))
			{
				ContentValues values = new ContentValues();      
				values.put("address",sentto);      
				values.put("body", sendmessage);      
				// Type 3 is the draft box and type 2, used after a send, the sent box, in the
				// platform SMS columns.
				values.put("type", "3");   

				ContentValues aggvalues = new ContentValues();	      
				aggvalues.put("username",sentto);      
				aggvalues.put("msg", sendmessage); 
				
				if (!TextUtils.isEmpty(intentmessage))
				{
					// Finds drafts whose body starts with the incoming text; for example
					// intentmessage "Hi" matches "Hi there", and the last row returned is
					// overwritten.
					Cursor drafta = getActivity().getContentResolver().query(Uri.parse("content://sms/"), null, "type =? and body like? ", new String[] {"3", intentmessage.concat("%")}, null);
					if (drafta.moveToLast())
					{
						try
						{
							String did=drafta.getString(drafta.getColumnIndex("_id")).toString();
							// The aggregator row keyed by the SMS id is updated before the SMS row
							// itself, so both hold the same address and text.
							getActivity().getContentResolver().update(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, aggvalues, "thirdpartyid=? and type =? and typeextra =?", new String[] {did, "sms",AggregatorTableValues.DRAFT});
							getActivity().getContentResolver().update(Uri.parse("content://sms/"), values, "_id =?", new String[] {did});
						}
						catch (Exception h) 
						{
							h.printStackTrace();
						}

					}
					else
					{
						// No earlier draft matched, so a new one is inserted.
						getActivity().getContentResolver().insert(Uri.parse("content://sms/"), values);
					}
					try
					{
						drafta.close();
					}
					catch (Exception e) 
					{
						
					}
				}
				else
				{
					getActivity().getContentResolver().insert(Uri.parse("content://sms/"), values);
				}				
			} 			
		}
		else
		{
			// With no incoming body only the drafts of the sent text match.
			if (TextUtils.isEmpty(intentmessage))
			{
				intentmessage = sendmessage;
			}
			
			Uri drafturi = Uri.parse("content://sms/");			
			// Matches drafts that start with either text, newest first, and deletes each by its
			// own id URI.
			Cursor draftc = getActivity().getContentResolver().query(drafturi, null, "type =? and (body like ? or body like ?) ", new String[] {"3", intentmessage.concat("%"), sendmessage.concat("%")}, "date desc");
			if (draftc.moveToFirst())
			{
				do
				{
					try
					{
						String lastdraftid=draftc.getString(draftc.getColumnIndex("_id")).toString();
						Uri deldrafturi = Uri.parse("content://sms/" + lastdraftid);
						getActivity().getContentResolver().delete(deldrafturi, null, null);
					}
					catch (Exception e) 
					{
						
					}				
				}				
				while (draftc.moveToNext());
			}
			try
			{
				draftc.close();
			}
			catch (Exception e) 
			{
				
			}
		}
	}
	
	
	@Override
	public void onPause() 
	{
		super.onPause();
	}
	
	
	/**
	 * Posts the JSON as the form field "message" and returns the parsed reply object. It returns
	 * null when the response is not successful or when anything throws, including the 4-second
	 * connect timeout; the error is logged.
	 */
	public JSONObject getJSONfromURL(String httplink, JSONObject json)
    {
		JSONObject jArray = null;
        try
		{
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
            // A blocking call, so this method has to run off the main thread; both callers use
            // worker threads.
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) 
            {
            	String result =  response.body().string();
            	jArray = new JSONObject(result);
            }
        }
		catch(Exception e)
		{
            Log.e("log_tag", "Error in http connection "+e.toString());
		}
        return jArray;
    }
	
	
	/**
	 * Checks only the recipients. On failure it shows the gathered error lines in a long toast and
	 * returns false.
	 */
	public boolean checkentryfieldssend()
	{
		String to = getnumberfromTokenAutoCompleteField();
		String sendmessage = this.sendmessage;
		String Errorcount ="";
		String recerror = "";
			if (TextUtils.isEmpty(to))
			{
				if (TextUtils.isEmpty(recerror))
				{
					Errorcount += "Recipient Number cannot be empty \n";
				}      	
			}
			else
			{
				if (to.contains("+"))
				{
					to = to.replace("\\+", "");
				}
				// Separators are stripped before the character check, so "(555) 123-4567" becomes
				// "5551234567" and passes, while "abc" fails.
				if (!to.replace("-", "").replace(")", "").replace("(", "").replace(",", "").replace(" ", "").matches("^[0-9,\\+]+$"))
				{
					Errorcount +="Recipient Number should be digits only \n";
				}
			}
	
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
 * Checks only that the converted message is not empty, and reports the error the same way as
 * checkentryfieldssend.
 */
public boolean checkentryfieldsdraft()
	{
			String msg = sendmessage;
		String Errorcount ="";
		String comperror = "";
		
			if (TextUtils.isEmpty(msg))
			{
				if (TextUtils.isEmpty(comperror))
				{
					Errorcount +="Message field cannot be empty \n";
				}
				
				
			}
		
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
	 * Id 0 shows dialog_title and dialog_message, so both must be set first. Id 3 offers the
	 * settings screen, id 6 reports a connection error, and any other id shows nothing.
	 */
	protected void myDialog(int id) 
	{
		switch(id)
		{
			case 0:
				MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
						.contentColorRes(R.color.primarytext)
						.content(dialog_message)						
						.positiveText("Ok")										
						.titleColorRes(R.color.primarycolor)
						.title(dialog_title)						 
						.callback(new MaterialDialog.ButtonCallback()
						{
							@Override
							public void onPositive(MaterialDialog dialog) 
							{
							
							}
							@Override
							public void onNegative(MaterialDialog dialog) 
							{
							    
							}
						})
						.show();
			
			break;
			
			case 3: //country not set
				MaterialDialog dialog3 = new MaterialDialog.Builder(getActivity())
				.contentColorRes(R.color.primarytext)
				.content("Please select your default country. In future you can change this setting in the options menu -> settings section")					
				.positiveText("Go to Settings")
				.negativeText("Cancel")
				.titleColorRes(R.color.primarycolor)
				 .title("Set Default Country")
				.callback(new MaterialDialog.ButtonCallback() 
				 {
				     @Override
				     public void onPositive(MaterialDialog dialog) 
				     {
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
			
			case 6://unable to connect to server
 			// Not cancelable, so the only way out is Ok, which finishes the host activity.
 			MaterialDialog dialog6 = new MaterialDialog.Builder(getActivity())
 			    .content("Unable to connect to server. Check your data connection for internet")
 			    .positiveText("Ok")
 			   .cancelable(false)
				 .titleColorRes(R.color.primarycolor)
				 .title("Connection Error")
 			    .callback(new MaterialDialog.ButtonCallback() 
 				{
 			        @Override
 			        public void onPositive(MaterialDialog dialog) 
 					{
 			        	getActivity().finish();
 					    
 			        }
 			    })
 			    .show();
			
			break;
			
			
		}
	}
	
   	/**
   	 * Runs after onCreateView, which has already assigned toText; this wires the adapter to that
   	 * view and starts the contacts loader.
   	 */
   	@Override
   	public void onActivityCreated(Bundle savedInstanceState) {
   		super.onActivityCreated(savedInstanceState);
   		setHasOptionsMenu(true);
   		
   		// The placeholder drawable is shown for contacts until their picture loads.
   		mAsyncTANAContactImageLoader = new AsyncTANAContactImageLoader(getActivity(), getResources().getDrawable(R.drawable.picture_blank_square));
   		mContactsAdapter = new TokenAutoCompleteContactsAdapter(getActivity(), null, mAsyncTANAContactImageLoader, R.layout.contact_item, new String[] {ContactsContract.Contacts.DISPLAY_NAME}, new int[] { R.id.ContactName });
   		mContactsAdapter.setFilterQueryProvider(Nortavik_invitefragment.this);
   		// Suggestions appear only after 4 characters have been typed.
   		toText.setThreshold(4);
   		toText.allowDuplicates(false);
   		toText.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
   		toText.setAdapter(mContactsAdapter);
   		
   		// Leads to onCreateLoader and then onLoadFinished, which puts the full contacts cursor
   		// into the adapter.
   		getLoaderManager().initLoader(CONTACTSLIST_LOADER, null, this);
   		
   	}
	
   	
	@Override
	public void onResume() 
	{
		super.onResume();
    	// Read again here so that a country set on the settings screen opened from dialog 3 is
    	// seen on return.
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    storedDefaultCountryCodePreference = preferences.getString("DefaultCountry", "");
	}
	
	
	
	/**
	 * Builds the layout, reads the stored username and password, starts the sender id fetch,
	 * prefills recipients and text from the intent, and wires the contacts and send buttons.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{	
		LinearLayout theLayout;
		setHasOptionsMenu(true);		
		if (container == null) 
		{
			// No container to attach to, so no view hierarchy is created.
			return null;
		}
		else
		{ 
			
			theLayout = (LinearLayout)inflater.inflate(R.layout.tana_smsinvite, container, false);
			TextView header_title = (TextView)theLayout.findViewById(R.id.dialog_title);
			header_title.setText("Free SMS Invite");
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			usern = preferences.getString("username", "");
			passw = preferences.getString("password", "");
			
			senderidadapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
			senderidText = (Spinner)theLayout.findViewById(R.id.spinner1);        	
			senderidadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        // Only starts the background fetch; the spinner is filled later by the handler in
	        // getsenderids.
	        getsenderids();
			
			composeText = (EditText)theLayout.findViewById(R.id.editText2);        	
			toText=(ContactsCompletionView)theLayout.findViewById(R.id.MultiAutoCompleteTextView1);
			final Bundle extras = getActivity().getIntent().getExtras();
			if (extras != null && !intentsadded) 
			{
				try
				{
					// Spaces are removed before splitting on commas, so "123 4, 567" gives the
					// tokens "1234" and "567".
					String numto = extras.getString("address").replace(" ", "");				
					String[] addt = numto.split(",");
					for (int s=0; s < addt.length; s++)
					{
						TokenContact tc = new TokenContact(addt[s], addt[s], null, null);
						toText.addObject(tc);
					}
					intentsadded = true;
				}
				catch (Exception e) 
				{

				}
				
				try
				{
					
					// The composer always gets the default ad; the incoming body goes into
					// intentmessage for draft matching.
					smileymessage = Tana_smileyprocessor.getSmiledText(getActivity().getApplicationContext(), getActivity().getString(R.string.TellaFriendDefaultAd));	
					composeText.setText(smileymessage);
					intentmessage = extras.getString("body");
				}
				catch (Exception e) 
				{

				}
			}
			
			//share intent handler.
			Intent extintent = getActivity().getIntent();
			try
			{
				// With no EXTRA_TEXT the toString call throws, and the catch leaves the composer
				// as it is.
				String sharedText = extintent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
				if (sharedText != null) 
				{
					smileymessage = Tana_smileyprocessor.getSmiledText(getActivity().getApplicationContext(),getActivity().getString(R.string.TellaFriendDefaultAd));	
					composeText.setText(smileymessage);
					intentmessage = sharedText;
				}
	
			}
			catch (Exception e) 
			{
	
			}
			
			try
			{
				// For a URI such as "smsto:123,456" this gives "123,456"; it is used only if the
				// extras added no recipients.
				String sharedAddress = extintent.getData().getSchemeSpecificPart(); 
				if (sharedAddress != null && !intentsadded) 
				{
					String numto = sharedAddress.replace(" ", "");				
					String[] addt = numto.split(",");
					for (int s=0; s < addt.length; s++)
					{
						TokenContact tc = new TokenContact(addt[s], addt[s], null, null);

						toText.addObject(tc);
					}
					intentsadded = true;
				}
			}
			catch (Exception e) 
			{

			}

			storedDefaultCountryCodePreference = preferences.getString("DefaultCountry", "");
			
			
			final ImageButton getContacts = (ImageButton)theLayout.findViewById(R.id.imageButton1);
	        getContacts.setOnClickListener(new View.OnClickListener() 
	        {
	        	
				@Override
				public void onClick(View v) 
				{
					// Lets the user pick a phone row; the result is handled under
					// CONTACT_PICKER_RESULT.
					Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
					 
					startActivityForResult(i, CONTACT_PICKER_RESULT);
				}
			});
        
	        
	        final ImageView sendButton = (ImageView)theLayout.findViewById(R.id.button2);
	        sendButton.setOnClickListener(new View.OnClickListener() 
	        {
				
				@Override
				public void onClick(View v) 
				{
					// With no default country the send is refused and dialog 3 is shown instead.
					if (!storedDefaultCountryCodePreference.equalsIgnoreCase(""))
					{
						Spinner sendername = (Spinner)getView().findViewById(R.id.spinner1);   

						final EditText msgText = (EditText)getView().findViewById(R.id.editText2);
						// Converted before validation, so sendmessage holds text codes, not
						// images.
						getnoSmiledText(msgText.getText());
						sendmessage = resulta.toString();

						if (checkentryfieldssend())
						{
							String senid = null;
							try
							{
								senid = sendername.getSelectedItem().toString();
							}
							catch (Exception e) 
							{
							}
							
							// A null sender id, for example while the spinner is still empty, is
							// reported through the connection error dialog.
							if (senid != null)
							{							
								// autoDismiss is off, so only the handler closes the progress
								// dialog.
								final MaterialDialog pd = new MaterialDialog.Builder(getActivity())
								.content("communicating with server...")
								.progress(true, 0)
								.autoDismiss(false)
								.show();

			            		// Created on the main thread inside the click listener, so
			            		// handleMessage runs on the UI thread after the worker signals.
			            		final Handler myhandler = new Handler() 
								{
								     @SuppressWarnings("deprecation")
									@Override
								     public void handleMessage(Message msg) 
								     {
										pd.cancel();
										// The reply can arrive after the fragment has detached, so
										// the UI work is skipped.
										if (getActivity() == null) return;
										if (!mylist.isEmpty())
										{
											dialog_title = getString(R.string.info_title);
											HashMap<String, String> Whatresult = mylist.get(0);
											// Status "0" in the first entry means success: the
											// text goes into the sent box, and setting
											// DraftSavelocation makes onDestroy delete the
											// matching drafts.
											if (Whatresult.get("status").toString().equals("0"))
											{
												ContentValues values = new ContentValues();      
												values.put("address",getnumberfromTokenAutoCompleteField());      
												values.put("body", sendmessage);      
												values.put("type", "2");   
												
												DraftSavelocation = getActivity().getContentResolver().insert(Uri.parse("content://sms/"), values);
												Toast.makeText(getActivity(),"SMS successfully sent", Toast.LENGTH_SHORT).show();
												getActivity().finish();
											}
											else
											{
												// On failure, the server's result text from the
												// first entry is shown.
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
											// An empty list means no reply could be parsed.
											dialog_message = "Unable to Connect to Tana Server";
											try
											{
												myDialog(0);
											}
											catch (Exception e) 
											{
												
											}
										}
									
								     };
					       };

						Thread mycheckUpdate = new Thread() 
	            	    {
							@Override
	            	        public void run() 
	            	        {
								mylist.clear();
								String totemp=getnumberfromTokenAutoCompleteField();
								String from = sendername.getSelectedItem().toString();
								String to = "";
								String tocountrycode=storedDefaultCountryCodePreference;
								String[] tosplit = totemp.split(",");

								// Each number is formatted and the list rebuilt without a trailing
								// comma, so "a, b" becomes "A,B", where A and B are the formatted
								// forms.
								for (int i=0;i<tosplit.length;i++)
								{
									tosplit[i] = AggregatorTableValues.getphonenumberformatted(tosplit[i].trim(), getActivity().getApplicationContext());
									if (i == tosplit.length -1)
									{
										to = to.concat(tosplit[i]);
									}
									else
									{
										to = to.concat(tosplit[i]).concat(",");
									}
								}
								
								JSONObject sendjson = new JSONObject();
					        	try
					        	{
					        		// Request payload; the message text is sent under the key
					        		// "ad".
					        		sendjson.put("user", usern);
					        		sendjson.put("code", "Tana");
					        		sendjson.put("number", to);
					        		sendjson.put("ad", sendmessage);									
					        		sendjson.put("senderid", from);								
					        	}
					        	catch (Exception e) 
					        	{
					        	
					        	}
							    try
							    {
							    	JSONObject json =getJSONfromURL(getString(R.string.tana_tellafriendprocessorsms),sendjson);    
							    	// A null reply or malformed JSON throws here, leaving mylist
							    	// empty or partly filled.
							    	JSONArray price = json.getJSONArray("message");
							    
							        for(int i = 0; i < price.length(); i++)
							        {
							            HashMap<String, String> map = new HashMap<String, String>();
							            JSONObject e = price.getJSONObject(i);
							            map.put("id", String.valueOf(i));
							            map.put("result", e.getString("result"));
							            map.put("status", e.getString("status"));
							            mylist.add(map);
							        }
							    }
							    catch(JSONException e1)
							    { 
									
							    }
							    catch(Exception e2)
							    { 
							           
							    }
							    // Sent on every path, so the progress dialog is always closed.
							    myhandler.sendEmptyMessage(0);
			      
	            	        }
	            	    };
						mycheckUpdate.start();
							}
							else
							{
								try
								{
									myDialog(6);
								}
								catch (Exception e) 
								{

								}
							}
						}


					}
					else
					{
						myDialog(3);
					}
				}
			});
		}

		return theLayout;
	}
	

	/**
	 * Handles three request codes: speech results, a picked smiley, and a picked phone contact.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data)
	{
		if (reqCode == VOICE_RECOGNITION_REQUEST_CODE)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// Show the phrases the recognition engine returned
				ArrayList<String> matches = data.getStringArrayListExtra(
						RecognizerIntent.EXTRA_RESULTS);

				// Lists the recognized phrases. Tapping one appends it to the composer, and Retry
				// starts recognition again.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Results");
				builder.setNegativeButton("Cancel" , new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});

				builder.setPositiveButton("Retry" , new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss(); 
						startVoiceRecognitionActivity();
					} 
				});


				final ListView mList = new ListView(getActivity());

				// Each phrase is bound to textView1 inside the R.layout.main row layout.
				mList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.main, R.id.textView1, matches));
				builder.setView(mList);

				dialog = builder.create();

				dialog.show();


				// When an item of the AlertDialog is selected
				mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View view,
							int position, long id) {

						String selectedFromList = mList.getItemAtPosition(position).toString();

						TextView textcompose = (TextView)getView().findViewById(R.id.editText2) ;
						
						textcompose.append(selectedFromList);
						dialog.dismiss();


					}

				});


			}
		}
		super.onActivityResult(reqCode, resultCode, data);	

		if (reqCode == SMILEY_PICKER_RESULT )
		{
			//SmileyPickerResult
			if (resultCode == Activity.RESULT_OK)
			{
				EditText smileymsg = (EditText)getView().findViewById(R.id.editText2);
				// The extra "smiley" holds the drawable resource id of the chosen smiley.
				Bundle extras = data.getExtras();		              
				if (extras != null) 
				{
					final Integer smiley = extras.getInt("smiley");
					Spanned st = smileymsg.getText();
					SpannableStringBuilder result = new SpannableStringBuilder();            
					Html.ImageGetter imageGetter = new Html.ImageGetter() 
					{
		        
						@Override
						public Drawable getDrawable(String source) 
						{             
							Drawable d = getResources().getDrawable(smiley); 
							d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());                
							return d;
						}
					};
					// The img source string is ignored, since imageGetter always returns the
					// chosen smiley at its natural size.
					Spanned cs = Html.fromHtml("<img src='" + getResources().getDrawable(smiley) + "'/>", imageGetter, null);
					result.append(st);
					// Appended when the text is empty or the cursor is at the end; otherwise
					// inserted at the cursor.
					if (result.length() == 0 || smileymsg.getSelectionStart() == smileymsg.length())
					{
						result.append(cs);
					}
					else
					{
						result.insert(smileymsg.getSelectionStart(), cs);
					}
					smileymsg.setText(result);
					// setText resets the cursor, so it is moved back to the end.
					smileymsg.setSelection(smileymsg.length());				 
				}
			}
		}

		if (resultCode == Activity.RESULT_OK)
		{
			switch (reqCode) 
			{
				case (CONTACT_PICKER_RESULT) :
					Cursor cursor = null;
					try 
					{
						// The last path segment of the returned URI is the phone row id, used to
						// read the number, name and lookup key for the token.
						String id = data.getData().getLastPathSegment();									
						cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone._ID + " = ? ", new String[] {id}, null);

						int numberIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
						if (cursor.moveToFirst()) 
						{
							String tokennum = cursor.getString(numberIdx);
							String tokenname = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
							String tokenphonelookupkey = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));
							TokenContact tc = new TokenContact(tokenname, tokennum, id, tokenphonelookupkey);
							ContactsCompletionView numberEditText = (ContactsCompletionView)getView().findViewById(R.id.MultiAutoCompleteTextView1);
							numberEditText.addObject(tc);

						}
					}
					catch (Exception e)
					{

					}
					finally {
						if (cursor != null) {
							cursor.close();
						}
					}

					break;

			}
		}
	}

	private void startVoiceRecognitionActivity()
	{
		// Free-form recognition with up to 5 candidate phrases.
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
				this.getClass().getPackage().getName());
		//Prompt
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
				"Add text from Speech");
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		//Number of Matches
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}



	private void startSmileyActivity()
	{

		Intent intent = new Intent(getActivity().getApplicationContext(), Tana_smileyActivity.class);       
		startActivityForResult(intent, SMILEY_PICKER_RESULT);
	}

	/**
	 * Copies cs into resulta, then for each ImageSpan looks for the emoticon whose drawable
	 * compares equal to it and replaces the span's range with that emoticon's key. It always
	 * returns false; the result is left in resulta.
	 */
	public boolean getnoSmiledText(Spanned cs) 
    {
		Tana_smileyprocessor tr=new Tana_smileyprocessor();     
		LinkedHashMap<String, Integer> emots = Tana_smileyprocessor.getemoticons();
		ImageSpan[] y=cs.getSpans(0, cs.length(), ImageSpan.class);
		resulta.clear();
		resulta.append(cs);
		for (int cnt=0;cnt<y.length;cnt++)		
		{
			for (Map.Entry<String, Integer> entry : emots.entrySet())
			{
				boolean g=tr.compareImageSpans(new ImageSpan(getResources().getDrawable(entry.getValue())), y[cnt]);						
				if (g)
				{        					
					String smileycode = entry.getKey();
					int gg=cs.getSpanStart(y[cnt]);
					int vd=cs.getSpanEnd(y[cnt]);
					// replace the smiley image with its text code
					resulta.replace(gg, vd, ""); 
					resulta.insert(gg, smileycode);
					// From here, span positions are read from the edited buffer, where earlier
					// replacements have shifted them.
					cs=resulta;
					break;
				}        						
			}

		}
		return false;
	}
	
	/**
	 * Builds a comma-separated recipient list: every valid number typed as free text, followed
	 * by every token's number with spaces removed. Returns null when there is none.
	 */
	public String getnumberfromTokenAutoCompleteField()
	{
		String to = null;
		
		// Typed text is trimmed and stripped of ",,"; each comma-separated part is kept only if
		// isvalidphonenumber accepts it.
		String nontokennum = toText.getText().toString().replace(",,", "").trim();
		
		if (! TextUtils.isEmpty(nontokennum))
		{
			String[] vsplit = nontokennum.split(",");
			for (int x=0;x<vsplit.length;x++)
			{
				if (AggregatorTableValues.isvalidphonenumber(vsplit[x], getActivity().getApplicationContext()))
				{
					to = (to == null) ? vsplit[x] : to.concat(",").concat(vsplit[x]);
				}
			}
		}
		
		
		List<Object> toobjectstemp = toText.getObjects();
		int toobcount = toobjectstemp.size();


		for (int u=0; u <toobcount;u++)
		{
			String tokennum;
			Object temp = toobjectstemp.get(u);
			// A token is either a TokenContact or a plain String, and only its number goes into
			// the list.
			if (temp instanceof TokenContact)
			{
				TokenContact tokenc = (TokenContact)temp;
				tokennum = tokenc.getNumber();

			}
			else
			{
				tokennum = (String)temp;
			}

			if (tokennum != null)
			{
				tokennum = tokennum.trim().replace(" ", "");
				
				if (to == null)
				{
					to = tokennum;				
				}
				else
				{
					to = to.concat(",").concat(tokennum);
				}
			}
		}
		
		if (!TextUtils.isEmpty(to))
		{
			// Duplicates across typed and token numbers are removed before returning.
			to = AggregatorTableValues.removeUniversalduplicates(to);
		}
		
		
		return to;
	}
	
	/**
	 * Posts the username and password. If the first entry's status is "0", the handler adds every
	 * entry's result to the spinner adapter; otherwise the spinner stays empty.
	 */
	public void getsenderids()
	{
		senderidadapter.clear(); 
		
		// Created on the calling thread, which is the main thread when called from onCreateView,
		// so the adapter is updated on the UI thread.
		final Handler senderidhandler = new Handler() 
		{
		     @Override
		     public void handleMessage(Message msg) 
		     {
		    	 try
		    	 {
		    		 if ( !mysenderidlist.isEmpty()) 
					 {
		    			 dialog_title = getString(R.string.info_title);
		    			 HashMap<String, String> senderidresult = mysenderidlist.get(0);
		    			 if ( senderidresult.get("status").toString().equals("0")) 
						{
		    				 for (int i = 0; i < mysenderidlist.size(); i++)
		    				 {
		    					 HashMap<String, String> senderidmap = mysenderidlist.get(i);
		    					
		    					 String single_senderid = senderidmap.get("result").toString();
		    					 senderidadapter.add(single_senderid);
		    				 }
		    				senderidText.setAdapter(senderidadapter);
						  }

					 }
		    	 
		    	 }
		    	 catch (Exception p) 
		    	 {
					
				}
		     };
        };
		
		Thread checksenderid = new Thread() 
	    {
	        @Override
	        public void run() 
	        {
	        	
	        	mysenderidlist.clear();
	        	JSONObject sendjson = new JSONObject();
	        	try
	        	{
	        		sendjson.put("user", usern);
	        		sendjson.put("pass", passw);
	        	}
	        	catch (Exception e) 
	        	{
				
				}
	            try
	    		{
	    		   JSONObject json =getJSONfromURL(getString(R.string.tana_senderidsms),sendjson);    
	    		   JSONArray price = json.getJSONArray("message");
	    		
	    		    for(int i = 0; i < price.length(); i++)
	    		    {
	    		        HashMap<String, String> map = new HashMap<String, String>();
	    		        JSONObject e = price.getJSONObject(i);
	    		        map.put("id", String.valueOf(i));
	    		        map.put("result", e.getString("result"));
	    		        map.put("status", e.getString("status"));
	    		        
	    		        mysenderidlist.add(map);
	    		    }
	    		}
	    		catch(JSONException e1)
	    		{ 
	    			
	    		}
	    		catch(Exception e2)
	    		{ 
	    		   
	    		}
	        	
	        	senderidhandler.sendEmptyMessage(0);
		    }
		};
		checksenderid.start();
		// The adapter is attached at once while still empty, so the spinner is usable before the
		// reply arrives.
		senderidText.setAdapter(senderidadapter);
	}
	
	
	/**
	 * An empty constraint returns every contact with a phone number. Otherwise a GLOB pattern is
	 * built, each call replacing mContactsCursor.
	 */
	@Override
	public Cursor runQuery(CharSequence constraint) 
	{
		 if (constraint == null || constraint.length() == 0) 
		 {
			 // Return original cursor
			 mContactsCursor = getActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, TokenAutoCompleteContactsAdapter.PROJECTION,
				        // Filter so only contacts with phone #'s included
				        ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1",
				        null,
				        // Sort with starred first, then alphabetical
				        ContactsContract.Contacts.STARRED + " DESC, " + ContactsContract.Contacts.DISPLAY_NAME);
			 return mContactsCursor;
		 } 
		 else 
		 {
			 String[] t9Lookup = getResources().getStringArray(R.array.t9lookup);
	
			 StringBuilder builder = new StringBuilder();
			 
			 String constraintString = constraint.toString();
			 int constraintLength = constraintString.length();
			 for (int i=0; i<constraintLength; i++)
			 {
				 char c = constraintString.charAt(i);
				 if (c >=  '0' && c <= '9')
				 { 
					 // A digit picks its entry from the t9lookup array by value, so '7' uses index
					 // 7.
					 builder.append(t9Lookup[c - '0']);
				 } 
				 	else if (c == '+')
				 	{
				 		builder.append(c);
				 	} 
				 	else 
				 	{
				 		// GLOB is case sensitive, so each other character becomes a class such as
				 		// "[aA]".
				 		builder.append("[" + Character.toLowerCase(c) + 
				 		Character.toUpperCase(c) + "]");
				 	}
			 }
	    	
	    	
				Uri contentUri = ContactsContract.Contacts.CONTENT_URI;
				
				String prefix = "";
				
				// Only match beginning of items
				String whereStmt = "(" + ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1) AND "
				+ ContactsContract.Contacts.DISPLAY_NAME + " GLOB ?";
				// The trailing "*" makes this a prefix match, so "ab" gives "[aA][bB]*".
				String[] whereArgs = new String[] {prefix + builder.toString() + "*"};
				
				// Sort with starred first, then frequently contacted, then alphabetical
				StringBuilder orderByBuilder = new StringBuilder();
				orderByBuilder.append(ContactsContract.Contacts.STARRED);
				orderByBuilder.append(" DESC,");
				orderByBuilder.append(ContactsContract.Contacts.TIMES_CONTACTED);
				orderByBuilder.append(" DESC,");
				orderByBuilder.append(ContactsContract.Contacts.LAST_TIME_CONTACTED);
				orderByBuilder.append(" DESC, ");
				orderByBuilder.append(ContactsContract.Contacts.DISPLAY_NAME);
				
				mContactsCursor = getActivity().getContentResolver().query(contentUri, TokenAutoCompleteContactsAdapter.PROJECTION, whereStmt, whereArgs, orderByBuilder.toString());
	    	
	    	return mContactsCursor;
			 }
	    }
		
	/**
	 * Only CONTACTSLIST_LOADER gets a loader, with the same query as an empty constraint; any
	 * other id returns null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{
		Loader<Cursor> l=null;
		
		switch (id) 
		{
			case CONTACTSLIST_LOADER:
			
			CursorLoader mLoader = new CursorLoader(getActivity(), ContactsContract.Contacts.CONTENT_URI, 
			TokenAutoCompleteContactsAdapter.PROJECTION, 
	                // Filter so only contacts with phone #'s included
	                ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1", 
	                null, 
	                // Sort with starred first, then alphabetical
	                ContactsContract.Contacts.STARRED + " DESC, " + ContactsContract.Contacts.DISPLAY_NAME);
			
			l=mLoader;
			break;
		
		}
		return l;	
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) 
	{
		switch (loader.getId())
		{
			case CONTACTSLIST_LOADER:
			try
			{
				// swapCursor does not close the old cursor; the loader owns and closes the cursors
				// it delivers.
				mContactsAdapter.swapCursor(data);
			}
			catch (Exception e)
			{
	
			}
			break;
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) 
	{
		switch (loader.getId()) 
		{
			case CONTACTSLIST_LOADER:

			try
			{
				// Drops the adapter's reference before the loader closes its cursor.
				mContactsAdapter.swapCursor(null);
			}
			catch (Exception e)
			{
	
			}
			break;
		}
	}
}
