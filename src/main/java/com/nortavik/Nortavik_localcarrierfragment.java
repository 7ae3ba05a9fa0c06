/*
 * Composes an SMS and sends it through the device's own SmsManager, with a token field of
 * recipients fed by a contacts query and a text field in which smiley images stand in for text
 * codes. onCreateView inflates the layout, reads the login and country preferences, fills
 * recipients and body from the launching intent, and wires the send, smiley and contact-picker
 * buttons; onActivityCreated then attaches the contacts adapter and starts the loader. A send
 * turns image spans back into codes through getnoSmiledText into the shared builder resulta,
 * checks the recipients, sends every part to every number, records a sent row and sets
 * DraftSavelocation. onDestroy reads that field to decide between saving the text as a draft and
 * deleting drafts that match the sent text. Voice, smiley and contact-picker results come back
 * through onActivityResult.
 */
package com.nortavik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.speech.RecognizerIntent;
import android.telephony.SmsManager;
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
import com.drasarex.tana.ui.GeneralFragmentActivity;
import com.drasarex.tanatrial.R;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class Nortavik_localcarrierfragment extends Fragment implements FilterQueryProvider, LoaderManager.LoaderCallbacks<Cursor> {
	
	  /**
	   * Id of the contacts CursorLoader; onCreateLoader, onLoadFinished and onLoaderReset act only
	   * when the loader carries this id.
	   */
	  private static final int CONTACTSLIST_LOADER = 68254023;
	  EditText composeText;
	  /**
	   * Request codes for startActivityForResult; onActivityResult tells the voice, smiley and
	   * contact-picker results apart by these three values.
	   */
	  private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	  private static final int SMILEY_PICKER_RESULT = 1014;
	  /**
	   * Shared output of getnoSmiledText, which clears and refills it on each call; the send
	   * button and onDestroy read its text straight after that call, so its content only holds
	   * until the next conversion.
	   */
	  SpannableStringBuilder resulta = new SpannableStringBuilder();
	private static final int CONTACT_PICKER_RESULT = 1001;
	private Cursor mContactsCursor;
	private ProgressDialog mProgressDialog;
	/**
	 * Uri of the row inserted into the SMS provider after a send. Non-null tells onDestroy that
	 * the message went out, so matching drafts are deleted instead of a new draft being saved.
	 */
	Uri DraftSavelocation;
	String dialog_message;
	String dialog_title;
	/**
	 * Plain-text body with smileys written as their codes, set from resulta; onDestroy and
	 * checkentryfieldsdraft read whatever value it last held.
	 */
	String sendmessage;
	/**
	 * Raw body from the launching intent (extra "body" or shared EXTRA_TEXT); onDestroy uses it as
	 * a LIKE prefix to find the draft being edited.
	 */
	String intentmessage;
	Spanned smileymessage;
	private TokenAutoCompleteContactsAdapter mContactsAdapter;
	 ContactsCompletionView toText;
	 /**
	  * Login preferences read in onCreateView; dialog 6 URL-encodes them into its post data.
	  */
	 String usern;
	 String passw;
	private AsyncTANAContactImageLoader mAsyncTANAContactImageLoader;
	/**
	 * Set once recipients from the intent have been added as tokens, so the "address" extra and
	 * the data Uri do not both add them, and a repeat onCreateView on the same instance adds
	 * nothing more.
	 */
	private boolean intentsadded = false;
	/**
	 * Voice-results dialog, kept in a field so the list's item-click listener can dismiss it.
	 */
	private Dialog dialog = null;
	/**
	 * "DefaultCountry" preference, an empty string when unset; the send button refuses to send
	 * while it is empty and shows dialog 3.
	 */
	String storedDefaultCountryCodePreference;
	

	
	 @Override
	  public void onStop() {
		 
	    super.onStop();
	  }
	
	 @Override
	  public void onStart() {
	    super.onStart();
	  }

	

	 JSONObject sendjson = new JSONObject();
	 
	 ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	 ArrayList<HashMap<String, String>> pricelist = new ArrayList<HashMap<String, String>>();
	 ArrayList<HashMap<String, String>> mysenderidlist = new ArrayList<HashMap<String, String>>();
	 HashMap<String, String> countrycodes= new HashMap<String, String>();


	 
	 @Override
	 public void onDestroy()
	 {
		super.onDestroy();
      
		// The cursor is only set once runQuery has run, so it can still be null here; the catch
		// swallows that case as well as any close failure.
		try{
		// Closes the cursor containing the search results, if any.
		mContactsCursor.close();
		}
		catch(Exception closecursor){}
		// A configuration change recreates the screen, and the new one saves the draft.
		if(getActivity().isChangingConfigurations()) return;
		
		if(DraftSavelocation == null)    //Only executed if it was not successfully sent
		{
			// May be null when there is no valid recipient; the draft is then written with a null
			// address.
			String to = getnumberfromTokenAutoCompleteField();
			  try{
				  Spanned cs = composeText.getText();
				  // Fills resulta with the body, smiley images turned into codes; if this throws,
				  // sendmessage keeps its previous value.
				  getnoSmiledText(cs);
				  sendmessage = resulta.toString();
			  }
			  catch(Exception mne){
			  }
			  // An empty body saves or changes nothing, so backing out of a blank screen leaves no
			  // draft.
			  if(!TextUtils.isEmpty(sendmessage))
		      {
		      
		      ContentValues values = new ContentValues();
		      values.put("address",  to);
		      values.put("body", sendmessage);
		      // Type 3 marks the row as a draft in the SMS provider.
		      values.put("type", "3");
		      // Values for the aggregator row linked to the same SMS id; only the branch that
		      // finds an existing draft writes them.
		      ContentValues aggvalues = new ContentValues();
		      aggvalues.put("username", to);
		      aggvalues.put("msg", sendmessage);
		      // With a body from the intent, the draft that was opened is found by the prefix of
		      // that original text and updated in place instead of duplicated.
		      if(!TextUtils.isEmpty(intentmessage))
		      {
		      // LIKE with a trailing % is a prefix match: intentmessage "Hi" finds drafts "Hi" and
		      // "Hi there"; a % or _ inside the text also acts as a wildcard.
		      Cursor drafta = getActivity().getContentResolver().query(Uri.parse("content://sms/"), null, "type =? and body like ? " , new String[] {"3", intentmessage+"%"}, null);
		      // moveToLast picks the last matching row in the provider's default order; only that
		      // one row is updated.
		      if(drafta.moveToLast()){
		    	  try{
		    	  String did = drafta.getString(drafta.getColumnIndex("_id")).toString();
		    	  getActivity().getContentResolver().update(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, aggvalues, "thirdpartyid=? and type =? and typeextra =?", new String[] {did,"sms",AggregatorTableValues.DRAFT});
		    	  getActivity().getContentResolver().update(Uri.parse("content://sms/"), values, "_id =?", new String[] {did});
		    	  }
		    	  catch(Exception h){h.printStackTrace();}
		      }
		      else{
		    	  // No matching draft, so the text is stored as a new one.
		    	  getActivity().getContentResolver().insert(Uri.parse("content://sms/"), values);
		      }
		      try{
		      drafta.close();}catch(Exception drae){}
		      }else{
		      // Not launched with a body, so there is nothing to match and a new draft row is
		      // always inserted.
		      getActivity().getContentResolver().insert(Uri.parse("content://sms/"), values);  
		      }
		    }   
			
		}
		else
		{
			// Sent branch: without an intent body the sent text itself becomes the match pattern,
			// so both LIKE arguments are the same.
			if(TextUtils.isEmpty(intentmessage))
			{
				intentmessage = sendmessage;
			}				        
		    
			  Uri drafturi = Uri.parse("content://sms/");
			  Cursor draftc = getActivity().getContentResolver().query(drafturi, null, "type =? and (body like ? or body like ?) " , new String[] {"3", intentmessage+"%", sendmessage+"%"}, "date desc");
			  if(draftc.moveToFirst())
		      {
		          do {
		        	  try{
		        		  String lastdraftid = draftc.getString(draftc.getColumnIndex("_id")).toString();
				    	  Uri deldrafturi = Uri.parse("content://sms/"+lastdraftid);
					      getActivity().getContentResolver().delete(deldrafturi, null, null);
		        	  }
				      catch(Exception draft){}
				         
		          } while (draftc.moveToNext());
		      }
			  try{
			  draftc.close();
			  }catch(Exception draftcursorclose){}
		}
     
     
	 }

	 @Override
	  public void onPause() {
	    super.onPause();
	  }
	 
	 /**
	  * Posts the JSON as a single form field named "message" and parses the reply body as a
	  * JSONObject. execute() blocks the calling thread, so Android rejects it on the main thread
	  * with an exception that the catch logs. Returns null on a non-2xx reply, a network error or
	  * a body that is not JSON. Only the connect timeout is set, to 4 seconds.
	  */
	 public JSONObject getJSONfromURL(String httplink, JSONObject jsonq)
	   {
	       String result = "";
	       JSONObject jArray = null;

	       try{
	    	   OkHttpClient client = new OkHttpClient();
	    	   client.setConnectTimeout(4, TimeUnit.SECONDS); // connect timeout
	  	       RequestBody requestBody = new FormEncodingBuilder()
	  	         .add("message", jsonq.toString())
	  	         .build();
	  	   
	  	       
	  	       
	  	     Request request = new Request.Builder()
	  	     .url(httplink)
	  	     .header("Content-type", "application/json; charset=iso-8859-1")
	  	     .post(requestBody)
	  	     .build();
	  	     Response response = client.newCall(request).execute();
	  	     if (response.isSuccessful()){
	  	    	 result = response.body().string();
	  	    	 jArray = new JSONObject(result);
	  	     }
			
	       }catch(Exception e){
	    	  Log.e("log_tag", "Error in http connection "+e.toString());
	        
	       }
	        return jArray;
	   }
	 
	 /**
	  * Validates the recipient list for sending. It strips "-", ")", "(", "," and spaces and then
	  * requires only digits and "+": "+1 (555) 123-4567,5550001" passes as "+155512345675550001",
	  * while a piece such as "5A" fails. A null or empty list fails with its own message. Failures
	  * are shown as a long toast and yield false, which stops the send.
	  */
	 public boolean checkentryfieldssend(){
		  
		  String Errorcount = "";
		  String recerror = "";
		  
		  String to = getnumberfromTokenAutoCompleteField();
		  
		  if(TextUtils.isEmpty(to))
		  {
			  
			  // recerror is set to "" above and never changed, so this test always passes.
			  if(TextUtils.isEmpty(recerror))
			  {
			  Errorcount = Errorcount + "Recipient Number cannot be empty \n";
			  }
		  }
		  else
		  {
			  if(to.contains("+")){
				  to = to.replace("\\+", "");
			  }
			  String repl = to.replace("-", "");
			  repl = repl.replace(")", "");
			  repl = repl.replace("(", "");
			  repl = repl.replace(",", "");
			  repl = repl.replace(" ", "");
			  
			  if(!repl.matches("^[0-9,\\+]+$"))
			  {
				 Errorcount = Errorcount + "Recipient Number should be digits only \n";
			  }
		  }		
		  
		  
		  if(!TextUtils.isEmpty(Errorcount)) 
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
	  * Same toast-and-false pattern as checkentryfieldssend, but it checks only that sendmessage
	  * is non-empty.
	  */
	 public boolean checkentryfieldsdraft(){

		  String msg = sendmessage;
		  String Errorcount = "";
		  String comperror = "";
		  
		  if(TextUtils.isEmpty(msg)){
			  
			  if(TextUtils.isEmpty(comperror))
			  {
			  Errorcount = Errorcount + "Message field cannot be empty \n";
			  }
		  }
		  
		  if(!TextUtils.isEmpty(Errorcount)) 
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
	 * Asks the platform recognizer for up to 5 free-form results; onActivityResult lists them for
	 * the user to pick from.
	 */
	private void startVoiceRecognitionActivity()
	  {
	      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	      intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
	      intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Add text from Speech");
	      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	      intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
	      startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	  }

	/**
	 * Opens the smiley picker, whose result extra "smiley" holds a drawable resource id.
	 */
	private void startSmileyActivity()
	  {
		Intent intent = new Intent(getActivity().getApplicationContext(), Tana_smileyActivity.class);
		startActivityForResult(intent, SMILEY_PICKER_RESULT);
	  }
	
	 /**
	  * Shows one of three MaterialDialogs by id: 0 shows dialog_title and dialog_message with an
	  * OK button, 3 asks for a default country and opens the settings screen, 6 opens the
	  * sender-id page. Any other id shows nothing.
	  */
	 protected void myDialog(int id) {
			switch(id) {
			case 0:
				new MaterialDialog.Builder(this.getActivity())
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
								// Uri.encode keeps "&" or "=" in the credentials from splitting
								// the form fields: a password "a&b" is sent as "a%26b".
								String extravar = "user="+Uri.encode(usern)+"&pass="+Uri.encode(passw);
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
	 
	 /**
	  * Re-reads the country preference so that a value chosen on the settings screen opened by
	  * dialog 3 counts once the user comes back, without rebuilding the view.
	  */
	 @Override
	  public void onResume() {
	    super.onResume();
		  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		  storedDefaultCountryCodePreference = settings.getString("DefaultCountry", "");
	  }
	 
	 /**
	  * Relies on onCreateView having set toText, which happens only when a container was supplied.
	  */
	 @Override
	 public void onActivityCreated(Bundle savedInstanceState)
	 {
	   super.onActivityCreated(savedInstanceState);
	  	 
		 setHasOptionsMenu(true);

			
			mAsyncTANAContactImageLoader = new AsyncTANAContactImageLoader(getActivity(), getResources().getDrawable(R.drawable.picture_blank_square));
	    	// The adapter starts with no cursor; the loader swaps one in when loading finishes,
	    	// and typed filters go through runQuery because this fragment is the
	    	// FilterQueryProvider.
	    	mContactsAdapter = new TokenAutoCompleteContactsAdapter(
	    			getActivity(), 
	    			null,
	    			mAsyncTANAContactImageLoader,
	    			R.layout.contact_item,
	    			new String[] {ContactsContract.Contacts.DISPLAY_NAME},
	    			new int[] {R.id.ContactName}
	    			) ;
	    	mContactsAdapter.setFilterQueryProvider(this);
			// Suggestions only appear after 4 characters have been typed into the recipient field.
			toText.setThreshold(4);
			toText.allowDuplicates(false);
			toText.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
			toText.setAdapter(mContactsAdapter);
			  /*
			   * Initializes the CursorLoader. The CONTACTSLIST_LOADER value is eventually passed
			   * to onCreateLoader().
			   */
			getLoaderManager().initLoader(CONTACTSLIST_LOADER, null, this);
	 }
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
       Bundle savedInstanceState) {
	   
       // Inflate the layout for this fragment
	   	setHasOptionsMenu(true);
		// With no container no layout is built, nothing is wired, and the method returns null.
		LinearLayout theLayout = container == null ? null : (LinearLayout) inflater.inflate(R.layout.tana_smsnewlocalcarrier, container, false);

		if (container != null) {
	   		TextView header_title = ((TextView)theLayout.findViewById(R.id.dialog_title));
	   		header_title.setText("SMS via local carrier");
	   		SharedPreferences loginPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			usern =  loginPreferences.getString("username", "");
			passw = loginPreferences.getString("password", "");	
			
    		 composeText = (EditText) theLayout.findViewById(R.id.editText2);
    		 toText = (ContactsCompletionView) theLayout.findViewById(R.id.MultiAutoCompleteTextView1);
//------------------------------------------------------------------------------------------------------------INTENTS	    		 
	    		
	    		 Bundle extras = getActivity().getIntent().getExtras();
	    		  
	    		 // The "address" extra is a comma-separated list: "555 1234, 555 9876" loses its
	    		 // spaces and becomes two tokens, each using the number as both name and number. A
	    		 // missing extra throws inside this try, which leaves the separate body handling
	    		 // below unaffected.
	    		 if (extras != null && !intentsadded) {
	    				
	    			 try{
	    			 String numto = extras.getString("address");
	    			//Token autocomplete item added
	    				 numto = numto.replace(" ", "");
		   					String[] addt = numto.split(",");
		   					for(int s = 0; s < addt.length; s++)
		   					{ 
		   					  	TokenContact tc = new TokenContact(addt[s], addt[s], null, null);
		   					  	toText.addObject(tc);
		   					}
		   				intentsadded = true;
	    				 }
	    			 catch(Exception ex){}
	    			 try{
	    				 // The text box gets smiley spans, while intentmessage keeps the raw text
	    				 // so onDestroy can match drafts by it.
	    				 smileymessage = Tana_smileyprocessor.getSmiledText(getActivity().getApplicationContext(), extras.getString("body"));

	   	    			composeText.setText(smileymessage);	
	    				 intentmessage =  extras.getString("body");
	    				}
	    				 catch(Exception ex){}
	    		 	}
	    		 
	    		 Intent extintent = getActivity().getIntent();
	    		 
	    		 try{
	    		 if(extintent != null)
	    		 {
	    			 // Shared text arrives after the "body" extra has been handled, so when both
	    			 // are present the shared text replaces it in the box and in intentmessage.
	    			 CharSequence sharedText = extintent.getCharSequenceExtra(Intent.EXTRA_TEXT);
	    			 if (sharedText != null) 
	    			 {
	    				 smileymessage = Tana_smileyprocessor.getSmiledText(getActivity().getApplicationContext(), sharedText.toString());
	    				 composeText.setText(smileymessage);
	    				 intentmessage = sharedText.toString();
	    			}
	    		 }}
	    		 catch(Exception ex){}
	    		 try{
	    		 if(extintent.getData() != null)
    			 {
	    			 Uri sharedExtra = extintent.getData();
	    			 // For a Uri such as "smsto:5551234" this gives "5551234"; it is split on
	    			 // commas like the extra, but only when the "address" extra has not already
	    			 // added tokens.
	    			 String sharedAddress = sharedExtra.getSchemeSpecificPart();
	    			 if(sharedAddress != null && !intentsadded)
	    			{
	     			    String numto = sharedAddress;
	     			  
	     			  String numtv = numto.replace(" ", "");
	     			 
	     			 String[] addt = numtv.split(",");
	     			for(int s = 0; s < addt.length; s++) 	 
	     			 {  
	     				 	TokenContact tc = new TokenContact(addt[s], addt[s], null, null);
	   					  	toText.addObject(tc);                                                                 
	     			  }   
	     			intentsadded = true;
	     			}
	    			 
    			 } 
	    		 }
	    		 catch(Exception ex){}
	    		 // Sets the country value as soon as the view exists, from the same default
	    		 // preferences as onResume.
	    		 storedDefaultCountryCodePreference = loginPreferences.getString("DefaultCountry", "");
//------------------------------------------------------------------------------------------------------------INTENTS END	    		 

//------------------------------------------------------------------------------------------------------------SEND BUTTON		
	    		 ImageView sendButton =   (ImageView) theLayout.findViewById(R.id.button2);;
	    		
		
	    		 // Order on send: convert the body, validate recipients, register result
	    		 // receivers, format the numbers, split the text into parts, send to each number,
	    		 // record the sent row, then finish the activity.
	    		 sendButton.setOnClickListener(new View.OnClickListener() {

	    				@Override
	    				public void onClick(View v) {
	    					// An empty country preference stops the send and shows dialog 3.
	    					if(!storedDefaultCountryCodePreference.equalsIgnoreCase("")){
	    					EditText msgText = (EditText) getView().findViewById(R.id.editText2);
	    					Spanned cs = msgText.getText();
	    					getnoSmiledText(cs);
	    					sendmessage = resulta.toString();
	    					if(checkentryfieldssend())
	    					{
	    						final String SENT = "SMS_SENT";
	    						final String DELIVERED = "SMS_DELIVERED";

				         		    // ---when the SMS has been sent---
				         		    getActivity().registerReceiver(new BroadcastReceiver(){
				         		        @Override
				         		        public void onReceive(Context arg0, Intent arg1) {
				         		          try{
				         		            switch (getResultCode())
				         		            {
				         		                case Activity.RESULT_OK:
				         		                    Toast.makeText(getActivity().getBaseContext(), 
				         		                            "SMS sent", 
				         		                    Toast.LENGTH_SHORT).show();
				         		                    break;
				         		                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				         		                    Toast.makeText(getActivity().getBaseContext(), 
				         		                            "Generic failure", 
				         		                    Toast.LENGTH_SHORT).show();
				         		                    break;
				         		                case SmsManager.RESULT_ERROR_NO_SERVICE:
				         		                    Toast.makeText(getActivity().getBaseContext(), 
				         		                            "No service", 
				         		                    Toast.LENGTH_SHORT).show();
				         		                    break;
				         		                case SmsManager.RESULT_ERROR_NULL_PDU:
				         		                    Toast.makeText(getActivity().getBaseContext(), 
				         		                            "Null PDU", 
				         		                    Toast.LENGTH_SHORT).show();
				         		                    break;
				         		                case SmsManager.RESULT_ERROR_RADIO_OFF:
				         		                    Toast.makeText(getActivity().getBaseContext(), 
				         		                            "Radio off", 
				         		                    Toast.LENGTH_SHORT).show();
				         		                    break;
				         		            }
				         		          }catch(Exception e){}
				         		        }
				         		    }, new IntentFilter(SENT));
				         		    
				         		    //---when the SMS has been delivered---
				         		    getActivity().registerReceiver(new BroadcastReceiver(){
				         		        @Override
				         		        public void onReceive(Context arg0, Intent arg1) {
				         		          try{
				         		            switch (getResultCode())
				         		            {
				         		                case Activity.RESULT_OK:
				         		                    Toast.makeText(getActivity().getBaseContext(), 
				         		                            "SMS delivered", 
				         		                    Toast.LENGTH_SHORT).show();
				         		                    break;
				         		                case Activity.RESULT_CANCELED:
				         		                    Toast.makeText(getActivity().getBaseContext(), 
				         		                            "SMS not delivered", 
				         		                    Toast.LENGTH_SHORT).show();
				         		                    break;                        
				         		            }
				         		          }catch(Exception e){}
				         		        }
				         		    }, new IntentFilter(DELIVERED));        

	    				        // Each recipient is trimmed and passed to getphonenumberformatted,
	    				        // and the formatted value replaces its entry in tosplit; those
	    				        // entries are the destinations used by the send loop.
	    				        String number = getnumberfromTokenAutoCompleteField();
				        		SmsManager sm = SmsManager.getDefault();
				        		// format each recipient number
						          String totemp = getnumberfromTokenAutoCompleteField();
						          String to = "";
						          String defCountry = storedDefaultCountryCodePreference;
						          String[] tosplit = totemp.split(",");
						          for(int f = 0; f < tosplit.length; f++){
						        	  tosplit[f] = AggregatorTableValues.getphonenumberformatted(tosplit[f].trim(), getActivity().getApplicationContext());

						      		if(f ==  tosplit.length-1)
						      		{
						   					number = to.concat(tosplit[f]);
						      		}
						      		else{
						      			number = to.concat(tosplit[f])+",";      
						      		}
				        	  			}
				        	  	// A message with no text is sent as a single space, so the send
				        	  	// still goes out with one part.
				        	  	if(sendmessage.length() <= 0)
				        	  	{
				        	  		sendmessage = " ";
				        	  	}
				        	  	
				        	  	// divideMessage splits the text into SMS-sized parts, for example
				        	  	// 200 GSM-7 characters into 153 and 47, and
				        	  	// sendMultipartTextMessage expects one sent intent and one
				        	  	// delivery intent per part, in the same order.
				        	  	ArrayList<String> messages = sm.divideMessage(sendmessage);
				        	  	int messageCount = messages.size();
				        	  	ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(messageCount);
				        	  	ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(messageCount);
				        	  	 for (int j = 0; j < messageCount; j++) {
//When the SMS has been sent------------------------
										PendingIntent sentPI = PendingIntent.getBroadcast(getActivity().getApplicationContext(), 0,
										        new Intent(SENT), 0);
										
										//When the SMS has been delivered---------------------
										PendingIntent deliveredPI = PendingIntent.getBroadcast(getActivity().getApplicationContext(), 0,
										        new Intent(DELIVERED), 0);
										

										deliveryIntents.add(deliveredPI);
			        	        
					    				
					    				  sentIntents.add(sentPI);

				        	  	 }
				        		//---Send the SMS to the recipient(s)----
				        		
				        		for(int f = 0; f < tosplit.length; f++) sm.sendMultipartTextMessage(tosplit[f], null, messages, sentIntents, deliveryIntents);        
				        		// record the sent message in the SMS provider
				        		ContentValues values = new ContentValues();
					         	// The recorded address is the unformatted comma-joined list from
					         	// the field, not the formatted numbers.
					         	values.put("address", getnumberfromTokenAutoCompleteField());

					         	values.put("body", sendmessage);
					         	values.put("type", "2");// 2 = sent
					         	// Setting DraftSavelocation before finish() sends onDestroy down
					         	// the delete-drafts path.
					         	DraftSavelocation = getActivity().getContentResolver().insert(Uri.parse("content://sms/"), values);
					         	Toast.makeText(getActivity(), "SMS successfully sent", Toast.LENGTH_SHORT).show();
					         	getActivity().finish();
				        	}//check if empty fields
	    					}
	    					else
		    				{

		    					myDialog(3);
		    				}
	    				}	//OnClick close
	    			});
	    		 
//------------------------------------------------------------------------------------------------------------SEND BUTTON END
	    		 
//--------------------------------------------------------------------------------------------------------------SMILEY BUTTON    			
	    		 ImageView smileyButton =   (ImageView) theLayout.findViewById(R.id.imageView1);;
	 	    		
	 			final View.OnClickListener smileyListener  = new View.OnClickListener() {

	 				@Override
	 				public void onClick(View v) {
	 					startSmileyActivity();
	 				}	//OnClick close
	 			};
	 			smileyButton.setOnClickListener(smileyListener);

//--------------------------------------------------------------------------------------------------------------SMILEY BUTTON END
	 			final ImageButton getContacts =   (ImageButton) theLayout.findViewById(R.id.imageButton1);
	 		    		
	 			final View.OnClickListener contactListener  = new View.OnClickListener() {

				@Override
	 				public void onClick(View v) {
					

					    // Picking from Phone.CONTENT_URI returns a Uri whose last segment is a
					    // phone row _ID, which onActivityResult queries to get the number.
					    Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
					    startActivityForResult(i, CONTACT_PICKER_RESULT);

	 				}	//OnClick close
	 			};
	 			getContacts.setOnClickListener(contactListener);
		 }
       return theLayout;
   }
   
   @Override
  	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		
    	
    	/*
         * If voice recognition worked, it returns a list of recognized phrases
         * which are offered for insertion into the message.
         */
      if (reqCode == VOICE_RECOGNITION_REQUEST_CODE) {
        if (resultCode == getActivity().RESULT_OK) {
          // Recognized phrases are listed in a dialog; tapping one appends it to the message, and
          // Retry starts recognition again.
          ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          builder.setTitle("Results");
          builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                  dialog.dismiss();
              }
          });
          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface arg0, int arg1) {
                  arg0.dismiss();
                  startVoiceRecognitionActivity();
              }
          });
          
          final ListView mList = new ListView(getActivity());
          mList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.main, R.id.textView1, matches));
          builder.setView(mList);
        
          
          dialog = builder.create();
          dialog.show();

      // The listener is attached after show(), which is enough since no item can be tapped before
      // it is set.
      mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

          @Override
          public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                  long arg3) {
              String selectedFromList = mList.getItemAtPosition(arg2).toString();
              TextView textcompose = (TextView) getView().findViewById(R.id.editText2);
              textcompose.append(selectedFromList);
              dialog.dismiss();
              
          }
      });
        }
      }
      
      
      super.onActivityResult(reqCode, resultCode, data);
      if (reqCode == SMILEY_PICKER_RESULT) {
          if (resultCode == getActivity().RESULT_OK) {
        	  
        	  final EditText smileymsg = (EditText) getView().findViewById(R.id.editText2);
        	// A local builder that shadows the field, so inserting a smiley leaves the field used
        	// by getnoSmiledText untouched.
        	final  SpannableStringBuilder resulta = new SpannableStringBuilder();
        	  Bundle extras= data.getExtras();
        	  if(extras != null){
        	      final Integer smiley =  extras.getInt("smiley");
        	      Spanned st = smileymsg.getText();
        	     
        	      // set smiley image to spans
        	   Html.ImageGetter imageGetter = new Html.ImageGetter() {

        	    @Override
        	    public Drawable getDrawable(String source) {
        	        Drawable d = getResources().getDrawable(smiley);
        	        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        	         return d;
        	    }
        	   };
        	 
        	   // Html.fromHtml turns the img tag into an ImageSpan; the src text is ignored
        	   // because imageGetter always returns the chosen drawable, sized to its intrinsic
        	   // width and height.
        	   Spanned cs = Html.fromHtml("<img src='" + getResources().getDrawable(smiley) + "'/>", imageGetter, null);
        	   resulta.append(st);
        	   //if cursor selection is end of text
        	   if(resulta.length() == 0 || smileymsg.getSelectionStart() == smileymsg.length())
        	   {
        	       resulta.append(cs);     
        	   }
        	   else//cursor found in middle of text             
        	   {        
        	       resulta.insert(smileymsg.getSelectionStart(),cs);
        	   }
        	 
        	   smileymsg.setText(resulta);
        	   smileymsg.setSelection(smileymsg.length());
        	    
        	    }
        	  }
            }
            
        
      // Contact-picker result: the phone row is queried by its _ID, and its number, display name
      // and lookup key become a TokenContact added to the recipient field. Any error is swallowed,
      // and finally closes the cursor.
      if (resultCode == getActivity().RESULT_OK) {
          switch (reqCode) {
            case (CONTACT_PICKER_RESULT):
          	  Cursor cursor = null;
          	  try {
                    // getData() method will have the Content Uri of the selected contact
          		  String id = data.getData().getLastPathSegment();
                    //Query the content uri
                     cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                  		   Phone._ID + " = ? "  , new String[] {id}, null);
                  // column index of the phone number  
                  int  phoneIdx = cursor.getColumnIndex(Phone.NUMBER);
                  if (cursor.moveToFirst()) {
                      String tokennum = cursor.getString(phoneIdx);
                      String tokenname = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
                      String tokenphonelookupkey = cursor.getString(cursor.getColumnIndex(Phone.LOOKUP_KEY));
                      
          				TokenContact tc = new TokenContact(tokenname, tokennum, id, tokenphonelookupkey);

          			ContactsCompletionView numberEditText = (ContactsCompletionView) getView().findViewById(R.id.MultiAutoCompleteTextView1);
          			numberEditText.addObject(tc);
                      
                  } 
          	  }catch (Exception ex) {
                } finally {
              	  if(cursor != null){
              		  cursor.close();
              	  }
                }
        		
                break;
          }
      }
      
      
    }
   
   

  	
  	 /**
  	  * Copies cs into resulta and replaces each ImageSpan that compareImageSpans matches against
  	  * an emoticon drawable with that emoticon's text code. A span that matches no emoticon stays
  	  * in place as its replacement character. Reading later span bounds from resulta rather than
  	  * the original text picks up the shift from earlier replacements: in "a[img]b[img]" with code
  	  * ":)", the second image moves from 3 to 4. It always returns false; the result is in
  	  * resulta.
  	  */
  	 public boolean getnoSmiledText(Spanned cs) {
  	Tana_smileyprocessor trans = new Tana_smileyprocessor();
  	 LinkedHashMap<String, Integer> emots = Tana_smileyprocessor.getemoticons();
  	  ImageSpan[] y = cs.getSpans(0,  cs.length(), ImageSpan.class);						            
  	  resulta.clear();
  	  resulta.append(cs);    
  	  
  	// replace each smiley image span with its text code
  	for(int cnt = 0; cnt < y.length; cnt++)  
  	{
  		     for (Map.Entry<String, Integer> entry : emots.entrySet()) 
 		     {
  		    	boolean g = trans.compareImageSpans(new ImageSpan(getResources().getDrawable(entry.getValue())), y[cnt]);
  		    	if(g == true)
  		    	{
  		    		String smileycode = entry.getKey();
  		    		int gg = cs.getSpanStart(y[cnt]);
  		    		int vd = cs.getSpanEnd(y[cnt]);
  		    		resulta=resulta.replace(gg, vd,"");
  		    		resulta.insert(gg, smileycode);
  		    		cs = resulta;
  		    		break;
  		    	}
  		     }
  	}
  	  	 // The return value carries no information; callers read resulta.
  	  	 return false;
  	 }
  	  
  	  //function to get the correct phonenumbers from the token autocomplete fields
   public String getnumberfromTokenAutoCompleteField(){
  		 String to = null;
  		 //first get the text of the field
  		 String nontokennum = toText.getText().toString().replace(",,", "").trim();
  		 if(!TextUtils.isEmpty(nontokennum))
           {
           	String[] vsplit = nontokennum.split(",");
           	for(int x=0; x < vsplit.length; x++)
           	{
           		if(AggregatorTableValues.isvalidphonenumber(vsplit[x], getActivity().getApplicationContext()))
               	{
           			to = (to == null) ? vsplit[x] : to.concat(",").concat(vsplit[x]);
               	}
           	}
           }
  		 
    	  List<Object> toobjectstemp = toText.getObjects();
          int toobcount = toobjectstemp.size();
          for(int u = 0; u < toobcount; u++)
    	  {
    		  Object temp = toobjectstemp.get(u);

    		  String tokennum = null;
    		  if(temp instanceof TokenContact){
    			  TokenContact tokenc = (TokenContact) temp;
    			  tokennum = tokenc.getNumber();
    		  }
    		  else
    		  {
    			  // Any token object that is not a TokenContact is assumed to be a String; any
    			  // other type would throw here.
    			  tokennum = (String) temp;
    		  }
    		  if(tokennum != null)
    		  {
        		 tokennum = tokennum.trim().replace(" ", "");
        		if(to == null)
        		{
         		to = tokennum;
        		}
        		else {
        			to = to.concat(",").concat(tokennum);
        		}
    		  }
    		  
    	  }
         if(!TextUtils.isEmpty(to))
         {
        	 to = AggregatorTableValues.removeUniversalduplicates(to);;
         }
         return to;
  	  }
   /**
    * Filters contacts that have a phone number by a GLOB on the display name. Each digit is
    * replaced by its entry in the t9lookup array, which must hold at least 10 entries, "+" is
    * kept, and every other character matches either case: "ab1" becomes "[aA][bB]" plus
    * t9Lookup[1], plus "*" for a prefix match. Results are ordered by starred, times contacted,
    * last contacted, then name. With no constraint it returns every contact with a phone number,
    * starred first and then by name. The cursor is kept in mContactsCursor so onDestroy can close
    * the latest one.
    */
   public  Cursor runQuery(CharSequence constraint)
   {
	   
	   if ((constraint != null) && (constraint.length() != 0)) {

        /* Each character in the entered string (a "constraint") is turned into a GLOB pattern:
         * a decimal digit uses its entry from the t9lookup array, the plus symbol is kept as is,
         * and any other character matches both its lower-case and upper-case form.
         */
	    final String[] t9Lookup = getResources().getStringArray(R.array.t9lookup);
	    StringBuilder builder = new StringBuilder();
           final String constraintString = constraint.toString();
           final int constraintLength = constraintString.length();
           for (int i = 0; i < constraintLength; i++) {
               char ch = constraintString.charAt(i);

	            if (ch >= '0' && ch <= '9') {
	                builder.append(t9Lookup[ch-'0']);
	            } else if (ch == '+') {
	                builder.append(ch);
	            } else {

	                builder.append("[" + Character.toLowerCase(ch) + Character.toUpperCase(ch) + "]");
	            }
         }
           
       
        /*
         * The WHERE clause uses a single "?" placeholder; the pattern built from the
         * user-entered filter string is passed as the selection argument.
         */
        final Uri contentUri = Contacts.CONTENT_URI;

        // Creates a where statement matching contacts with a phone number whose display name matches the pattern
        final String filterWhere = Contacts.HAS_PHONE_NUMBER + " = 1" + " AND " + Contacts.DISPLAY_NAME + " GLOB ?";
        
        final String[] selectionArgs = new String[] { "" + builder.toString() + "*"};

        // Creates a sort order based on how often a contact is contacted and alphabetical order
        StringBuilder order = new StringBuilder();
        order.append(Contacts.STARRED).append(" DESC,")
             .append(Contacts.TIMES_CONTACTED).append(" DESC,")
             .append(Contacts.LAST_TIME_CONTACTED).append(" DESC, ")
             .append(Contacts.DISPLAY_NAME);

        mContactsCursor = getActivity().getContentResolver().query(contentUri, TokenAutoCompleteContactsAdapter.PROJECTION, filterWhere, selectionArgs, order.toString());
        return mContactsCursor;
	   }
	   else
	   {
		   /*
	         * Since there's no search string, use the content URI that searches the entire
	         * Contacts table
	         */
	        final Uri contentUri = Contacts.CONTENT_URI;

	        // Selects all contacts that have a phone number.
	        final String filterWhere = Contacts.HAS_PHONE_NUMBER + "=1";

	        // This string is used to sort the list of results
	        final String order = Contacts.STARRED + " DESC, " + Contacts.DISPLAY_NAME;
	        mContactsCursor = getActivity().getContentResolver().query(contentUri, TokenAutoCompleteContactsAdapter.PROJECTION, filterWhere, null, order.toString());
	        return mContactsCursor;
	        
		   
	   }
	   
   }
   /**
    * Uses the same filter and order as runQuery with no constraint, so the first list matches the
    * unfiltered suggestions; any other id gets null.
    */
   @Override
   public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
       // Starred contacts first, then alphabetical by display name.
       CursorLoader cursorLoader = null;  
      
       switch(loaderId){
       case CONTACTSLIST_LOADER:
       final String CONTACTS_LIST_SORT =
               Contacts.STARRED + " DESC, " + Contacts.DISPLAY_NAME;
       final String CONTACTS_WHERE = Contacts.HAS_PHONE_NUMBER + "=1";
       // Starts the query
       cursorLoader = new CursorLoader(
    		   getActivity(),
    		   Contacts.CONTENT_URI,
               TokenAutoCompleteContactsAdapter.PROJECTION,
                CONTACTS_WHERE,
                null,
                CONTACTS_LIST_SORT
       );
    	   break;
       
       }
       return cursorLoader;
   }
    
    /**
     * swapCursor hands the new cursor to the adapter without closing the old one, which the loader
     * still owns.
     */
    @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
       // This swaps the new cursor into the adapter.
       switch(loader.getId()){
       case CONTACTSLIST_LOADER:
           try{
        	   mContactsAdapter.swapCursor(data);
           }catch(Exception n){}
    	   break;
       }
   }
    
    /**
     * Clears the adapter's cursor so it no longer uses the one the loader is about to release.
     */
    @Override
   public void onLoaderReset(Loader<Cursor> loader) {
       // Deletes the reference to the existing Cursor
       switch(loader.getId()){
       case CONTACTSLIST_LOADER:
           try{
          mContactsAdapter.swapCursor(null);
           }catch(Exception p){}
           
    	   break;
       }
       
   }
}
