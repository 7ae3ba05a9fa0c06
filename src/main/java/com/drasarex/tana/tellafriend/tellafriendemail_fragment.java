/*
 * Lists the device's contacts that have an e-mail address, lets the user invite all or some of
 * them, and posts the chosen addresses to a server on a background thread. onCreateView inflates
 * the layout, queries the Email content provider into a cursor shown through
 * TellaFriendContactsAdapter, and reads the user name and default country from shared preferences.
 * onResume reads the country again and requests an ad. An invite resolves each chosen contact key
 * to one valid address, joins and deduplicates the addresses, then sendtellafriend posts them only
 * when a default country is stored. Both network paths fill a shared list on a worker thread, then
 * signal a Handler that reads that list on the main thread.
 */
package com.drasarex.tana.tellafriend;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.drasarex.tana.aggregator.database.AggregatorTableValues;
import com.drasarex.tana.tellafriend.TellaFriendContactsAdapter.Contacttypes;
import com.drasarex.tana.ui.GeneralFragmentActivity;
import com.drasarex.tana.ui.TanaGlobalSettings;
import com.drasarex.tana.utils.EmailValidator;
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

public class tellafriendemail_fragment extends Fragment 
{
	/**
	 * Built over mContactsCursor in onCreateView; invite reads either every item or only the
	 * selected items from it, and uses each item as a contact lookup key.
	 */
	private TellaFriendContactsAdapter mContactsAdapter;

	private GestureDetector mGestureDetector;
	

	/**
	 * True while the dialer panel is shown; the fling listener collapses the panel only while this
	 * is true.
	 */
	private boolean mDialerEnabled;

	/**
	 * Created in onCreateView only after theLayout is inflated, because its field initialiser and
	 * constructor look up views in theLayout.
	 */
	private ViewHolder mViewHolder;
	
	/**
	 * Obtained through managedQuery, so the hosting activity manages the cursor's lifecycle.
	 */
	private Cursor mContactsCursor;
	private AsyncTANAContactImageLoader mAsyncContactImageLoader;
	
	
    RelativeLayout theLayout;
    
    Boolean doubleBackToExitPressedOnce = false;
	
	/**
	 * An empty string means no country is set; sendtellafriend then shows the settings dialog
	 * instead of sending.
	 */
	String storedDefaultCountryCodePreference;
	
    String dialog_message,dialog_title;
    /**
     * usern is sent as the "user" field in both the invite request and the ad request.
     */
    String sendmessage,usern,passw,status_check;
	
	
	/**
	 * Cleared and filled by the ad worker thread, then read by adhandler once the worker signals
	 * it.
	 */
	ArrayList<HashMap<String, String>> adslist = new ArrayList<HashMap<String, String>>();
	/**
	 * Cleared and filled by the invite worker thread, then read by sendhandler; the first entry's
	 * "result" text becomes the toast.
	 */
	ArrayList<HashMap<String, String>> msglist = new ArrayList<HashMap<String, String>>();
	
	
	
	
	
	
	/**
	 * Blocking call, so it must run off the main thread. It posts the JSON as the form field
	 * "message" with a 4-second connect timeout and parses the reply body as a JSONObject. It
	 * returns null on a non-successful reply or on any exception, and the callers' catch blocks
	 * absorb that null.
	 */
	public JSONObject getJSONfromURL( String httplink,JSONObject json )
	{
	

	  JSONObject jArray = null;


      try{    
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(4, TimeUnit.SECONDS);
         RequestBody body = new FormEncodingBuilder()
        .add( "message", json.toString())
        .build();
        //Send HTTP Request
        Request request = new Request.Builder()
        .url(httplink )
        .header( "Content-type","application/json; charset=iso-8859-1")
        .post( body )
        .build();
        
        // Get HTTP Response
        Response response = client.newCall(request).execute();    
        if(response.isSuccessful()){
            String result = response.body().string();

            
                jArray =new JSONObject(result);
  
          }
        }catch( Exception e ){
            // Network and parse errors are logged and swallowed, so the method returns null.
            Log.e("log_tag", "Error in http connection "+e.toString());
        }

		return jArray;	

	
	}

