package com.drasarex.tana.tokenautocomplete;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasarex.tana.loaders.AsyncTANAContactImageLoader;
import com.drasarex.tanatrial.R;

/**
 * Suggestion adapter over the chat contact list (the contactlist table): "name", "username" and
 * "_id" are read. The username is the chat address, so it is what the token carries.
 */
public class TokenAutoCompleteQuickChatAdapter extends SimpleCursorAdapter{

	private AsyncTANAContactImageLoader mAsyncTANAContactImageLoader;
	
	public TokenAutoCompleteQuickChatAdapter(Context context,
			Cursor cursor, AsyncTANAContactImageLoader asyncTANAContactImageLoader, int contentitemlayout, String[] columnnames, int[] layoutitemids) {
		super(context, contentitemlayout, cursor, columnnames, layoutitemids, 0);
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
    	final ViewCache  viewCache = (ViewCache) view.getTag();
    	
    	if(viewCache != null){
    		// A contact without a name is shown by its username.
    		String contact_name = cursor.getString(cursor.getColumnIndex("name"));  
    		if(TextUtils.isEmpty(contact_name)){
    			contact_name = cursor.getString(cursor.getColumnIndex("username"));  
    		}
    		viewCache.contactName.setText(contact_name);  
    		
    		final String contact_jid = cursor.getString(cursor.getColumnIndex("username"));
    		viewCache.contactInformation.setText(contact_jid);
    		// The shared row layout also serves call history, so those fields are hidden.
    		viewCache.contactCallCount.setVisibility(View.GONE);
    		viewCache.contactLastDialed.setVisibility(View.GONE);
    		viewCache.contactStarred.setVisibility(View.GONE);
    		if (!TextUtils.isEmpty(contact_jid)){
    			// The tag lets the callback drop a late image for a row rebound meanwhile.
    			viewCache.contactImage.setTag(contact_jid);
    			
    			Drawable avatar = mAsyncTANAContactImageLoader.loadDrawableForAggregateNumber(contact_jid, "chat", contact_jid, new AsyncTANAContactImageLoader.ImageCallback() {
		            @Override
		            public void imageLoaded(Drawable imageDrawable, String url) {
		            	if(url.equals(viewCache.contactImage.getTag())){
		            		viewCache.contactImage.setImageDrawable(imageDrawable);
		            	}
		            }
		        });
    			viewCache.contactImage.setImageDrawable(avatar);
    		}
    		    		
    	}
    }
    
    @Override
    public Object getItem(int arg0) {
    	Cursor cursor = this.getCursor();
    	TokenContact tc = null;
    	// The username is the token's number, since the composer sends to getNumber(); it also
    	// stands for the lookup key. An empty name falls back to the username.
    	if (cursor.moveToPosition(arg0)) {
    		String username = cursor.getString(cursor.getColumnIndex("username"));
    		String displayName = cursor.getString(cursor.getColumnIndex("name"));
    		if(TextUtils.isEmpty(displayName)){
    			displayName = username;
    		}
    		String id = cursor.getString(cursor.getColumnIndex("_id"));
    		tc = new TokenContact(displayName, username, id, username);
    		
    	}
    	return tc;
    }
	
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
