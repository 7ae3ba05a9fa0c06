package com.drasarex.tana.tellafriend;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasarex.tana.loaders.AsyncTANAContactImageLoader;
import com.drasarex.tanatrial.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Tell-a-friend contact list with a check box per row. The cursor follows PHONEPROJECTION (rows of
 * the contacts table) or EMAILPROJECTION (one row per e-mail address); both start with _id, lookup
 * key and display name. The lists it hands back hold contact lookup keys.
 */
public class TellaFriendContactsAdapter extends CursorAdapter {

	public enum Contacttypes {
		PHONE, EMAIL
	}

	public static final String[] PHONEPROJECTION = {
		ContactsContract.Contacts._ID,
		ContactsContract.Contacts.LOOKUP_KEY,
		ContactsContract.Contacts.DISPLAY_NAME
	};

	public static final String[] EMAILPROJECTION = {
		Email._ID,
		Email.LOOKUP_KEY,
		// the contact's name; Email.DISPLAY_NAME is the address's own label (data4)
		ContactsContract.Contacts.DISPLAY_NAME,
		Email.DATA
	};

	private static final int COLUMN_LOOKUP_KEY = 1;
	private static final int COLUMN_DISPLAY_NAME = 2;
	private static final int COLUMN_EMAIL = 3;

	private Context mContext;
	private AsyncTANAContactImageLoader mAsyncTANAContactImageLoader;
	private Contacttypes mContacttype;
	/**
	 * Checked contacts by lookup key, in the order they were checked. A contact with several
	 * addresses is checked or unchecked on all its rows at once.
	 */
	private LinkedHashSet<String> mSelectedItems = new LinkedHashSet<String>();

	public TellaFriendContactsAdapter(Context context, Cursor cursor,
			AsyncTANAContactImageLoader asyncTANAContactImageLoader, Contacttypes contacttype) {
		super(context, cursor, 0);
		mContext = context;
		mAsyncTANAContactImageLoader = asyncTANAContactImageLoader;
		mContacttype = contacttype;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.tellafriend_contact_item, parent, false);

		ViewCache viewCache = new ViewCache(view);
		// The box carries the lookup key of the row it is bound to, so one listener serves every
		// binding of a recycled row.
		viewCache.contactSelected.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String lookupKey = (String) v.getTag();
				if (((CheckBox) v).isChecked()) {
					mSelectedItems.add(lookupKey);
				}
				else {
					mSelectedItems.remove(lookupKey);
				}
				notifyDataSetChanged();
			}
		});
		view.setTag(viewCache);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewCache viewCache = (ViewCache) view.getTag();

		String lookupKey = cursor.getString(COLUMN_LOOKUP_KEY);
		viewCache.contactName.setText(cursor.getString(COLUMN_DISPLAY_NAME));

		viewCache.contactSelected.setTag(lookupKey);
		viewCache.contactSelected.setChecked(mSelectedItems.contains(lookupKey));

		viewCache.contactInformation.setTag(lookupKey);
		if (mContacttype == Contacttypes.EMAIL) {
			viewCache.contactInformation.setText(cursor.getString(COLUMN_EMAIL));
		}
		else {
			// The contacts table holds no number, so it is looked up in the background.
			viewCache.contactInformation.setText("");
			new DisplayNumberWorkerTask(viewCache.contactInformation).execute(lookupKey);
		}

		viewCache.contactImage.setTag(lookupKey);
		Drawable d = mAsyncTANAContactImageLoader.loadDrawableForContact(lookupKey, new AsyncTANAContactImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable, String contact) {
				// A late picture for a row that shows another contact by now is dropped.
				if (contact.equals(viewCache.contactImage.getTag())) {
					viewCache.contactImage.setImageDrawable(imageDrawable);
				}
			}
		});
		viewCache.contactImage.setImageDrawable(d);
	}

	/**
	 * The lookup keys of every contact in the list, each once, in list order.
	 */
	public ArrayList<String> getAllItems() {
		LinkedHashSet<String> items = new LinkedHashSet<String>();
		Cursor cursor = getCursor();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				items.add(cursor.getString(COLUMN_LOOKUP_KEY));
			} while (cursor.moveToNext());
		}
		return new ArrayList<String>(items);
	}

	/**
	 * The lookup keys of the checked contacts.
	 */
	public ArrayList<String> getSelectedItems() {
		return new ArrayList<String>(mSelectedItems);
	}

	/**
	 * Finds the first phone number of a contact by its lookup key and shows it, unless the row has
	 * been bound to another contact meanwhile.
	 */
	class DisplayNumberWorkerTask extends AsyncTask<String, Void, String> {

		private final TextView mTextView;
		private String mLookupKey;

		public DisplayNumberWorkerTask(TextView textView) {
			mTextView = textView;
		}

		@Override
		protected String doInBackground(String... params) {
			mLookupKey = params[0];
			String displaynumber = null;
			Cursor cursornum = mContext.getContentResolver().query(Phone.CONTENT_URI,
					new String[] { Phone.NUMBER }, Phone.LOOKUP_KEY + "=?",
					new String[] { mLookupKey }, null);
			if (cursornum != null) {
				if (cursornum.moveToFirst()) {
					displaynumber = cursornum.getString(0);
				}
				cursornum.close();
			}
			return displaynumber;
		}

		@Override
		protected void onPostExecute(String displaynumber) {
			if (displaynumber != null && mLookupKey.equals(mTextView.getTag())) {
				mTextView.setText(displaynumber);
			}
		}
	}

	private class ViewCache {
		public final TextView contactName;
		public final TextView contactInformation;
		public final ImageView contactImage;
		public final CheckBox contactSelected;

		public ViewCache(View base) {
			contactName = (TextView) base.findViewById(R.id.ContactName);
			contactInformation = (TextView) base.findViewById(R.id.ContactInformation);
			contactImage = (ImageView) base.findViewById(R.id.ContactImage);
			contactSelected = (CheckBox) base.findViewById(R.id.ContactSelected);
		}
	}
}
