/*
 * Drives the forgotten-password screen. A button tap validates the email field, then starts a
 * worker thread. The thread posts the email to the server address held in string resource
 * tana_forgotpass and fills mylist from the reply's "message" array. When it finishes, the thread
 * signals a main-thread Handler. The Handler reads the first entry: status "0" brings a
 * confirmation toast, any other status shows the server's result text in a dialog, and an empty
 * list shows a connection-failure dialog. mylist and the dialog_message and dialog_title fields
 * are shared state between the thread, the Handler and myDialog.
 */
package com.drasarex.tana.ui.fragments;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.drasarex.tana.ui.GeneralFragmentActivity;
import com.drasarex.tanatrial.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tanaforgot extends Fragment {

	ArrayList<HashMap<String, String>> mylist= new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> pricelist= new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> mysenderidlist= new ArrayList<HashMap<String, String>>();
	HashMap<String, String> countrycodes= new HashMap<String, String>();
	private Toolbar toolbar;
	LinearLayout theLayout;	
	String usern,passw,status_check,dialog_message,dialog_title;
	private ProgressDialog mProgressDialog;

	
	@Override
	public void onStop(){	
		super.onStop();
	}
	@Override
	public void onStart(){
		super.onStart();
	}
	/**
	 * The call blocks on the network, so it must run off the main thread. It returns null when the
	 * response is not successful or when anything throws, including an unparsable body.
	 */
	public JSONObject getJSONfromURL(String httplink,JSONObject json) {
		JSONObject jArray = null;
		try {
			OkHttpClient client = new OkHttpClient();
			client.setConnectTimeout(4, TimeUnit.SECONDS);
			// The JSON text goes in a single form field named "message".
			RequestBody mbody = new FormEncodingBuilder()
					.add("message", json.toString())
					.build();
			
			Request request = new Request.Builder()
			.url(httplink)
			.header("Content-type", "application/json; charset=iso-8859-1")
			.post(mbody)
			.build();
		
			Response response = client.newCall(request).execute();
			// A non-2xx status leaves the result null.
			if(response.isSuccessful()){		
				String result = response.body().string();
				jArray = new JSONObject(result);
			}

		} catch (Exception e) {
			Log.e("log_tag", "Error in http connection " + e.toString());
		}
		return jArray;
	}	
	/**
	 * The method returns false and shows a toast only when the email field is empty. A value of
	 * only spaces still passes.
	 */
	public boolean checkentryfieldssend(){
		EditText emailText = (EditText)theLayout.findViewById(R.id.editText2);
		String tanauser = emailText.getText().toString();
		// Each failed check appends a line, so any non-empty text means the input is rejected.
		String Errorcount= "";
		boolean retval = true;
		if(TextUtils.isEmpty(tanauser))
			Errorcount = Errorcount + "Email field cannot be empty \n";
		if(!TextUtils.isEmpty(Errorcount)){
			Context context = getActivity().getApplicationContext();
    		dialog_message =Errorcount;
    		CharSequence text = dialog_message;
    		int duration = Toast.LENGTH_LONG;
    		Toast toast = Toast.makeText(context, text, duration);
    		toast.show();
    		return false;
		}else{
			JSONObject jsoNfromURL = new JSONObject();
			try{
			jsoNfromURL.put("email", tanauser);
			}catch(Exception e){ }
		}
		return retval;
	}	
	/**
	 * Only id 0 shows anything: a dialog built from the current dialog_title and dialog_message,
	 * so callers set those first.
	 */
	protected void myDialog(int id) {
        switch (id) {   
        case 0:
        	new MaterialDialog.Builder(getActivity())
            .content(dialog_message)
            .positiveText("Ok")
            .title(dialog_title)
            .callback(new MaterialDialog.ButtonCallback() {
				@Override
				public void onNegative(MaterialDialog dialog) {
					
				}
				@Override
				public void onPositive(MaterialDialog dialog) {
					
				}}).show();
        	break;
        }
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		setHasOptionsMenu(true);
	    if (container == null) {
	         return null;
	     }else{
		theLayout = (LinearLayout)inflater.inflate(R.layout.tana_forgot, container,false); 
		// The host activity must be a GeneralFragmentActivity, or this cast throws
		// ClassCastException.
		ActionBar ab = ((GeneralFragmentActivity)getActivity()).getActionBar();
    	ab.setSubtitle(getActivity().getString(R.string.Forgotpass));
		final EditText emailText = (EditText)theLayout.findViewById(R.id.editText2);
		Button getLogin = (Button) theLayout.findViewById(R.id.button2);
		getLogin.setOnClickListener(new View.OnClickListener() {	
			  @Override
	          public void onClick(View v) 
	             {
				  if(checkentryfieldssend()){
						// With autoDismiss off, only the Handler's cancel closes this dialog.
						final MaterialDialog pd = new MaterialDialog.Builder(getActivity())
				        .content("communicating with server...")
				        .progress(true, 0)
				        .autoDismiss(false).show();	
						// The Handler is created during the click on the main thread, so
						// handleMessage runs on the UI thread and may touch views.
						final Handler handler = new Handler() {
				    	     @Override public void handleMessage(Message msg) {
				    	    	 try{pd.cancel();}catch(Exception e){}
				    	    	 // A detached fragment returns early, before getString or the
				    	    	 // toast would need an activity.
				    	    	 if(getActivity() == null) return;
				    	    	 if(!mylist.isEmpty())
				    	    	 {
				    	    		 dialog_title = getString(R.string.info_title);
				    	    		HashMap<String, String> Whatresult = mylist.get(0);
				    	    		status_check = Whatresult.get("status").toString();
				    	    		// Only the first entry counts. For example,
				    	    		// [{"status":"0","result":"ok"}] gives the toast, and status
				    	    		// "2" shows that entry's result text in a dialog.
				    	    		if(status_check.equals("0")){
				    	    			dialog_message = Whatresult.get("result").toString();
				    	    			Context context = getActivity().getApplicationContext();
				    	    			dialog_message = "Your Login details have been sent to your email";
				    	    			CharSequence text = dialog_message;
				    	    			int duration = Toast.LENGTH_LONG;
				    	    			Toast toast = Toast.makeText(context, text, duration);
				    	    			toast.show();
				    	    		}
				    	    		else{
				    	    			dialog_message = Whatresult.get("result").toString();
				    	    			try{myDialog(0);}catch(Exception e){}
				    	    		}
				    	    	 }
				    	    	 else{
				    	    		 // An empty list covers a null reply, a missing "message" key
				    	    		 // and an empty array alike.
				    	    		 dialog_message = "Unable to Connect to Tana Server";
				    	    		 status_check = "1";
				    	    		
				    	    		try{myDialog(0);}catch(Exception e){}
				    	    	 	}
				    	  }
				    	};
				    	Thread checkUpdate = new Thread() {
				    	  public void run() {
				    				  // Clearing first keeps the results of an earlier tap from
				    				  // being read as this one's.
				    				  mylist.clear();
						    		  String usr = emailText.getText().toString();
						    		  JSONObject jsoNfromURL = new JSONObject();
						    		  try{
						    		  	jsoNfromURL.put("email", usr);
						    		  }catch(Exception e){ }
						    		  // getString needs the fragment to be attached while the
						    		  // worker runs.
						    		  jsoNfromURL = getJSONfromURL(getString(R.string.tana_forgotpass),jsoNfromURL);
						    		  try{
						    			  	// A null reply throws here and is caught, leaving
						    			  	// mylist empty. An entry missing "result" or "status"
						    			  	// stops the loop, keeping earlier entries: if the
						    			  	// second entry lacks "status", mylist holds one map.
						    			  	JSONArray price = jsoNfromURL.getJSONArray("message");
		                                   	for (int i = 0; i < price.length(); i++) {
		                                   		HashMap<String, String> map = new HashMap<String, String>();
								    			JSONObject e = price.getJSONObject(i);											
								    			// "id" is the entry's index in the array.
								    			map.put("id", String.valueOf(i));
								    			map.put("result", e.getString("result"));
								    			map.put("status", e.getString("status"));
								    			mylist.add(map);
		                                   }
										}catch(JSONException Exe){}
										catch(Exception ea){}
				    	    // The message is sent on every path, so the progress dialog always
				    	    // closes.
				    	    handler.sendEmptyMessage(0);
				    	  }
				    	};
				    	checkUpdate.start();
					}
	             }
		});
		
	     }
		return theLayout;
    }
}
