package com.drasarex.messenger.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.drasarex.messenger.adapters.ContactsListAdapter;
import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;
import com.drasarex.tana.loaders.AsyncTANAContactImageLoader;
import com.drasarex.tana.loaders.AsyncTANAUnReadLoader;
import com.drasarex.tanatrial.R;

/**
 * Chat contact picker: lists the contactlist table by name; a tap returns the contact's username
 * as "address" and its name as "name" with RESULT_OK and closes the screen.
 */
public class chatcontacts_fragment extends Fragment {

	private ContactsListAdapter mContactsListAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container there is nothing to attach the list to, so no view is built.
		if (container == null) {
			return null;
		}
		LinearLayout theLayout = (LinearLayout) inflater.inflate(R.layout.chatcontacts, container, false);

		// The activity manages this cursor and closes it along with itself, so it is not closed
		// here. Sorting by name sets the order of the list.
		Cursor contactsListCursor = getActivity().managedQuery(AggregatorContentProvider.CONTACTLIST_CONTENT_URI,
				null, null, null, "name ASC");
		mContactsListAdapter = new ContactsListAdapter(getActivity(), contactsListCursor,
				new AsyncTANAContactImageLoader(getActivity(), getResources().getDrawable(R.drawable.picture_blank_square)),
				new AsyncTANAUnReadLoader(getActivity()),
				R.layout.chatcontact_item, new String[] {"name"}, new int[] {R.id.ContactName});

		ListView contactList = (ListView) theLayout.findViewById(R.id.chatcontactslist);
		// A tap reads its row through the adapter, so the position points into the same cursor the
		// list shows.
		contactList.setAdapter(mContactsListAdapter);
		contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The username is the chat address.
				Cursor cursor = (Cursor) mContactsListAdapter.getItem(position);
				Intent result = new Intent();
				// The query has no projection, so every column is in the row, username included.
				result.putExtra("address", cursor.getString(cursor.getColumnIndex("username")));
				result.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
				// The result has to be set before finish() for the calling activity to receive it.
				getActivity().setResult(Activity.RESULT_OK, result);
				getActivity().finish();
			}
		});

		return theLayout;
	}
}
