/*
 * Lets the user pick phone contacts and asks a server to send each of them an SMS invitation, with
 * a server-supplied ad line shown on the same screen. onCreateView builds the contact list and the
 * collapsible panel, and onResume rereads the default-country preference and starts an ad fetch.
 * The invite buttons run invite, which resolves each chosen contact to one international number,
 * and then sendtellafriend, which posts the list from a worker thread through getJSONfromURL. Each
 * worker fills a shared list, msglist or adslist, and then signals a Handler created on the main
 * thread, which reads only the first entry to show a toast, a dialog or the ad text.
 */
package com.drasarex.tana.tellafriend;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.drasarex.tana.aggregator.database.AggregatorTableValues;
import com.drasarex.tana.ui.GeneralFragmentActivity;
import com.drasarex.tana.ui.TanaGlobalSettings;
import com.drasarex.tanatrial.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;

import com.drasarex.tana.loaders.AsyncTANAContactImageLoader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class tellafriendsms_fragment extends Fragment {
	String sendmessage;
	
	String dialog_message;
	String dialog_title;
	
	
	
	
	RelativeLayout theLayout;
	
	/**
	 * Filled by the getad worker from the server's message array, with one map per entry holding
	 * the keys id, result and status. The ad handler reads only index 0.
	 */
	ArrayList< HashMap<String, String> > adslist = new ArrayList< HashMap<String, String> >();
	/**
	 * Filled by the invite worker in the same shape as adslist. The send handler shows only index
	 * 0's result.
	 */
	ArrayList< HashMap<String, String> > msglist = new ArrayList< HashMap<String, String> >();
	Boolean doubleBackToExitPressedOnce = false;
	String status_check;
	
	// Get json from url and return it
		public JSONObject getJSONfromURL(String Httplink,JSONObject jsonobject) {
			// Posts the JSON as a single form field named message and parses the reply body as a
			// JSON object. It returns null when the call throws, when the 4-second connect limit
			// passes, when the status is not 2xx, or when the body is not a JSON object. Both
			// callers then get a NullPointerException inside their parse try block, which leaves
			// their result list empty.
			JSONObject jArray = null;

			// Retrieve JSON Objects from the given URL address
			try {

				final OkHttpClient client = new OkHttpClient();
				client.setConnectTimeout(4, TimeUnit.SECONDS); // connect timeout

				RequestBody reqbody = new FormEncodingBuilder()
				 .add("message", jsonobject.toString())
				 .build();
					 
				 Request req = new Request.Builder()
				 .url(Httplink)
				 .header("Content-type", "application/json; charset=iso-8859-1")
				 .post(reqbody)
				 .build();

				 // execute blocks the calling thread, and both calls to this method are made from
				 // worker threads.
				 Response response = client.newCall(req).execute();
				 
				 if (response.isSuccessful()) {
					 String result = response.body().string();
					 jArray = new JSONObject(result);
				 }

			}catch(Exception e){
				Log.e("log_tag", "Error in http connection "+e.toString());
			}


			return jArray;
		}


		/**
		 * Shows a dialog chosen by id. Id 0 shows the current dialog_message with a single Ok
		 * button. Id 3 asks the user to set a default country and can open TanaGlobalSettings. Any
		 * other id shows nothing.
		 */
		protected void myDialog(int id) {

			switch(id) {


			case 0:	// Customized ALERT

				new MaterialDialog.Builder(getActivity())
				.content(dialog_message)
				.positiveText("Ok")
				.title(dialog_title)
				.callback( new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						
					} 
					@Override
					public void onNegative(MaterialDialog dialog) {
	
					}
				}
						).show();
				
				break;
				
			case 3:
				new MaterialDialog.Builder(getActivity())
				.content("To use Free SMS Tell a Friend please set your default country, so you dont have to append a country prefix on your contact numbers.")
				.positiveText("Go to Settings")
				.negativeText("Cancel")
				.title("Set Default Country")
				.callback( new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						
						// onResume rereads DefaultCountry, so a value set in this screen is used
						// as soon as the user comes back.
						Intent showContent = new Intent(getActivity(), TanaGlobalSettings.class);
						startActivity(showContent);
						
					}
					
					@Override
					public void onNegative(MaterialDialog dialog) {
						
					}
				}
					).show();
			
	break;

			}
		}

	
		public void onStop() {
			super.onStop();
		}
  
	    public void onStart() {
	        super.onStart();
	        
	    }


		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			setHasOptionsMenu(true);
			// With no parent container the fragment has no UI, and returning before inflation
			// means none of the views or listeners below get set up.
			if (container == null) {
				return null;
			}

			theLayout = (RelativeLayout)inflater.inflate(
					R.layout.tellafriendmain, container, false);
			final ActionBar ab = ((GeneralFragmentActivity)getActivity()).getActionBar();
			ab.setSubtitle(getActivity().getString(R.string.TellaFriendSMS));
			
			ImageButton minimizeButton = (ImageButton) theLayout.findViewById(R.id.ButtonContract);
			minimizeButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		            disableDialer();
		        }
		    });
			ImageButton maximizeButton = (ImageButton) theLayout.findViewById(R.id.DialerExpandButton);
			maximizeButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		            enableDialer();
		        }
		    });
			// ViewHolder looks its views up in theLayout, so it has to be built after inflation.
			// It also has to exist before prepareListeners and switchToContactListMode use it.
			mViewHolder = new ViewHolder();
			// Queries only contacts with at least one phone number, ordered by display name. The
			// activity manages this cursor's lifecycle.
			mContactsCursor = getActivity().managedQuery(ContactsContract.Contacts.CONTENT_URI,
					TellaFriendContactsAdapter.PHONEPROJECTION, ContactsContract.Contacts.HAS_PHONE_NUMBER+"=1", null,
					ContactsContract.Contacts.DISPLAY_NAME);
			mAsyncContactImageLoader = new AsyncTANAContactImageLoader(getActivity().getApplicationContext(),
					getResources().getDrawable(R.drawable.picture_blank_square));
			mContactsAdapter = new TellaFriendContactsAdapter(
					getActivity().getApplicationContext(),
					mContactsCursor,
					mAsyncContactImageLoader,
					TellaFriendContactsAdapter.Contacttypes.PHONE);
			// Marks the panel as expanded. The fling handler checks this flag so that it only
			// collapses an expanded panel.
			mDialerEnabled = true;
			mGestureDetector = new GestureDetector(getActivity().getApplicationContext(),
					new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						float velocityY) {
					// An upward swipe collapses the panel: the finger ends higher, so e2's y is
					// smaller than e1's. This happens only while the panel is expanded and not in
					// landscape. Expanding it again takes the maximize button.
					if (e2.getY() < e1.getY() && mDialerEnabled &&
							getResources().getConfiguration().orientation
							!= Configuration.ORIENTATION_LANDSCAPE) {
						disableDialer();
					}
					// Returning false leaves the fling unclaimed, so the list still gets its usual
					// touch handling.
					return false;
				}
			});
			prepareListeners();

	    	// The country value drives number formatting and is sent as the country of the ad
	    	// request. usern is sent as the user field of both server requests.
	    	SharedPreferences Settings=PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			storedDefaultCountryCodePreference  =Settings.getString("DefaultCountry", "");
			usern = Settings.getString("username", "");
			passw = Settings.getString("password", "");
			
			switchToContactListMode();
			
			


			return theLayout;


		}
		
		@Override
		public void onPause() {
			super.onPause();
			
			
		}
		
		@Override
		public void onResume() {
			super.onResume();
			SharedPreferences Settings=PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			// Reread on every resume, so a country just set in the settings screen takes effect
			// before the next invite or ad fetch.
			storedDefaultCountryCodePreference  =Settings.getString("DefaultCountry", "");
			
			// Runs after onCreateView, so mViewHolder is already set when the fetch hides the ad
			// view.
			getad();
			
		}


		private Cursor mContactsCursor;
		private TellaFriendContactsAdapter mContactsAdapter;
		private GestureDetector mGestureDetector;
		private boolean mDialerEnabled;
		private AsyncTANAContactImageLoader mAsyncContactImageLoader;

		private ViewHolder mViewHolder;

		private class ViewHolder {
			public final ListView contactList;
			public final Button ButtonInviteSelected;
			public final Button ButtonInviteAll;
			
			public final View dialerView;
			public final View dialerExpandMenu;
			public final TextView textAd;
			
			public ViewHolder() {
				contactList = (ListView)theLayout.findViewById(R.id.ContactListView);
				contactList.setFastScrollEnabled(true);

				textAd = (TextView)theLayout.findViewById(R.id.InviteAd);
				
				ButtonInviteSelected = (Button)theLayout.findViewById(R.id.InviteSelected);
				ButtonInviteAll = (Button)theLayout.findViewById(R.id.InviteAll);
				
				dialerView = theLayout.findViewById(R.id.DialerView);
				dialerExpandMenu = theLayout.findViewById(R.id.DialerExpandMenu);
			}
		}

		private void prepareListeners() {
			mViewHolder.ButtonInviteAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					
					invite("All");
				}
			});
			
			mViewHolder.ButtonInviteSelected.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					
					invite("Selected");
				}
			});


			

			// Every touch on the list goes through the gesture detector, so an upward fling over
			// the list can collapse the panel.
			mViewHolder.contactList.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionevent) {
					return mGestureDetector.onTouchEvent(motionevent);
				}
			});
		}

		/**
		 * Hides the panel and shows the expand menu in its place, and enableDialer does the
		 * reverse. Both keep mDialerEnabled in step with what is on screen.
		 */
		private void disableDialer() {
			mDialerEnabled = false;
			mViewHolder.dialerView.setVisibility(View.GONE);
			mViewHolder.dialerExpandMenu.setVisibility(View.VISIBLE);
		}

		private void enableDialer() {
			mDialerEnabled = true;
			mViewHolder.dialerView.setVisibility(View.VISIBLE);
			mViewHolder.dialerExpandMenu.setVisibility(View.GONE);
		}

		/**
		 * Puts the contacts adapter back on the list and sets the ButtonContacts image to the
		 * dial-log drawable.
		 */
		public void switchconlist(boolean InCallLog){
			ImageButton logchnge = (ImageButton)theLayout.findViewById(R.id.ButtonContacts);
				switchToContactListMode();
				 logchnge.setImageResource(R.drawable.button_diallog);

			}
	
		private void switchToContactListMode() {
			
			mViewHolder.contactList.setAdapter(mContactsAdapter);
		}
		
		 String usern;
		    String passw;
		    String storedDefaultCountryCodePreference;
		    
		    
		    /**
		     * Keeps the first copy of each comma-separated entry, in order. LinkedHashSet.toString
		     * gives "[a, b]", the regex strips the brackets, and the space removal drops the
		     * separator spaces. So "+441,+442,+441" becomes "+441,+442". Spaces inside an entry
		     * are removed too.
		     */
		    public String removduplicates(String temp) {
		 	   LinkedHashSet<String> listToSet = new LinkedHashSet<String>(Arrays.asList(temp.split(",")));
		 	   String tempwithduplicateremoved = listToSet.toString().replaceAll("(^\\[|\\]$)", "").replace(" ", "");


		 					return tempwithduplicateremoved;

		 	}
		    
		       	
		/**
		 * Turns the adapter's items into one comma-joined string of numbers and hands it to
		 * sendtellafriend. The argument "All", in any case, takes every item, and any other value
		 * takes only the selected ones. Each item string is used as a contact lookup key in the
		 * query below.
		 */
		public void invite(String invitetype)
		{	
			ArrayList<String> contractselectedlist = new ArrayList<String>();
			if (invitetype.equalsIgnoreCase("all")){
			contractselectedlist = mContactsAdapter.getAllItems();
			}
			else {
			contractselectedlist = mContactsAdapter.getSelectedItems();
			}
			
			
			String tellafriendaddress = null;

			
			for (int xx=0; xx<contractselectedlist.size(); xx++) {
				
			String addressnumberstored=null;
			// Fetches only this contact's phone rows. Column 2 of the projection is Phone.DATA,
			// the number itself.
			Cursor cursornum = getActivity().getApplicationContext().getContentResolver().query(Data.CONTENT_URI,new String[] {Data.DISPLAY_NAME, Data.MIMETYPE,Phone.DATA,Phone.TYPE
				,}, Data.LOOKUP_KEY + "=?" + " AND (" + Data.MIMETYPE + "=?" + " )", new String[]{contractselectedlist.get(xx), Phone.CONTENT_ITEM_TYPE}, Data.MIMETYPE +" DESC");

			if (cursornum.moveToFirst()){
				do
				{

					String numbertemp = cursornum.getString(2);
					
					// For each contact, only the first number that passes checkifvalidnumber is
					// kept, in international form. Contacts with no valid number add nothing.
					if (numbertemp!= null && checkifvalidnumber(numbertemp)){
						addressnumberstored = formatphonenumber(numbertemp);
						break;


					}
				} while (cursornum.moveToNext());

			}
			try {
        cursornum.close();	
      } catch(Exception e) {}
			
			if (addressnumberstored!=null)
			{

				// When no contact yields a number the result stays null rather than empty. Once a
				// country is set, sendtellafriend turns that null into the no-contacts toast.
				if (tellafriendaddress==null) {
					tellafriendaddress = addressnumberstored;
				}
				else {
					
					tellafriendaddress = tellafriendaddress.concat(",").concat(addressnumberstored);
				}

			}
			
		}
		
		if (tellafriendaddress!=null){
			// Two contacts that share a number send it only once.
			tellafriendaddress = removduplicates(tellafriendaddress);
		}
		sendtellafriend(tellafriendaddress);
			
			
		}
		
		
		/**
		 * The checks run in order. With no stored default country it shows dialog 3 and sends
		 * nothing. With a null address list it shows a toast. Otherwise it shows a progress dialog
		 * and posts the numbers from a worker thread.
		 */
		public void sendtellafriend(final String addressdetails)
		{
			if(!storedDefaultCountryCodePreference.equalsIgnoreCase("")){
			if (addressdetails != null)
			{
				
				// autoDismiss(false) keeps the spinner up until the handler cancels it after the
				// worker finishes.
				final MaterialDialog pd = new MaterialDialog.Builder(getActivity())
		        .content("communicating with server...")
		        .progress(true, 0).autoDismiss(false).show();

				
	
			Handler sendhandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {

					
					// The spinner is cancelled before the detached check, so it is closed even
					// when there is no activity left to show a result in.
					pd.cancel();
					if (getActivity() == null) return;
					// The list is empty when there was no reply, a non-2xx status, or a reply
					// without a parsable message array. In that case the connection error dialog
					// is shown instead.
					if (!msglist.isEmpty()) {

						HashMap<String,String> Whatresult = new HashMap<String,String>();
						Whatresult = msglist.get(0);


						final String resultmsg = Whatresult.get("result").toString();


						Toast.makeText(getActivity(), resultmsg, Toast.LENGTH_LONG).show();
					}
					else {

						dialog_message="Unable to Connect to Tana Server";

						try { myDialog(0); } 
						catch (Exception e) { }

					}


				}
			};


			// Read here, as the fragment may be detached while the worker runs.
			final Context appcontext = getActivity().getApplicationContext();
			final String processorurl = getString(R.string.tana_tellafriendprocessorsms);
			Thread sendinvite = new Thread(){
				public void run(){
					// Cleared first, so entries from an earlier invite cannot be shown for this
					// one.
					msglist.clear();		

				 String toaddress="";

				//code to format the contact numbers.
					String numbers = addressdetails;

					String [] numberformatsplit;
					numberformatsplit = numbers.split(",");

					// Each number is reformatted with the app context and rejoined with commas,
					// with no comma after the last entry.
					for (int xx=0; xx<numberformatsplit.length; xx++) {
						numberformatsplit[xx] = AggregatorTableValues.getphonenumberformatted(numberformatsplit[xx],
								appcontext);

						if(xx==numberformatsplit.length-1)
						{
							toaddress = toaddress.concat(numberformatsplit[xx]);
						}
						else
						{
							toaddress = toaddress.concat(numberformatsplit[xx]).concat(",");	
						}
					}
					
					  //get rid of duplicates in contacts again
					toaddress = AggregatorTableValues.removeUniversalduplicates(toaddress);
					 
					  // The request carries the username, a fixed code, the number list and the ad
					  // view's current text.
					  JSONObject sendjson = new JSONObject();
					  
					  try {
						  sendjson.put("user", usern);
						  sendjson.put("code", "Tana");
						  sendjson.put("number", toaddress);
						  sendjson.put("ad", mViewHolder.textAd.getText().toString());
					  }
					  catch (Exception e){
						  
					  }
					  
								 JSONObject jsoNfromURL = getJSONfromURL(processorurl,sendjson);								
								  
								  try{
											
											// The reply must look like
											// {"message":[{"result":...,"status":...}]}. A null
											// reply throws here, and an entry missing a key stops
											// the loop while keeping the entries already added.
											JSONArray price = jsoNfromURL.getJSONArray("message");
											 
									        // looping through all returned messages
									        for(int i = 0; i < price.length(); i++){
									                HashMap<String,String> map = new HashMap<String,String>();
									                JSONObject e = price.getJSONObject(i);
									                
									                map.put("id",  String.valueOf(i));
									                map.put("result", e.getString("result"));
									                map.put("status", e.getString("status"));
									                 
									              //adding HashList to ArrayList
									                msglist.add(map);
									 
									        }


									} catch (JSONException e) {

									}catch (Exception e) {
									}
					
					// The signal is sent only after msglist is filled, which is the order the
					// handler depends on.
					sendhandler.sendEmptyMessage(0);
					}
					
					
			};
			sendinvite.start();
			
			
			
			}
			else {

				
				Toast.makeText(getActivity().getApplicationContext(), "No Contacts selected / Selected Contact(s) do not have a valid mobile number", Toast.LENGTH_SHORT).show();
				
			}
			
			}
			else {
				
				myDialog(3);
			}
			
		}
		
		//checks whether a number is a valid phone number of an accepted type.
		public boolean checkifvalidnumber(String num) {

			// Accepts a number only when four things hold. formatphonenumber must give it a +
			// prefix, libphonenumber must parse it with no default region, the result must be
			// valid, and its type name must contain MOBILE, PERSONAL, FIXED, UNKNOWN or VOIP. That
			// admits FIXED_LINE_OR_MOBILE but rejects types such as TOLL_FREE, PREMIUM_RATE and
			// PAGER. Parse failures are caught and give false.
			boolean mnook =false;
			String phonenumber = formatphonenumber(num);
			Log.d("SMS INvite", phonenumber);
			
			 PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			    try {
			      // Parsing with an empty region succeeds only for numbers starting with +, which
			      // libphonenumber otherwise rejects by throwing.
			      Phonenumber.PhoneNumber numtemp = phoneUtil.parse(phonenumber, "");
			      if (phoneUtil.isValidNumber(numtemp)) {
			          PhoneNumberUtil.PhoneNumberType numbertype =  phoneUtil.getNumberType(numtemp);
			          if(numbertype.name().contains("MOBILE") || numbertype.name().contains("PERSONAL") || numbertype.name().contains("FIXED")
			        		  || numbertype.name().contains("UNKNOWN") || numbertype.name().contains("VOIP") ) {
			        	  mnook =true;
			          }
			        
			      }
			 } catch (Exception e) {
				 e.printStackTrace();
				 
			 }
			 
			return mnook;

		}
		
		
		//formats numbers to international standard.
		private String formatphonenumber(String num) {
			
			 
			
			// The stored default-country value is spliced into the number as its calling code.
			String whatcode = storedDefaultCountryCodePreference;
			
				// Only the leading characters choose the branch, and spaces or dashes inside the
				// number are left as they are. A number that already starts with + is returned
				// unchanged.
				if (num.startsWith("0")) {
				//00 prefix becomes +, a single 0 is replaced by the default country code
				if (num.startsWith("00")) {
					// A "00" international prefix is swapped for "+", so "0044123" becomes
					// "+44123".
					num=num.replaceFirst("00", "+");
				}
				else {
					// A single trunk 0 is replaced by the stored code and then prefixed with +, so
					// with a stored 44, "0123" becomes "+44123".
					num=num.replaceFirst("0", whatcode);
					num="+".concat(num);
				}
				}
				else if (!num.startsWith("+")) {
					// a number without a prefix gets the default country code, as Tanaverify does
					num="+".concat(whatcode).concat(num);
				}
			
			
			
			return num;


		}
		
		public void getad() {
			// The ad view is hidden before each fetch and shown again when an ad arrives. Its text
			// is sent as the "ad" field with each invite.
			mViewHolder.textAd.setVisibility(View.GONE);
		// Shows the first ad's result text and unhides the view. With no ads the view stays hidden
		// from the start of the fetch. Any exception here is swallowed.
		Handler adhandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				
				try {

					if (!adslist.isEmpty()) {

						HashMap<String,String> Whatresult = new HashMap<String,String>();
						Whatresult = adslist.get(0);


						final String resultmsg = Whatresult.get("result");

						
						mViewHolder.textAd.setText(resultmsg);
						mViewHolder.textAd.setVisibility(View.VISIBLE);
						

						
					}
					
				} catch (Exception e) {}


			}
		};


		final String adsurl = getString(R.string.tana_ads);
		Thread checkad = new Thread(){
			public void run(){

				// Cleared before each fetch. Because onResume triggers this, every return to the
				// screen replaces the ad.
				adslist.clear();
				 
				  // Asks for an ad of type invitesms for the stored country and the saved
				  // username.
				  JSONObject sendjson = new JSONObject();
				  
				  try {
					  sendjson.put("user", usern);
					  sendjson.put("adtype", "invitesms");
					  sendjson.put("country", storedDefaultCountryCodePreference);
					  
				  }
				  catch (Exception e){
					  
				  }
				  
							 JSONObject jsoNfromURL = getJSONfromURL(adsurl,sendjson);								
							  
							  try{
										
										JSONArray ads = jsoNfromURL.getJSONArray("message");
										 
								        // looping through all returned ads
								        for(int i = 0; i < ads.length(); i++){
								                HashMap<String,String> map = new HashMap<String,String>();
								                JSONObject e = ads.getJSONObject(i);
								                
								                map.put("id",  String.valueOf(i));
								                map.put("result", e.getString("result"));
								                map.put("status", e.getString("status"));
								                 
								              //adding HashList to ArrayList
								                adslist.add(map);
								 
								        }


								} catch (JSONException e) {

								}catch (Exception e) {
								}
				
				// Posted after adslist is filled, so the handler sees the complete result.
				adhandler.sendEmptyMessage(0);
			}
				
				
		};
		checkad.start();
		}

		public void onDestroy() {
			  super.onDestroy();
	
			}

}
