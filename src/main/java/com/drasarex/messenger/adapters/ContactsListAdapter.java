/*
 * Fills each row of a contact list from a cursor whose rows carry username, name, phone, rawphone,
 * _id and statusmsg columns. newView inflates the row layout once and stores a ViewCache of its
 * child views in the view's tag, and bindView reads that cache back on every bind, so recycled
 * rows skip repeated view lookups. Unread counts and avatars come from two loaders handed in by
 * the caller. Each row's badge and avatar view is tagged with the key it was asked for, and the
 * loader callbacks write only to a view whose tag still matches that key.
 */
package com.drasarex.messenger.adapters;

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
import com.drasarex.tana.loaders.AsyncTANAUnReadLoader;
import com.drasarex.tanatrial.R;

public class ContactsListAdapter extends SimpleCursorAdapter {

    private Context mContext;
    private AsyncTANAContactImageLoader mAsyncTANAContactImageLoader;
    private AsyncTANAUnReadLoader mAsyncTANAUnReadLoader;

    /**
     * Flags 0 means the base class registers no content observer. Because bindView is overridden
     * without calling super, the column names and item ids given here do not drive what rows show.
     */
    public ContactsListAdapter(Context context, Cursor cursor, AsyncTANAContactImageLoader asyncTANAContactImageLoader, AsyncTANAUnReadLoader asyncTANAUnReadLoader, int contentitemlayout,  String[] columnnames,  int[] layoutitemids)
    {
        super(context, contentitemlayout, cursor, columnnames, layoutitemids, 0);
        mContext = context;
        mAsyncTANAContactImageLoader = asyncTANAContactImageLoader;
        mAsyncTANAUnReadLoader = asyncTANAUnReadLoader;
    }