	/**
	 * Shows a dialog chosen by id. Id 0 is an information dialog built from dialog_message and
	 * dialog_title, so callers set those fields first. Id 3 asks for a default country. Any other
	 * id shows nothing.
	 */
	protected void myDialog( int id )
	{
	    
		switch(id)
		{
		case 0:
			new MaterialDialog.Builder(getActivity())
			.content(dialog_message)
			.positiveText("Ok")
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
				.content("To use Free Tell a Friend please set your default country, so you dont have to append a country prefix on your contact numbers.")
				.positiveText("Go to Settings")
				.negativeText("Cancel")
				.title("Set Default Country")
				.callback(new MaterialDialog.ButtonCallback() {
				@Override
				public void onPositive(MaterialDialog dialog) {
					// On return from settings, onResume reads DefaultCountry again, so the next
					// invite sees the new value.
					Intent showContent = new Intent(getActivity(), TanaGlobalSettings.class);
					startActivity(showContent);
				}
				@Override
				public void onNegative(MaterialDialog dialog) {
				}
				})
				.show();
					
				break;

			
		default:
			break;
		}
		
		}
	
	  


	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onStart() {
	    // The fragment is about to become visible.
		super.onStart();
	}




	/**
	 * Returns null and sets nothing up when container is null. The order matters: theLayout before
	 * ViewHolder, then ViewHolder before prepareListeners and switchToContactListMode, since both
	 * use its views.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	
	{
	    setHasOptionsMenu(true);
		// Inflate the layout for this fragment
		if (container != null) {
		
		theLayout = (RelativeLayout) inflater.inflate(R.layout.tellafriendmain, container, false);
		
	    // Casts the host, so the fragment only works inside a GeneralFragmentActivity.
	    ActionBar ab = ((GeneralFragmentActivity) getActivity()).getActionBar();
		
	    ab.setSubtitle(getActivity().getString(R.string.TellaFriendEmail));
		
		ImageButton minimizeButton = (ImageButton) theLayout.findViewById(R.id.ButtonContract);
	        minimizeButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	                disableDialer();
	            }
	        });
	        
	        ImageButton expandButton = (ImageButton) theLayout.findViewById(R.id.DialerExpandButton);
        expandButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                enableDialer();
            }
        });

	        
	        
	        mViewHolder = new ViewHolder();
			
			
			// Names first, then entries whose display name is an e-mail address
			final String order = "CASE WHEN display_name NOT LIKE '%@%' THEN 1 ELSE 2 END, "
			        + "display_name, " + Email.DATA + " COLLATE NOCASE";
			    	
			    // A LIKE pattern without wildcards matches only the exact empty string, so only
			    // rows with an empty address are dropped.
			    final String selection = Email.DATA + " NOT LIKE ''";
			
			
			mContactsCursor = getActivity().managedQuery(Email.CONTENT_URI,
					TellaFriendContactsAdapter.EMAILPROJECTION, selection, null, order);
		    
			
			
			mAsyncContactImageLoader = new AsyncTANAContactImageLoader(getActivity().getApplicationContext(),getResources().getDrawable(R.drawable.picture_blank_square));
			mContactsAdapter = new TellaFriendContactsAdapter(getActivity().getApplicationContext(), mContactsCursor, mAsyncContactImageLoader,Contacttypes.EMAIL);
			

			
			mDialerEnabled = true;
			
			// A fling whose end is higher on screen than its start collapses the dialer, but only
			// in portrait and only while it is shown. For example, a fling from y=800 to y=300
			// collapses it because 300 < 800. Returning false leaves the list's scrolling intact.
			mGestureDetector = new GestureDetector(getActivity().getApplicationContext(), new GestureDetector.SimpleOnGestureListener() 
			{
			    @Override
			    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
			    {
			        if(e2.getY() < e1.getY() && mDialerEnabled && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) 
			        {
			            disableDialer();
			        }
			        return false;
			    }

			    
			 
			});
		    
		    prepareListeners();

		    
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			// Defaults to an empty string, which sendtellafriend treats as "no country set".
			storedDefaultCountryCodePreference = preferences.getString("DefaultCountry", "");
			usern = preferences.getString("username", "");
			passw = preferences.getString("password", "");
			
			
            switchToContactListMode();
            
	

		
		return theLayout;
		}
		else
			return null;
	}
	
	
	
	
	@Override
	public void onPause() {
		super.onPause();
	}
	/**
	 * Reads the country again so that a value set through myDialog(3) applies without recreating
	 * the view, then requests a fresh ad.
	 */
	@Override
	public void onResume() {
		super.onResume();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		storedDefaultCountryCodePreference = preferences.getString("DefaultCountry", "");
		
	
		getad();
		
	}


