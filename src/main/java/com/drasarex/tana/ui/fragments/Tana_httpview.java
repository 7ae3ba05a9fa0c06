/*
 * Shows a web page in an embedded WebView, taking its address from the data URI of the hosting
 * activity's launching intent. onCreateView sets up the view and shows a loading dialog, which the
 * client callbacks dismiss when a page finishes. It then loads the address by GET, or by POST when
 * the intent carries a "postdata" extra. onResume reloads when the intent's address changes, and
 * onDestroy closes a dialog that is still open.
 */
package com.drasarex.tana.ui.fragments;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drasarex.tanatrial.R;

public class Tana_httpview extends Fragment{
	WebView viewer;
	String content,usern,passw;
	private MaterialDialog progressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		setHasOptionsMenu(true);
		 LinearLayout theLayout;
	     // With no parent container no view is built, and viewer, progressBar and content stay
	     // unset.
	     if (container == null) {
	         return null;
	     }else{
	    // A retained instance keeps its fields, such as content, across configuration changes
	    // while onCreateView runs again.
	    setRetainInstance(true);
	 	theLayout = (LinearLayout)inflater.inflate(R.layout.httpview, container,false); 
	 	Intent launchingIntent = getActivity().getIntent();
	 	// The launching intent must carry a data URI; getData() returning null would throw here.
	 	content = launchingIntent.getData().toString();
		viewer = (WebView)theLayout.findViewById(R.id.httpview);
		viewer.setBackgroundColor(Color.TRANSPARENT);
		viewer.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		viewer.getSettings().setJavaScriptEnabled(true);
		viewer.getSettings().setSupportZoom(true);          
	    viewer.getSettings().setBuiltInZoomControls(true);
		// Cancelling the loading dialog, for example with the back key, finishes the whole
		// activity.
		progressBar = new MaterialDialog.Builder(getActivity())
		.content("loading...")
		.progress(true, 0).cancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				getActivity().finish();
			}}).show();
		viewer.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView webview, int progress){
			}
		});
		viewer.setWebViewClient(new WebViewClient() {
			@SuppressWarnings("deprecation")
			@Override
		  public void  onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				try {
					Toast.makeText(getActivity(), "Cannot connect to server: check your data connection", Toast.LENGTH_LONG).show();
					String summary = "<html><body></body></html>"; 
					view.loadData(summary, "text/html", null);
		        }catch(Exception e){	
					}
		  }
			// Only the first finished page finds the dialog showing; later navigations skip the
			// dismiss.
			public void onPageFinished(WebView view, String url){
				if(progressBar.isShowing())
					progressBar.dismiss();
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}});		
		// a page that takes the account gets it in the request body, not in its address
		String postdata = launchingIntent.getStringExtra("postdata");
		if (postdata == null) viewer.loadUrl(content);
		else viewer.postUrl(content, postdata.getBytes());
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    // Absent preferences read as empty strings.
	    usern = settings.getString("username", "");
	    passw = settings.getString("password", "");
	     }
		return theLayout;
    }
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(progressBar.isShowing())progressBar.dismiss();
	}
	
	@Override
    public void onResume() {
        super.onResume();
        Intent launchingIntent = getActivity().getIntent();
	 	String newcontent = launchingIntent.getData().toString();
	 	if (!TextUtils.isEmpty(content)) {
	 	    if (!content.equalsIgnoreCase(newcontent)) {
	 	       viewer.loadUrl(newcontent);
	 	    }
	 	}
    }
}
