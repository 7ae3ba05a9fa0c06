/*
 * Signs the user in, or skips the sign-in screen when a previous login is on record. onCreateView
 * and onResume both check the stored registration flag, username and password, and if all are set
 * they open TanaHome and finish the activity. Otherwise the login button checks the fields, then a
 * worker thread posts the username, encrypted password and market type to the server and parses
 * the reply into mylist. The worker then signals a main-thread Handler, which reads the first
 * reply entry. Status "0" saves the credentials and opens home; any other status, or no reply,
 * shows the result text through myDialog, which reads dialog_message and dialog_title.
 */
package com.drasarex.tana.ui.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import com.drasarex.tana.ui.GeneralFragmentActivity;
import com.drasarex.tana.ui.TanaHome;
import com.drasarex.tanatrial.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tanalogin extends Fragment{
	
	/**
	 * Sent as the "market" value in every login request.
	 */
	public String MarketType = "android"; 
	/**
	 * Filled by the worker thread and read by the Handler after the worker's message arrives. It
	 * is cleared at the start of each attempt, and only the first entry decides the outcome.
	 */
	ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> pricelist = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> mysenderidlist = new ArrayList<HashMap<String, String>>();
	HashMap<String, String> countrycodes = new HashMap<String, String>();
	String usern;
	String passw;
    /**
     * Set to "1" when no reply was parsed, otherwise to the reply's status string.
     */
    String status_check;
    LinearLayout theLayout;
    private ProgressDialog mProgressDialog;
    @Override
	public void onStop() {
		super.onStop();
	}
    @Override
	public void onStart() {
    	 super.onStart();
    }
    private Toolbar toolbar;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		
		if (container == null) {
			// No containing frame, so there is no view hierarchy to create
			return null;
		}

		// Inflate the layout for this fragment
		 theLayout = (LinearLayout) inflater.inflate(R.layout.tana_login, container, false);
		 
		 
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
 		// The "no" default keeps a first run, with nothing stored, on the login form.
 		String regstatus = preferences.getString("registrationstatus","no");
 		String usern = preferences.getString("username","");
 		String passw = preferences.getString("password","");
 		// Requires the host activity to be a GeneralFragmentActivity, or the cast throws.
 		android.app.ActionBar ab = ((GeneralFragmentActivity)getActivity()).getActionBar();
 		ab.setSubtitle(getActivity().getString(R.string.Login));
        
		
 		// Already registered with stored credentials: go straight to the home screen
 		if ((regstatus.equalsIgnoreCase("yes")) && (!usern.equalsIgnoreCase("")) && (!passw.equalsIgnoreCase(""))){
			Intent h = new Intent(getActivity().getApplicationContext(),TanaHome.class);
			startActivity(h);
			// finished, so onResume does not start the home screen a second time
			getActivity().finish();
		}else{ 
		
		// Retrieve all the texts by id
		final EditText userText = (EditText)theLayout.findViewById(R.id.editText2);
        final EditText passText = (EditText)theLayout.findViewById(R.id.editText4); 

        TextView getForgot = (TextView)theLayout.findViewById(R.id.textView1);
        getForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the forgot screen by passing type "fragment" and fragtype "forgot" as
                // extras.
                Intent t = new Intent(getActivity().getApplicationContext(), GeneralFragmentActivity.class);
                t.putExtra("type","fragment");
                t.putExtra("fragtype", "forgot");
                startActivity(t);
            }
        });
        
        Button getLogin = (Button)theLayout.findViewById(R.id.button2);
        getLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			  // If validation fails nothing is sent; the toast from checkentryfieldssend is the
			  // only feedback.
			  if (checkentryfieldssend()){
				  // Indeterminate spinner with autoDismiss off, so it stays until handleMessage
				  // cancels it.
				  final MaterialDialog pd = new MaterialDialog.Builder(getActivity())
				    .content("communicating with server...")
				    .progress(true, 0)
				    .autoDismiss(false)
				    .show();
				  
			
			      // Created in onClick on the main thread, so handleMessage runs on the main
			      // thread and may touch views and dialogs.
			      final Handler handler = new Handler() {
					@Override
				    public void handleMessage(Message msg) { 
						 
						try{
							pd.cancel();  
						  } catch (Exception n){ }   
						// The fragment may have detached while the request ran; without an
						// activity the later getString and dialog calls cannot work, so it stops
						// here.
						if (getActivity() == null) return;
						 
				    	  // mylist stays empty when getJSONfromURL returned null or the reply held
				    	  // no usable "message" array, because the worker swallows those
				    	  // exceptions.
				    	  if (mylist.isEmpty()){
				    		  dialog_message = "Unable to Connect to Tana Server";
				    			status_check = "1";
				    			try{
										
				    				myDialog(0);
				    				
									 } catch (Exception n){ } 
					 
						  
						  }else{
						 
				          dialog_title = getString(R.string.info_title);
				          
				    	  HashMap<String, String> Whatresult = mylist.get(0);
				    	 status_check = Whatresult.get("status").toString();
				    	  
				    	  // Only status "0" counts as success; every other value shows the
				    	  // server's result text instead.
				    	  if (status_check.equals("0")){
				    		  dialog_message = Whatresult.get("result").toString();
							 
				    			/////////////Store info locally
								SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
								SharedPreferences.Editor editor = preferences.edit();

								// Saving these three values makes the check in onCreateView and
								// onResume pass on later launches, so the form is skipped.
								editor.putString("username" , userText.getText().toString());
								editor.putString("password" , passText.getText().toString());
								editor.putString("registrationstatus","yes");
								
								// commit writes synchronously, so the values are stored before
								// TanaHome starts.
								editor.commit();
				    			///////////////// 
				    			 
				    			Intent z = new Intent(getActivity().getApplicationContext(),TanaHome.class);
								// home starts a new task without the sign-in screens, so going back does not return to them
								z.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(z);
							
				    	  }else{
				    			dialog_message = Whatresult.get("result").toString();
				    			try{
										
				    				myDialog(0);
				    				
									 } catch (Exception n){ } 
				    	  }
			 
				    	  
				    	
				    	  }
				      
						
				    }
				};
				// The request runs off the main thread because Android rejects network calls made
				// on it.
				Thread checkUpdate = new Thread() {
				    public void run() {
				    	
				    	mylist.clear();
						EditText u = (EditText)theLayout.findViewById(R.id.editText2);
				        EditText p = (EditText)theLayout.findViewById(R.id.editText4);

			 			String usr = u.getText().toString();
			 			String pss = p.getText().toString();
			 		
			 			TanaMCrypt mcrypt = new TanaMCrypt();
			 			String psstem;
			 			
			 			JSONObject sendjson= new JSONObject();
			 			 // The encryption runs before any put, so if it throws, sendjson stays
			 			 // empty and is still posted.
			 			 try { 
			 				 // Password is sent encrypted, hex-encoded
			 				 psstem = TanaMCrypt.bytesToHex( mcrypt.encrypt(pss) );
			 				 sendjson.put("user", usr);
			 				sendjson.put("pass", psstem);
			 				sendjson.put("market", MarketType);
			 				 }
				 		  catch (Exception e) {
			 				 
						}
			 			 
			        	 // Blocks this thread until the call ends; the URL comes from the
			        	 // tana_login string resource.
			        	 JSONObject jsoNfromURL = getJSONfromURL(getString(R.string.tana_login),sendjson);
			        	
							try {
								
								// Expects a reply shaped like
								// {"message":[{"result":"...","status":"0"}]}; a missing key
								// throws and leaves mylist partly or wholly empty.
								JSONArray price = jsoNfromURL.getJSONArray("message");
								 
								for (int i = 0; i < price.length(); i++) {
			        			
									HashMap<String, String> map = new HashMap<String, String>();

									JSONObject e = price.getJSONObject(i);

									// The id is the entry's index as text, for example "0" for the
									// first.
									map.put("id", String.valueOf(i));
									map.put("result", e.getString("result"));
									map.put("status", e.getString("status"));
							
									 
									mylist.add(map);
								
					        		}
						                  
								 } catch (JSONException e) {
								 } catch (Exception n) {
											 }  

			        	 // Sent on every path, so the progress dialog is always cancelled and the
			        	 // outcome always shown.
			        	 handler.sendEmptyMessage(0);	
				       
				    }
				};
				checkUpdate.start();  	  
				
 
			  }
			 
				
			}
		});
		
		
		}
		
		return theLayout ;
	}
	
	@Override
    public void onResume() {
        super.onResume();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
 		String regstatus = preferences.getString("registrationstatus","no");
 		String usern = preferences.getString("username","");
 		String passw = preferences.getString("password","");
        
 		// The same stored-login check as in onCreateView. It also covers returning to this screen,
 		// for example from the forgot screen, after credentials were saved.
 		if ((regstatus.equalsIgnoreCase("yes")) && (!usern.equalsIgnoreCase("")) && (!passw.equalsIgnoreCase(""))){
			Intent h = new Intent(getActivity().getApplicationContext(), TanaHome.class);
			startActivity(h);
			getActivity().finish();
		}
    }


	/**
	 * Returns false and shows a long toast when either field is empty, with the messages joined in
	 * order. For example, with both fields empty the toast reads "Username field cannot be empty
	 * \nPassword field cannot be empty \n". It returns true when both fields hold text.
	 */
	public boolean checkentryfieldssend() {


		// Retrieve all the texts by id
		EditText userText = (EditText) theLayout.findViewById(R.id.editText2);
		EditText passText = (EditText) theLayout.findViewById(R.id.editText4);


		String tanauser = userText.getText().toString();
		String tanapass = passText.getText().toString();


		boolean mycheckreturn = true;
		String Errorcount = "";

		//////////**********Checking for text fields**************////////////////        

		if (TextUtils.isEmpty(tanauser)) {
			Errorcount = Errorcount + "Username field cannot be empty \n";

		}

		if (TextUtils.isEmpty(tanapass)) {
			Errorcount = Errorcount + "Password field cannot be empty \n";

		}

		///////*******************///////////////////////////////
		if (!TextUtils.isEmpty(Errorcount)) {
			// The chained assignment also leaves the error text in dialog_message.
			CharSequence text = dialog_message = Errorcount;
			Context context = getActivity().getApplicationContext();
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
			mycheckreturn = false;
		} else {
			 
				try {

					JSONObject sendjson = new JSONObject();
			 		sendjson.put("user", tanauser.toLowerCase());
			 		sendjson.put("pass", tanapass);
			 		
				} catch (Exception e) {

				}

			
		}

		return mycheckreturn;
	}

	
	
	 String dialog_message,dialog_title;
	/**
	 * Only case 0 shows anything: a dialog with the current dialog_title and dialog_message and an
	 * Ok button, whose callbacks do nothing extra. Callers set both fields before calling.
	 */
	protected void myDialog(int dialog) {
			
			switch(dialog) {
			case 0:	
				
				MaterialDialog mMaterialDialog = new MaterialDialog.Builder(getActivity())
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
		    }
		
		}
	
	
	

    
	/**
	 * Posts json as the single form field "message" and parses the response body as a JSON object.
	 * It returns that object on a successful status and null on a non-success status or any
	 * exception, which is logged. It blocks, so callers must run it off the main thread.
	 */
	public JSONObject getJSONfromURL(String httplink, JSONObject json)
	{
		String result = "";
		JSONObject jArray = null;
 
	        //http post
	    try{
				 OkHttpClient client = new OkHttpClient();
                 // Only the connection phase is limited to 4 seconds here.
                 client.setConnectTimeout(4, TimeUnit.SECONDS);

				
				 RequestBody formBody = new FormEncodingBuilder()
				 .add("message", json.toString())
				 .build();
				 Request request = new Request.Builder()
				 .url(httplink)
				 .header("Content-type", "application/json; charset=iso-8859-1")
				 .post(formBody)
				 .build();
				 
				 Response response = client.newCall(request).execute();
				 if (response.isSuccessful()){
						
					
				 result =             response.body().string();
					 // A body that is not a JSON object throws here, which is caught below and
					 // returns null.
					 jArray =             new JSONObject(result);
					 
					 
				 }
	        
	    }catch(Exception e){ 
	            Log.e("log_tag", "Error in http connection "+e.toString());
	    }
	   
		return jArray;
	}
	   
}
