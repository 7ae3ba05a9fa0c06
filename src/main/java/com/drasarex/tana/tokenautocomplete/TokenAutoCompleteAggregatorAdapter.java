/*
 * Binds rows of an aggregated contact cursor into contact_item rows for a suggestion list, reading
 * the columns by name (contactname, username, _id, type), and turns the chosen row into a
 * TokenContact. newView inflates a row and stores its child views in the row's tag. bindView reads
 * that cache, fills the text, hides three unused views and asks the shared image loader for an
 * avatar, which may arrive later through a callback. getItem rebuilds the same name fallback from
 * the cursor position.
 */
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

public class TokenAutoCompleteAggregatorAdapter extends SimpleCursorAdapter{

	private Context mContext;
	private AsyncTANAContactImageLoader mAsyncTANAContactImageLoader;
	
	public TokenAutoCompleteAggregatorAdapter(Context context,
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
    	
    	// A view without a ViewCache tag is left as it was.
    	if(viewCache != null){
    		String contact_name = cursor.getString(cursor.getColumnIndex("contactname"));  
    		// Only a null name falls back to the username, so an empty string is shown as it is,
    		// unlike in getItem.
    		if(contact_name == null){
    			contact_name = cursor.getString(cursor.getColumnIndex("username"));  
    		}
    		viewCache.contactName.setText(contact_name);  
    		
    		final String contact_jid = cursor.getString(cursor.getColumnIndex("username"));
    		final String id = cursor.getString(cursor.getColumnIndex("_id"));
    		final String type = cursor.getString(cursor.getColumnIndex("type"));
    		viewCache.contactInformation.setText(contact_jid);
    		// These three views are hidden on every bind, so a recycled row never shows them.
    		viewCache.contactCallCount.setVisibility(View.GONE);
    		viewCache.contactLastDialed.setVisibility(View.GONE);
    		viewCache.contactStarred.setVisibility(View.GONE);
    		if (!TextUtils.isEmpty(contact_jid)){
    			// The tag records which row the recycled view shows now, by the id the loader calls
    			// back with. The callback below checks it so a late image from an earlier binding is
    			// dropped.
    			viewCache.contactImage.setTag(id);
    			
    			// The loader receives the username, the row type and the _id, and the callback's
    			// second argument is compared with the id stored in the tag.
    			Drawable avatar = mAsyncTANAContactImageLoader.loadDrawableForAggregateNumber(contact_jid, type, id, new AsyncTANAContactImageLoader.ImageCallback() {
		            @Override
		            public void imageLoaded(Drawable imageDrawable, String url) {
		            	if(url.equals(viewCache.contactImage.getTag())){
		            		viewCache.contactImage.setImageDrawable(imageDrawable);
		            	}
		            }
		        });
    			// Shows whatever the loader returns at once, which may be null until the callback
    			// arrives.
    			viewCache.contactImage.setImageDrawable(avatar);
    		} else {
    			// A row with an empty username shows the blank picture, and drops late images.
    			viewCache.contactImage.setTag(id);
    			viewCache.contactImage.setImageResource(R.drawable.picture_blank_square);
    		}
    		    		
    	}
    }
    
    @Override
    public Object getItem(int arg0) {
    	Cursor cursor = this.getCursor();
    	TokenContact tc = null;
    	// Returns null when the position is outside the cursor, so callers must handle a null
    	// item.
    	if (cursor.moveToPosition(arg0)) {
    		String lookupKey = cursor.getString(cursor.getColumnIndex("username"));
    		String displayName = cursor.getString(cursor.getColumnIndex("contactname"));
    		// An empty or null name falls back to the username. For example, contactname "" with
    		// username "u1" yields a token named "u1".
    		if(TextUtils.isEmpty(displayName)){
    			displayName = cursor.getString(cursor.getColumnIndex("username"));
    		}
    		String number = cursor.getString(cursor.getColumnIndex("username"));
    		// The username fills the number, the id and the lookup key alike, so the token's
    		// toString yields the username.
    		tc = new TokenContact(displayName, number, lookupKey, lookupKey);
    		
    	}
    	return tc;
    }
	
    /**
     * Holds the row's child views, found once in newView and reused on each bind of a recycled
     * row.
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
