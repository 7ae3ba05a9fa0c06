/*
 * Adapts a contacts cursor laid out as PROJECTION into contact_item rows, reading the columns by
 * fixed index, and turns a chosen row into a TokenContact that carries a phone number. The number
 * comes from a second query on the contacts Data table for phone rows with the contact's lookup
 * key. bindView runs that query in DisplayNumberWorkerTask off the main thread, while getItem runs
 * the same query inline. Avatars come from the shared image loader by lookup key. Both the image
 * view and the number view carry a tag naming the contact they were requested for, so a result for
 * a row that has since been rebound is dropped.
 */
package com.drasarex.tana.tokenautocomplete;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasarex.tana.loaders.AsyncTANAContactImageLoader;
import com.drasarex.tanatrial.R;

import java.lang.ref.WeakReference;

public class TokenAutoCompleteContactsAdapter extends SimpleCursorAdapter{

	private Context mContext;
	private AsyncTANAContactImageLoader mAsyncTANAContactImageLoader;
	/**
	 * The column order here must match the COLUMN_ constants, because bindView and getItem read by
	 * index: _id is 0, lookup is 1 and display_name is 2.
	 */
	public static final String[] PROJECTION = {
		"_id",
		"lookup",
        "display_name",
        "contact_status",
        "times_contacted",
        "last_time_contacted",
        "starred"
    };

    public static final int COLUMN_PHONE_ID = 0;    
	public static final int COLUMN_LOOKUP_KEY = 1;
    public static final int COLUMN_DISPLAY_NAME = 2;
    public static final int COLUMN_CONTACT_STATUS = 3;
    public static final int COLUMN_TIMES_CONTACTED = 4;
    public static final int COLUMN_LAST_TIME_CONTACTED = 5;
    public static final int COLUMN_STARRED = 6;
    public static final int COLUMN_NUMBER = 7;
	
	public TokenAutoCompleteContactsAdapter(Context context,
			Cursor cursor, AsyncTANAContactImageLoader asyncTANAContactImageLoader, int contentitemlayout, String[] columnnames, int[] layoutitemids) {
		super(context, contentitemlayout, cursor, columnnames, layoutitemids, 0);
		mContext = context;
		mAsyncTANAContactImageLoader = asyncTANAContactImageLoader;
    }
	
	@Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        
        View view = inflater.inflate(R.layout.contact_item, null);
        
        //cache the child views so they don't have to be looked up on every bind
        ViewCache viewCache = new ViewCache(view);
        view.setTag(viewCache);
        