	private void prepareListeners() 
	{
		mViewHolder.ButtonInviteAll.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				invite("All");
			}
		});
		
		mViewHolder.ButtonInviteSelected.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				invite("Selected");
			}
		});
		
		mViewHolder.contactList.setOnTouchListener(new OnTouchListener()
		{
		    @Override
		    public boolean onTouch(View view, MotionEvent event)
		    {
		        // The list keeps its own scrolling whenever the detector reports the event as not
		        // consumed.
		        return mGestureDetector.onTouchEvent(event);
		    }
		});
	}
	/**
	 * disableDialer and enableDialer keep dialerView and dialerExpandMenu in opposite visibility
	 * and keep mDialerEnabled in step with them.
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
	 * Attaches the contacts adapter to the list again and resets the contacts button icon.
	 */
	public void switchconlist(boolean InCallLog) 
	{
		 ImageButton logchnge=(ImageButton) theLayout.findViewById(R.id.ButtonContacts);

	    switchToContactListMode();

	    logchnge.setImageResource(R.drawable.button_diallog);
	}

	
	private void switchToContactListMode() {

	    mViewHolder.contactList.setAdapter(mContactsAdapter);

	}
	
	 public String removduplicates(String temp){
		 
		

	     
		    String items = temp;
		    String output = new LinkedHashSet<String>(Arrays.asList(items.split(","))).toString();

		    
		    output = output.replaceAll("(^\\[|\\]$)","").replace(" ", "");
		  
		  return output;
		 
	 }
	 
	/**
	 * "all" in any letter case takes every adapter item; any other value takes only the selected
	 * items. For each contact key, it queries that contact's e-mail rows in the list's sort order
	 * and keeps the first address that passes checkifvalidemail. Contacts without one are skipped,
	 * and addressdetails stays null when none qualify.
	 */
	public void invite(String invitetype)
	{
	    
	
	String addressdetails,email,emailtemp,order,filter;
	ArrayList<String> selectedItems;

	
	addressdetails=null;
	selectedItems = new ArrayList<String>();
	
	if ((invitetype.equalsIgnoreCase("all")))
	{
	selectedItems = mContactsAdapter.getAllItems();
	
	}
	else
	{
		selectedItems = mContactsAdapter.getSelectedItems();
	}
		
				for(int g=0;g<selectedItems.size();g++)
				{
					
					email=null;
					order = "CASE WHEN display_name NOT LIKE '%@%' THEN 1 ELSE 2 END, "
					        + "display_name, " + Email.DATA + " COLLATE NOCASE";
					    	
					    // The lookup key is bound as a selection argument and restricts rows to
					    // one contact.
					    filter = Email.DATA + " NOT LIKE '' and lookup=?";
					

				ContentResolver cr=getActivity().getApplicationContext().getContentResolver();
				Cursor cursornum = cr.query(
						Email.CONTENT_URI,
						TellaFriendContactsAdapter.EMAILPROJECTION, 
				   		filter,
				   		new String[] {selectedItems.get(g)},
				   		order
				   		);
				
				
				if (cursornum.moveToFirst()) 
				{
				    do 
				    {
				    	// Index 3 refers to a position in EMAILPROJECTION, so reordering that
				    	// projection changes what is read here.
				    	emailtemp= cursornum.getString(3);
				    	if (emailtemp!=null)
				    	{
				    		if (checkifvalidemail(emailtemp))
				    		{
				    			email=emailtemp;
				    			

				    			// Stops at the first valid address, so each contact contributes at
				    			// most one.
				    			break;
				    			
				    		}
				    	}
				        
				    } while (cursornum.moveToNext());
				}
                try
                {
                  // Each per-contact cursor is closed before the next query, and a failing close
                  // is ignored.
                  cursornum.close();
                }catch(Exception e){}				
				
				
				if (!(email==null))
				{
				
					if (addressdetails==null)
					{
						addressdetails=email;
					}
					else
					{
					// Builds a comma-separated list with no spaces, the format removduplicates
					// splits on.
					addressdetails = addressdetails.concat(",").concat(email);
					}
				}
						
				}
				
				if (!(addressdetails==null))
				{
				addressdetails=removduplicates(addressdetails);
				}
				
	
	
	
				sendtellafriend(addressdetails);
	}
	
	/**
	 * The country check comes first, so with no country set even a valid address list only shows
	 * the settings dialog. A null list shows a toast. Otherwise it shows a progress dialog and
	 * posts on a worker thread.
	 */
	public void sendtellafriend( final String addressdetails)
	{
		if (!storedDefaultCountryCodePreference.equalsIgnoreCase(""))
		{
		
		if (!(addressdetails==null))
		{

	        final MaterialDialog pd = new MaterialDialog.Builder(getActivity())
	            .content("communicating with server...")
	            .progress(true, 0)
	            .autoDismiss(false)
	            .show();
	        
	        
	    	// Created on the calling main thread, so handleMessage runs there. It dismisses the
	    	// progress dialog before anything else and stops if the fragment is detached.
	    	final Handler sendhandler = new Handler() {
	    		@Override
	    		public void handleMessage(Message msg) 
	    		{         				

	    			pd.cancel();
	    			if (getActivity() == null) return;
	    			
	    			if (!msglist.isEmpty())
	    			{
	    			
	    			HashMap<String, String> Whatresult = msglist.get(0);
	    			
	    			String resultmsg=Whatresult.get("result").toString();
	    			
	        		    Toast.makeText(getActivity(),resultmsg,Toast.LENGTH_LONG).show();
	    			
	       
	    			}
	    			else 
	    			{
	    			// An empty msglist covers every failure, whether no connection, a null reply
	    			// or a malformed reply.
	    			dialog_message = "Unable to Connect to Tana Server";
	    			

		    		try {
						myDialog(0);
	    			} catch (Exception e)
	    			{
	    			}
	    			}
	    		}
	    	};
	    	
	    	
	     	

	    	// The network call runs off the main thread; the result is handed back only through
	    	// sendhandler. The address is read here, as the fragment may be detached by then.
	    	final String processorurl = getString(R.string.tana_tellafriendprocessoremail);
	    	Thread sendinvite  = new Thread() {

	    		@Override	
	    		public void run() 
	    		{
	    			msglist.clear();
	    			String addressem = AggregatorTableValues.removeUniversalduplicates(addressdetails);
	    			
	    			JSONObject sendjson =new JSONObject();
	    			
	    			try {                          
	    				
	    			    sendjson.put("user",usern);
	    			    sendjson.put("code","Tana");
	    			    sendjson.put("emails",addressem );
	    			    sendjson.put("ad",mViewHolder.textAd.getText().toString());
	    			     
	    			  } catch( Exception e){}

	    			JSONObject jsoNfromURL = getJSONfromURL(processorurl,sendjson);
	    			
	    			JSONArray price;
		    				try 
		    				{
		    					// Expects {"message":[{"result":…,"status":…}, …]}. A null reply
		    					// or a missing key throws into the catches, keeping any entries
		    					// already added.
		    					price = jsoNfromURL.getJSONArray("message");

		    					
		    					for (int i = 0; i < price.length(); i++) 
		    					{
		    						HashMap<String, String> map = new HashMap<String, String>();
		    						
		    					JSONObject e = price.getJSONObject(i);
		    						
		    					map.put("id", String.valueOf(i));
		    					map.put("result", e.getString("result"));
		    					map.put("status", e.getString("status"));


		    								
		    					msglist.add(map);
		    					
	

		    				}
		    					

		    				}catch (JSONException e) {

	    					} catch (Exception e) {

	    				  	}

	    			// Signals in every case, so the progress dialog is always dismissed.
	    			sendhandler.sendEmptyMessage(0);

	    			}
	    		
	    			
	    	};
	    	sendinvite.start();
		}
		else
		{
		  
				  Toast.makeText(getActivity().getApplicationContext(), "No Contacts selected / Selected Contact(s) do not have a valid email address",
						  Toast.LENGTH_SHORT)
		           .show();
		}
		}
		else
		{
			
			myDialog(3);
		}
		

    	
	}
	
	