    /**
     * Returning true tells the list that an item's id stays tied to the same data across changes;
     * CursorAdapter takes those ids from the cursor's _id column.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The inflated layout is always chatcontact_item, whatever layout was passed to the
        // constructor, so the ViewCache lookups depend on the ids in that layout.
        View view = LayoutInflater.from(mContext).inflate(R.layout.chatcontact_item, null);

        ViewCache viewCache = new ViewCache(view);

        // Storing the cache in the tag is what lets bindView find it again; bindView leaves a view
        // with a null tag untouched.
        view.setTag(viewCache);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewCache viewCache = (ViewCache) view.getTag();

        if (viewCache != null) {

            // Each value is looked up by column name, so the cursor's projection must include all
            // six of these columns.
            String contact_jid = cursor.getString(cursor.getColumnIndex("username"));
            String contactname = cursor.getString(cursor.getColumnIndex("name"));
            String phone = cursor.getString(cursor.getColumnIndex("phone"));
            String rawphone = cursor.getString(cursor.getColumnIndex("rawphone"));
            String _id = cursor.getString(cursor.getColumnIndex("_id"));
            String contact_statusmsg = cursor.getString(cursor.getColumnIndex("statusmsg"));

            viewCache._id = _id;
            viewCache.contactName.setText(contactname);

            viewCache.contactStatusMsg.setText(contact_statusmsg);

            // Both views exist in the shared layout but are hidden on every row this adapter
            // binds.
            viewCache.contactLastDialed.setVisibility(View.GONE);
            viewCache.contactCallCount.setVisibility(View.GONE);

            // The tag records which contact this badge now belongs to. The callback compares
            // against it, so a count that arrives after the view has been rebound to another
            // contact is dropped.
            viewCache.contactUnRead.setTag(contact_jid);
            // The call returns a value right away and is also handed a callback. The returned
            // value is applied below, and the callback applies any value delivered through it.
            String numunread = mAsyncTANAUnReadLoader.displayunreadForChatMessage(contact_jid, new AsyncTANAUnReadLoader.UnReadCallback() {
                @Override
                public void unreadLoaded(String lookupKey, String numunread) {
                    if (!TextUtils.isEmpty(lookupKey) && lookupKey.equals(viewCache.contactUnRead.getTag())) {
                        // A count of "0" hides the badge; any other text, such as "3", is shown as
                        // the count.
                        if (numunread.equalsIgnoreCase("0")) {
                            viewCache.contactUnRead.setVisibility(View.GONE);
                        } else {
                            viewCache.contactUnRead.setText(numunread);
                            viewCache.contactUnRead.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            // A null or empty result changes nothing here. A non-empty one is applied at once
            // using the same "0" rule as the callback.
            if (!TextUtils.isEmpty(numunread)) {
                if (numunread.equalsIgnoreCase("0")) {
                    viewCache.contactUnRead.setVisibility(View.GONE);
                } else {
                    viewCache.contactUnRead.setText(numunread);
                    viewCache.contactUnRead.setVisibility(View.VISIBLE);
                }
            }

            // The avatar key is the first non-empty value among contact_jid, phone and rawphone.
            // For example, a row with an empty username and phone "555" loads by "555". Each
            // branch passes its key both as the first and last argument, with "chat" in between.
            if (!TextUtils.isEmpty(contact_jid)) {
                viewCache.contactAvatar.setTag(contact_jid);
                Drawable d = mAsyncTANAContactImageLoader.loadDrawableForAggregateNumber(contact_jid, "chat", contact_jid, new AsyncTANAContactImageLoader.ImageCallback() {
                    @Override
                    public void imageLoaded(Drawable imageDrawable, String lookupKey) {
                        // The tag check drops an image that arrives after the view was rebound to
                        // a different key.
                        if(lookupKey.equals(viewCache.contactAvatar.getTag()))
                            viewCache.contactAvatar.setImageDrawable(imageDrawable);
                    }
                });
                // A drawable returned at once is shown. Otherwise the blank square is shown until
                // a matching callback replaces it.
                if(d!=null) {
                    viewCache.contactAvatar.setImageDrawable(d);
                    viewCache.contactAvatar.setVisibility(View.VISIBLE);

                }
                else
                    viewCache.contactAvatar.setImageResource(R.drawable.picture_blank_square);
            }
            else if(!TextUtils.isEmpty(phone)) {
                // Same load as above, keyed by phone because the username is empty.
                viewCache.contactAvatar.setTag(phone);
                Drawable d = mAsyncTANAContactImageLoader.loadDrawableForAggregateNumber(phone, "chat", phone, new AsyncTANAContactImageLoader.ImageCallback() {
                    @Override
                    public void imageLoaded(Drawable imageDrawable, String lookupKey) {
                        if(lookupKey.equals(viewCache.contactAvatar.getTag()))
                            viewCache.contactAvatar.setImageDrawable(imageDrawable);
                    }
                });
                if(d!=null) {
                    viewCache.contactAvatar.setImageDrawable(d);
                    viewCache.contactAvatar.setVisibility(View.VISIBLE);

                }
                else
                    viewCache.contactAvatar.setImageResource(R.drawable.picture_blank_square);

            }
            else if(!TextUtils.isEmpty(rawphone)) {
                // Last fallback, keyed by rawphone when both username and phone are empty.
                viewCache.contactAvatar.setTag(rawphone);
                Drawable d = mAsyncTANAContactImageLoader.loadDrawableForAggregateNumber(rawphone, "chat", rawphone, new AsyncTANAContactImageLoader.ImageCallback() {
                    @Override
                    public void imageLoaded(Drawable imageDrawable, String lookupKey) {
                        if(lookupKey.equals(viewCache.contactAvatar.getTag()))
                            viewCache.contactAvatar.setImageDrawable(imageDrawable);
                    }
                });
                if(d!=null) {
                    viewCache.contactAvatar.setImageDrawable(d);
                    viewCache.contactAvatar.setVisibility(View.VISIBLE);

                }
                else
                    viewCache.contactAvatar.setImageResource(R.drawable.picture_blank_square);

            }
            else {
                // With no usable key no load is started, so the recycled view must be reset here
                // or it would keep the previous contact's avatar; the tag is cleared so a late
                // callback for the previous contact no longer matches.
                viewCache.contactAvatar.setTag(null);
                viewCache.contactAvatar.setImageResource(R.drawable.picture_blank_square);
            }
        }

    }

    /**
     * Holds a row's child views, looked up once in newView. Every id must exist in
     * chatcontact_item, or the matching field is null.
     */
    private class ViewCache {

        public final TextView contactLastDialed;
        public final TextView contactCallCount;
        public TextView contactName;
        public TextView contactStatusMsg;
        public ImageView contactAvatar;
        public TextView contactUnRead;
        public String _id;

        public ViewCache(View base) {

            contactName = (TextView)base.findViewById(R.id.ContactName);
            contactStatusMsg = (TextView)base.findViewById(R.id.ContactInformation);
            contactAvatar = (ImageView)base.findViewById(R.id.ContactImage);
            contactUnRead = (TextView)base.findViewById(R.id.new_message_count);
            contactLastDialed = (TextView)base.findViewById(R.id.ContactLastDialed);
            contactCallCount = (TextView)base.findViewById(R.id.ContactCallCount);

        }
    }


}
