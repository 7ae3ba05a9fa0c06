/*
 * Binds a cursor of group members into contact_item rows, where the membername column is the only
 * source. It serves as the shown name, the address, the image id and every TokenContact field.
 * bindView also works out the kind of address from its text and passes that kind to the shared
 * image loader, which may return the avatar at once or later through a callback matched against
 * the view's tag.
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
import com.drasarex.tana.utils.EmailValidator;
import com.drasarex.tanatrial.R;

public class TokenAutoCompleteAggregatorGroupMembersAdapter extends SimpleCursorAdapter{

	private Context mContext;
	private AsyncTANAContactImageLoader mAsyncTANAContactImageLoader;
	
	public TokenAutoCompleteAggregatorGroupMembersAdapter(Context context,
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
    		String display_name = cursor.getString(cursor.getColumnIndex("membername"));  
    		viewCache.contactName.setText(display_name);  
    		final String contact_jid = cursor.getString(cursor.getColumnIndex("membername"));
    		EmailValidator et = new EmailValidator();
    		//determining the type
    		String type = null;
    		// The checks run in order, so the first match wins. A valid email address is "email"
    		// even if it contains "@taname", an all-digit string such as "5551234" is "sms", and
    		// otherwise "@taname" marks chat.
    		if (et.validate(contact_jid)) {
    			type = "email";
    		} else if (TextUtils.isDigitsOnly(contact_jid)){
    			type = "sms";
    		} else if (contact_jid.contains("@taname")) {
    			type = "chat";
    		} else {
        		//check anyway
        		String tmpcheck = contact_jid.replace("+", "");
                tmpcheck = tmpcheck.replace("-","");
                tmpcheck = tmpcheck.replace("(", "");
                tmpcheck = tmpcheck.replace(")", ""); 
                if(TextUtils.isDigitsOnly(tmpcheck)){
                	type = "call";
                } else {
                	//fall back on chat
                	type = "chat";
                }
    		}
    		viewCache.contactInformation.setText(contact_jid);
    		viewCache.contactCallCount.setVisibility(View.GONE);
    		viewCache.contactLastDialed.setVisibility(View.GONE);
    		viewCache.contactStarred.setVisibility(View.GONE);
    		// There is no else branch here, so a recycled row with an empty membername keeps its
    		// previous image and tag.
    		if (!TextUtils.isEmpty(contact_jid)){
    			// The tag holds the membername, and the loader's callback is matched against it so
    			// that a late image for an earlier member is dropped.
    			viewCache.contactImage.setTag(contact_jid);
    			//the jid doubles as the id
    			Drawable avatar = mAsyncTANAContactImageLoader.loadDrawableForAggregateNumber(contact_jid, type, contact_jid, new AsyncTANAContactImageLoader.ImageCallback() {
		            @Override
		            public void imageLoaded(Drawable imageDrawable, String url) {
		            	if(url.equals(viewCache.contactImage.getTag())){
		            		viewCache.contactImage.setImageDrawable(imageDrawable);
		            	}
		            }
		        });
    			// Shows whatever the loader returns at once, and this may be replaced when the
    			// callback arrives.
    			viewCache.contactImage.setImageDrawable(avatar);
    		}
    		    		
    	}
    	 
    }
    
    @Override
    public Object getItem(int arg0) {
    	Cursor cursor = this.getCursor();
    	TokenContact tc = null;
    	// Returns null when the position is outside the cursor.
    	if (cursor.moveToPosition(arg0)) {
    		String lookupKey = cursor.getString(cursor.getColumnIndex("membername"));
    		String displayName = cursor.getString(cursor.getColumnIndex("membername"));
    		String number = cursor.getString(cursor.getColumnIndex("membername"));
    		// All four fields hold the membername, so the token's number and its toString are the
    		// raw member address.
    		tc = new TokenContact(displayName, number, lookupKey, lookupKey);	
    	}
    	return tc;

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