        return view;
    }   

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
    	ViewCache  viewCache = (ViewCache) view.getTag();
    	if(viewCache != null){
    		// A null name is shown as an empty string.
    		String display_name = cursor.getString(COLUMN_DISPLAY_NAME);  
    		if(display_name==null)
    		{
    			display_name="";
    		}
    		viewCache.contactName.setText(display_name);  
    		
    		String lookupKey = cursor.getString(COLUMN_LOOKUP_KEY);
    		// DisplayNumberWorkerTask compares against this keyed tag when it finishes. Setting it
    		// before the load starts means that rebinding the row to another contact voids any
    		// earlier pending result.
    		viewCache.contactInformation.setTag(R.string.AvatarTag_ID, lookupKey);
    		try
    		{
	    		// Any exception thrown while starting the task is swallowed, so the row still
	    		// binds its image.
	    		if (lookupKey != null)
	    		{
		    		//get the phone number to display, is done in the background! (loadDisplayNumber)
		    		loadDisplayNumber(lookupKey, lookupKey, viewCache.contactInformation);
	    		}
    		}
    		catch (Exception ex)
    		{
    			
    		}
    		viewCache.contactCallCount.setVisibility(View.GONE);
    		viewCache.contactLastDialed.setVisibility(View.GONE);
    		viewCache.contactStarred.setVisibility(View.GONE);

    		// A contact without a lookup key still asks the loader, using the empty key.
    		if (lookupKey == null)
    		{
    			lookupKey="";
    		}
			viewCache.contactImage.setTag(lookupKey);
			Drawable d = mAsyncTANAContactImageLoader.loadDrawableForContact(lookupKey, new AsyncTANAContactImageLoader.ImageCallback() {
	            @Override
	            public void imageLoaded(Drawable imageDrawable, String url) {
	            	if(url.equals(viewCache.contactImage.getTag())){
	            		viewCache.contactImage.setImageDrawable(imageDrawable);
	            	}
	            }
	        });
    		viewCache.contactImage.setImageDrawable(d);

    	}
    }
    
    @Override
    public Object getItem(int arg0) {
    	Cursor cursor = this.getCursor();
    	TokenContact tc = null;
    	if (cursor.moveToPosition(arg0)) {
    		String lookupKey = cursor.getString(COLUMN_LOOKUP_KEY);
    		String displayName = cursor.getString(COLUMN_DISPLAY_NAME);
    		String id = cursor.getString(COLUMN_PHONE_ID);
    		
    		// Runs on the caller's thread and takes the first phone row for this lookup key.
    		// Column 2 is DATA1, which for Phone rows holds the number.
    		Cursor cursornum = mContext.getContentResolver().query(
    		Data.CONTENT_URI,
    		new String[]{
    		Data.DISPLAY_NAME, // 0
    		Data.MIMETYPE, // 1
    		Data.DATA1, // 2
    		Data.DATA2, // 3
    		},
    		Data.LOOKUP_KEY + "=? AND (" + 
            Data.MIMETYPE + "=? )" ,

    		new String[]{
            lookupKey, Phone.CONTENT_ITEM_TYPE, 
    		},

    		Data.MIMETYPE+" DESC");
    		String number = null;
    		// A contact with no phone row gives a null number, so the token's toString is null as
    		// well.
    		if (cursornum.moveToFirst())
    		{
    			number = cursornum.getString(2);
    		}
    		try{
    			cursornum.close();
    		} catch (Exception ex)
    		{
    			
    		}
    		// Here the id is the _id column and the lookup key is kept separately, whereas the
    		// other adapters put the same string in both.
    		tc = new TokenContact(displayName, number, id, lookupKey);
    		
    	}
    	return tc;

    }
    /**
     * address is the lookup key to query, and sms_id is the value the result's owner is checked
     * against through the view's tag. bindView passes the lookup key for both.
     */
    public void loadDisplayNumber(String address,String sms_id,TextView textView) {
        DisplayNumberWorkerTask task = new DisplayNumberWorkerTask(textView);
        task.execute(address,sms_id);
    }
    
	/**
	 * As an inner class it uses the adapter's context for the query. It holds the TextView weakly,
	 * so a pending task does not keep a discarded view alive.
	 */
	class DisplayNumberWorkerTask extends AsyncTask<String, Void, String>{

		private String data;
		private String _id;
		private final WeakReference<TextView> textViewReference;
		
		public DisplayNumberWorkerTask(TextView textView) {
            textViewReference = new WeakReference<TextView>(textView);
		}
		
		@Override
		protected String doInBackground(String... params) {
			String displaynumber = null;
			// params must hold at least two values, the query key and then the match key, or this
			// throws.
			data = params[0];
			_id = params[1];
    		Cursor cursornum = mContext.getContentResolver().query(
    		Data.CONTENT_URI,
    		new String[]{
    		Data.DISPLAY_NAME, // 0
    		Data.MIMETYPE, // 1
    		Data.DATA1, // 2
    		Data.DATA2, // 3
    		},
    		Data.LOOKUP_KEY + "=? AND (" + 
            Data.MIMETYPE + "=? )" ,

    		new String[]{
            data, Phone.CONTENT_ITEM_TYPE, 
    		},

    		Data.MIMETYPE+" DESC");
    		if (cursornum.moveToFirst())
    		{
    			displaynumber = cursornum.getString(2);
    		}
    		try{
    			cursornum.close();
    		} catch (Exception ex)
    		{
    			
    		}
            
            return displaynumber;
		}
		
		@Override
		protected void onPostExecute(String displaynumber) {
			if (isCancelled()) {
				displaynumber = null;
            }
            if (textViewReference != null && displaynumber != null) {
            	TextView textView = textViewReference.get();
                if (textView != null) {
                	//only update the view if it still shows the contact this number was loaded for
                	//(a row rebound to a contact without a lookup key has no tag)
                	String texttag =  (String) textView.getTag(R.string.AvatarTag_ID);
                	if (_id.equalsIgnoreCase(texttag))
                	{
                		textView.setText(displaynumber);
                	}
                }
            }
		}

	}
	
    /**
     * Child views found once in newView and reused on each bind of a recycled row.
     */
    private class ViewCache {
    	  public final TextView contactName;
    	  public final ImageView contactImage;
    	  public final TextView contactLastDialed;
    	  public final TextView contactInformation;
    	  public final TextView contactCallCount;
    	  public final ImageView contactStarred;
    	  
    	  public ViewCache(View base) {    		  
    		  contactName = (TextView)base.findViewById(R.id.ContactName);
    		  contactImage = (ImageView)base.findViewById(R.id.ContactImage);
    		   
    		  contactLastDialed = (TextView)base.findViewById(R.id.ContactLastDialed);
    		  contactInformation = (TextView)base.findViewById(R.id.ContactInformation);
    		  contactCallCount = (TextView)base.findViewById(R.id.ContactCallCount);
    		  contactStarred = (ImageView)base.findViewById(R.id.ContactStarred);
    		  
    	  }
    	}
}