/**
 * True only for a non-null string that EmailValidator accepts; null returns false without calling
 * the validator.
 */
public boolean checkifvalidemail(String email)
{

	boolean mpesamatch;

	
	if (email!=null)
	{
		mpesamatch=false; 
		
		EmailValidator et=new EmailValidator();
		

		if (et.validate(email)) 
		{					
					mpesamatch = true;

		}
		
		if (mpesamatch)
		{
			return true;
		}
		else
		{
			
		}
		
	}
	
	return false;
}


/**
 * Hides the ad and asks the server for an invite-email ad for the stored country. The view is
 * filled with the first result and shown again.
 */
public void getad()
{
	// Stays hidden until an ad arrives, so a failed or empty reply leaves the view hidden.
	mViewHolder.textAd.setVisibility(View.GONE);
	
	
	final Handler adhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) 
		{         

			
			try 
			{		
				if (!adslist.isEmpty())
				{
		          HashMap<String, String> Whatresult = adslist.get(0);
		          // Only the first ad entry is shown, and any exception here just leaves the view
		          // hidden.
		          mViewHolder.textAd.setText(Whatresult.get("result"));
		          mViewHolder.textAd.setVisibility(View.VISIBLE);
				}
			}
			catch(Exception e)
			{
							
				
			}
				
			
			
			
		
		}
	};
	

 	

	// The URL is read on the main thread before the worker starts.
	final String adsurl = getString(R.string.tana_ads);
	Thread checkad  = new Thread() {

		@Override	
		public void run() 
		{
			adslist.clear();
			JSONObject sendjson =new JSONObject();
			
			try {                          
				
			    sendjson.put("user",usern);
			    sendjson.put("adtype","inviteemail");
			    sendjson.put("country",storedDefaultCountryCodePreference);
			     
			  } catch( Exception e){}

			JSONObject jsoNfromURL = getJSONfromURL(adsurl,sendjson);
			
			JSONArray price;
			try 
			{
				// Uses the same reply shape as the invite; failures leave adslist empty or
				// partial.
				price = jsoNfromURL.getJSONArray("message");

				
				for (int i = 0; i < price.length(); i++) 
				{
					HashMap<String, String> admap = new HashMap<String, String>();
					
				JSONObject e = price.getJSONObject(i);
					
				admap.put("id", String.valueOf(i));
				admap.put("result", e.getString("result"));
				admap.put("status", e.getString("status"));


						
				adslist.add(admap);			

				}
					

				}catch (JSONException e) {

				} catch (Exception e) {

			  	}

			// Signals whether or not ads were parsed, and the handler checks for an empty list.
			adhandler.sendEmptyMessage(0);

			}
		
			
	};
	checkad.start();
	
}

	/**
	 * Java runs the contactList field initialiser before the constructor body, so theLayout must
	 * already be inflated when the holder is created.
	 */
	private class ViewHolder 
	{
		public final TextView textAd;
		public final Button ButtonInviteSelected;
		public final Button ButtonInviteAll;
		
		
		public final ListView contactList = (ListView) theLayout.findViewById(R.id.ContactListView);
		
		public final View dialerView;

	    public final View dialerExpandMenu;
	    
	    public ViewHolder()
	    {
	    	contactList.setFastScrollEnabled(true);
	
	    	textAd=(TextView) theLayout.findViewById(R.id.InviteAd);

	    	ButtonInviteSelected = (Button) theLayout.findViewById(R.id.InviteSelected);
	    	ButtonInviteAll = (Button) theLayout.findViewById(R.id.InviteAll);
	        
	        dialerView = theLayout.findViewById(R.id.DialerView);
	        dialerExpandMenu = theLayout.findViewById(R.id.DialerExpandMenu);
	    }
	    
	 
	}
}
