/*
 * Lets the user pick members of the group named in the host activity's intent and removes each
 * chosen address from that group through GroupsLibrarian. onCreateView reads the group name and
 * stored credentials and wires the update button. onActivityCreated then configures the token
 * field and starts a loader limited to that group's members. Suggestions come from the provider's
 * group-members table, filtered by group and by a typed member-name prefix in runQuery. Pressing
 * update joins all tokens, removes duplicates, removes each address and closes the activity.
 */
package com.drasarex.tana.ui.fragments;

import android.app.Fragment;
import com.drasarex.tana.ui.GeneralFragmentActivity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drasarex.messenger.helpers.GroupsLibrarian;
import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;
import com.drasarex.tana.loaders.AsyncTANAContactImageLoader;
import com.drasarex.tana.tokenautocomplete.ContactsCompletionView;
import com.drasarex.tana.tokenautocomplete.TokenAutoCompleteAggregatorGroupMembersAdapter;
import com.drasarex.tana.tokenautocomplete.TokenContact;
import com.drasarex.tana.ui.TanaGlobalSettings;
import com.drasarex.tanatrial.R;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class aggregatorgroup_removecontentfragment extends Fragment implements FilterQueryProvider, LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Token field that holds the members to remove; it is assigned in onCreateView and must be set
	 * before onActivityCreated and getnumberfromTokenAutoCompleteField use it.
	 */
	ContactsCompletionView toText;

	/**
	 * Holds the cursor most recently returned by runQuery; onDestroy closes whichever one is held
	 * at that point.
	 */
	private Cursor mContactsCursor;
	private boolean intentsadded;
	private AsyncTANAContactImageLoader mAsyncTANAContactImageLoader;
	private TokenAutoCompleteAggregatorGroupMembersAdapter mContactsAdapter;

	/**
	 * Id of the single loader this fragment registers; only this id is handled by the loader
	 * callbacks.
	 */
	private static final int CONTACTSLIST_LOADER = 68254023;

	/**
	 * Group name taken from the intent extras. It restricts both the loader and runQuery to that
	 * group's rows, so it must be set before onActivityCreated starts the loader.
	 */
	private String GroupName;

	SpannableStringBuilder resulta = new SpannableStringBuilder();

	/**
	 * Credentials read from preferences in onCreateView; dialog case 6 sends them as form data.
	 */
	String usern;
	String passw;
	String dialog_message;
	String dialog_title;


	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any exception while closing, including a null cursor when no query has run, is ignored.
		try {
			mContactsCursor.close();
		} catch (Exception re) {
		};


	}

	/**
	 * Same three dialogs chosen by id: 3 points to settings, 0 shows the dialog_title and
	 * dialog_message fields, and 6 offers sender id registration; other ids show nothing.
	 */
	protected void myDialog(int id) {
		switch (id) {
			case 3:
				new MaterialDialog.Builder(getActivity())
						.content("Please select your default country. In future you can change this setting in the options menu -> settings section")
						.positiveText("Go to Settings")
						.negativeText("Cancel")
						.title("Set Default Country")
						.callback(new MaterialDialog.ButtonCallback() {
							@Override
							public void onPositive(MaterialDialog dialog) {
								Intent showContent = new Intent(getActivity(), TanaGlobalSettings.class);

								startActivity(showContent);
							}

							@Override
							public void onNegative(MaterialDialog dialog) {
							}
						})
						.show();
				break;


			case 0:
				new MaterialDialog.Builder(getActivity())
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


			case 6:
				new MaterialDialog.Builder(getActivity())
						.content("Check your data connection or To use your Tana Account Credits please REGISTER your SENDER ID.\n To use Local Carrier please select 'Local Carrier' under SMS Route.\n\n You can register as many Sender IDs as you wish.")
						.positiveText("Register")
						.negativeText("Cancel")
						.title("Register Sender Id")
						.callback(new MaterialDialog.ButtonCallback() {
							@Override
							public void onPositive(MaterialDialog dialog) {
								Intent showContent = new Intent(getActivity(), GeneralFragmentActivity.class);
								showContent.putExtra("fragtype", "httpview");
								// Uri.encode escapes '&', '=' and similar characters, so stored
								// credentials containing them cannot split the form body.
								String extravar = "user=" + Uri.encode(usern) + "&" + "pass=" + Uri.encode(passw);
								showContent.setData(Uri.parse(getResources().getString(R.string.tana_accountsenderid)));
								showContent.putExtra("postdata", extravar);
								startActivity(showContent);
							}

							@Override
							public void onNegative(MaterialDialog dialog) {
							}
						})
						.show();
				break;

		}
	}


	@Override
	public void onResume() {

		super.onResume();
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		mAsyncTANAContactImageLoader = new AsyncTANAContactImageLoader(getActivity(), getResources().getDrawable(R.drawable.picture_blank_square));

		// The adapter binds the "membername" column and starts empty; the loader supplies this
		// group's members and runQuery handles later filtering.
		mContactsAdapter = new TokenAutoCompleteAggregatorGroupMembersAdapter(getActivity(), null, mAsyncTANAContactImageLoader, R.layout.contact_item,
				new String[]{"membername"}, new int[]{R.id.ContactName});

		mContactsAdapter.setFilterQueryProvider(this);

		// perform ContactsCompletionview initialization here
		toText.setThreshold(4);
		toText.allowDuplicates(false);
		toText.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
		toText.setAdapter(mContactsAdapter);
		// The loader's selection uses GroupName, which onCreateView has already set, because
		// onCreateView runs before onActivityCreated.
		getLoaderManager().initLoader(CONTACTSLIST_LOADER, null, this);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		setHasOptionsMenu(true);


		LinearLayout theLayout = null;

		if (container == null) {
			// We have different layouts, and in one of them this
			// fragment's containing frame doesn't exist.  The fragment
			// may still be created from its saved state, but there is
			// no reason to try to create its view hierarchy because it
			// won't be displayed.
			return null;
		}else{
			// Inflate the layout container.
			theLayout = (LinearLayout) inflater.inflate(
					R.layout.aggregatorgroup_removecontent, container, false);

			// Only the group name is read here; removal needs no colour.
			Bundle extras = getActivity().getIntent().getExtras();

			if (extras != null) {
				try {
					this.GroupName = extras.getString("groupname");
				} catch (Exception re) {
				}
			}

			if (TextUtils.isEmpty(this.GroupName)) {
				// No group: the screen closes, and an empty name lets the set-up below run until it does
				this.GroupName = "";
				getActivity().finish();

			}

			TextView header_title = (TextView) theLayout.findViewById(R.id.dialog_title);
			header_title.setText("Remove ".concat(this.GroupName).concat(" Group Content"));


			final SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			usern=preferences.getString("username","");
			passw=preferences.getString("password","");


			toText = (ContactsCompletionView) theLayout
					.findViewById(R.id.MultiAutoCompleteTextView1);

			final TextView updateButton = (TextView) theLayout
					.findViewById(R.id.update);
			updateButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String groupaddresses = getnumberfromTokenAutoCompleteField();
					if (!TextUtils.isEmpty(groupaddresses)) {
						// remove the duplicates from the addresses via a LinkedHashSet
						Set<String> noduplicatenumbers = new LinkedHashSet<String>(Arrays.asList(groupaddresses.split(",")));
						String[] toremovearray = noduplicatenumbers.toString().replaceAll("(^\\[|\\]$)", "").replace(" ","").split(",");

						// Each address is removed from the group on its own call. The activity
						// finishes even when the field was empty.
						for (int t = 0; t < toremovearray.length; t++) {
							String addresstemp = toremovearray[t];
							GroupsLibrarian gl = new GroupsLibrarian(getActivity());
							gl.removegroupcontents(GroupName, addresstemp);
						}
					}
					getActivity().finish();
				}
			});


		}
		return theLayout;



	}

	/**
	 * Joins the raw text, with ",," removed and trimmed, and each token's number, trimmed and
	 * without spaces, with commas. It returns null if nothing is found. Tokens "+1 555" and "777"
	 * with empty text give "+1555,777". Non-TokenContact objects are cast to String, and null
	 * numbers are skipped.
	 */
	public String getnumberfromTokenAutoCompleteField() {
		String to = null;

		String nontokennum = toText.getText().toString().replace(",,", "").trim();
		if (!TextUtils.isEmpty(nontokennum)) {
			to = nontokennum;
		}

		List<Object> toobjectstemp = toText.getObjects();
		int toobcount = toobjectstemp.size();
		for (int u = 0; u < toobcount; u++) {
			String tokennum;
			Object temp = toobjectstemp.get(u);
			if (temp instanceof TokenContact) {

				TokenContact tokenc = (TokenContact) temp;
				tokennum = tokenc.getNumber();


			} else {
				tokennum = (String) temp;

			}
			if (tokennum!=null) {
				tokennum = tokennum.trim().replace(" ", "");
				if (to == null) {
					to = tokennum;
				} else {
					to = to.concat(",").concat(tokennum);
				}

			}
		}
		return to;

	}



	@Override
	public Cursor runQuery(CharSequence constraint) {
		String strOrder = "membername ASC";

		// With no constraint, all members of this group are returned, sorted by member name. If
		// the query throws, the previously held cursor is returned.
		if ((constraint == null) || (constraint.length() == 0)) {
			try {
				mContactsCursor = getActivity().getContentResolver().query(AggregatorContentProvider.GROUPMEMBERS_CONTENT_URI, null, "groupname = ?", new String[]{this.GroupName}, strOrder);

			} catch (Exception e) {
			}
			return mContactsCursor;
		} else {
			String contactfilter = constraint.toString();
			// The typed text becomes a LIKE prefix inside the current group, so "jo" matches
			// member names starting with "jo" among that group's rows only.
			contactfilter = contactfilter.concat("%");


			mContactsCursor = getActivity().getContentResolver().query(AggregatorContentProvider.GROUPMEMBERS_CONTENT_URI, null, "groupname = ? and membername like ?", new String[]{this.GroupName,contactfilter}, strOrder);

			return mContactsCursor;
		}
	}


	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		Loader<Cursor> thisLoader = null;
		switch (arg0) {

			case CONTACTSLIST_LOADER:
				// The initial adapter data is every row of this group's members, in provider
				// order.
				thisLoader = new CursorLoader(getActivity(), AggregatorContentProvider.GROUPMEMBERS_CONTENT_URI, null,
						"groupname = ? ", new String[]{this.GroupName},null);
				break;



		}
		return thisLoader;

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		int loaderid = loader.getId();
		switch (loaderid) {
			case CONTACTSLIST_LOADER:
				try {
					// swapCursor leaves the old cursor open, because the loader closes the cursors
					// it owns.
					mContactsAdapter.swapCursor(cursor);
				} catch (Exception e) {

				}
				break;

		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		int loaderid = loader.getId();
		switch (loaderid) {
			case CONTACTSLIST_LOADER:
				try {
					// Clearing the adapter's cursor before the loader closes it keeps the list
					// from reading a closed cursor.
					mContactsAdapter.swapCursor(null);
				} catch (Exception e) {
				}
				break;

		}
	}

}
