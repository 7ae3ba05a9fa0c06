package com.drasarex.tana.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drasarex.messenger.helpers.GroupsLibrarian;
import com.drasarex.tana.aggregator.adapters.AggregatorMessagesAdapter;
import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;
import com.drasarex.tana.aggregator.database.AggregatorTableValues;
import com.drasarex.tana.aggregator.service.AggregatorManagementService;
import com.drasarex.tana.loaders.AsyncTANAContactImageLoader;
import com.drasarex.tana.loaders.AsyncTANAGroupTagsLoader;
import com.drasarex.tana.loaders.AsyncTANAReadLoader;
import com.drasarex.tana.loaders.AsyncTANATextLoader;
import com.drasarex.tana.ui.GeneralDialogFragmentActivity;
import com.drasarex.tana.ui.GeneralFragmentActivity;
import com.drasarex.tana.ui.TanaGlobalSettings;
import com.drasarex.tanatrial.R;
import com.nortavik.Tanaglobal_sms;

import net.londatiga.android.Example1Activity;

import java.util.ArrayList;
import java.util.Date;

/**
 * Home screen shown by TanaHome: every aggregated message, newest first, with the row actions of
 * AggregatorMessagesAdapter and an options menu that opens the app's other screens.
 */
public class Aggregator extends Fragment implements
		AggregatorMessagesAdapter.AggregatorCallback,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * The only loader this screen runs. Restarting it under this id re-reads mSelection and
	 * mSelectionArgs, so a new filter or a new message replaces the list.
	 */
	private static final int AGGREGATOR_LOADER = 0;
	/**
	 * Request code for the chat contact picker. onActivityResult acts only on this code.
	 */
	private static final int CHATCONTACT_PICKER_RESULT = 424;

	/**
	 * Each id is also the item's order in onCreateOptionsMenu, so the menu lists items by these
	 * numbers. Ids must stay unique and match the cases in onOptionsItemSelected.
	 */
	public static final int MENU_SHOWALL = 1;
	public static final int MENU_CHAT = 2;
	public static final int MENU_BROADCAST = 3;
	public static final int MENU_SMS_ACCOUNT = 4;
	public static final int MENU_SMS_FREE = 5;
	public static final int MENU_SMS_GROUP = 6;
	public static final int MENU_SMS_LOCAL = 7;
	public static final int MENU_SMS_INVITE = 8;
	public static final int MENU_MONEY_OTHERUSER = 9;
	public static final int MENU_MONEY_BANK = 10;
	public static final int MENU_MONEY_MOBILE = 11;
	public static final int MENU_MONEY_DELIVERY = 12;
	public static final int MENU_MONEY_ATM = 13;
	public static final int MENU_GROUP_CREATE = 14;
	public static final int MENU_GROUP_RENAME = 15;
	public static final int MENU_GROUP_DELETE = 16;
	public static final int MENU_GROUP_ADD = 17;
	public static final int MENU_GROUP_REMOVE = 18;
	public static final int MENU_GROUP_VIEW = 19;
	public static final int MENU_AVATAR = 20;
	public static final int MENU_TELLAFRIEND_SMS = 21;
	public static final int MENU_TELLAFRIEND_EMAIL = 22;
	public static final int MENU_SETTINGS = 23;
	public static final int MENU_SMSSETTINGS = 24;
	public static final int MENU_CALLNETWORKSETTINGS = 25;
	public static final int MENU_CALLACCOUNTSETTINGS = 26;
	public static final int MENU_CALLECHOCALIBRATION = 27;
	public static final int MENU_CONTACTLINK = 28;
	public static final int MENU_TERMS = 29;

	// The quick money forms, in the order of the "send money" list, and the typeextra of the
	// earlier transfer each one fills in from.
	private static final String[] QUICKMONEYTYPES = { "quickotheruser",
			"quickbank", "quickmobile", "quickdelivery", "quickatm" };
	/**
	 * Kept index for index with QUICKMONEYTYPES and with the names list in messageactions. All
	 * three must keep the same length and order.
	 */
	private static final String[] QUICKMONEYTYPEEXTRAS = { AggregatorTableValues.OTHERUSER,
			AggregatorTableValues.BANK, AggregatorTableValues.MOBILEWALLET,
			AggregatorTableValues.CASHDELIVERY, AggregatorTableValues.ATM };

	private AggregatorMessagesAdapter mAdapter;
	/**
	 * Kept so messageactions can look up the members of a hashtag with the same loader the adapter
	 * uses.
	 */
	private AsyncTANAGroupTagsLoader mAsyncTANAGroupTagsLoader;

	// Null shows every row; a filter narrows the list to its selection.
	private String mSelection;
	/**
	 * Holds one value for each ? in mSelection. The two are only changed together, through
	 * setfilter or onActivityCreated.
	 */
	private String[] mSelectionArgs;

	/**
	 * Re-queries the list when the service announces a new chat or e-mail. It only listens between
	 * onResume and onPause.
	 */
	private BroadcastReceiver mNewMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			getLoaderManager().restartLoader(AGGREGATOR_LOADER, null, Aggregator.this);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without this, onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.aggregator, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mAsyncTANAGroupTagsLoader = new AsyncTANAGroupTagsLoader(getActivity());
		// Starts without a cursor. The loader supplies one in onLoadFinished.
		mAdapter = new AggregatorMessagesAdapter(getActivity(), null,
				new AsyncTANAContactImageLoader(getActivity(), getResources().getDrawable(R.drawable.picture_blank_square)),
				new AsyncTANATextLoader(getActivity()),
				new AsyncTANAReadLoader(getActivity()),
				mAsyncTANAGroupTagsLoader, this,
				R.layout.aggregatormessages_msg_row2, new String[] {}, new int[] {},
				getActivity());

		ListView list = (ListView) getView().findViewById(R.id.aggregatorlist);
		// The empty view is shown instead of the list while the cursor has no rows, including when
		// a filter matches nothing.
		list.setEmptyView(getView().findViewById(R.id.aggregatorempty));
		list.setAdapter(mAdapter);

		// The unread notifications open TanaHome with filtertype unreadsms or unreadchat: the incoming
		// rows of that type the adapter flags as new are shown, the pending ones and those read within
		// NEWMESG_LENGTH, as a row is marked read as soon as it is shown.
		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null && !TextUtils.isEmpty(extras.getString("filtertype"))) {
			// readdate is compared as a number, not as text. For filtertype "unreadsms", the type
			// argument becomes "sms".
			mSelection = "direction = ? and type = ? and (read = ? or cast(readdate as integer) >= ?)";
			mSelectionArgs = new String[] { AggregatorTableValues.INCOMING,
					extras.getString("filtertype").replace("unread", ""), AggregatorTableValues.PENDING,
					String.valueOf(new Date().getTime() - AggregatorTableValues.NEWMESG_LENGTH) };
		}
		// The selection set above reaches the query only because onCreateLoader reads the fields.
		// It is not passed through the args bundle.
		getLoaderManager().initLoader(AGGREGATOR_LOADER, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Start Aggregator Management Service
		Intent intent = new Intent(AggregatorManagementService.ACTION_START);
		// The package and class make the intent explicit, so only this app's service receives it.
		intent.setPackage(getActivity().getPackageName());
		intent.setClass(getActivity(), AggregatorManagementService.class);
		// Sent on every resume. A service that is already running just gets ACTION_START again.
		getActivity().startService(intent);

		IntentFilter filter = new IntentFilter(AggregatorManagementService.NEWINCOMINGNORMALCHAT);
		filter.addAction(AggregatorManagementService.NEWEMAILRECEIVED);
		// Must stay paired with the unregisterReceiver in onPause. Unregistering a receiver that
		// is not registered throws IllegalArgumentException.
		getActivity().registerReceiver(mNewMessageReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(mNewMessageReceiver);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// datemilli is cast so the sort is numeric. As text, "999" would sort above "1000".
		return new CursorLoader(getActivity(),
				AggregatorContentProvider.AGGREGATORDETAILS_WITHGROUPS_CONTENT_URI, null,
				mSelection, mSelectionArgs, "cast(datemilli as integer) desc");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the old cursor, because the loader owns and closes its
		// cursors.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		mAdapter.swapCursor(null);
	}

	/**
	 * Changes the query and re-runs it. Passing null for both shows every row.
	 */
	private void setfilter(String selection, String[] selectionArgs) {
		mSelection = selection;
		mSelectionArgs = selectionArgs;
		getLoaderManager().restartLoader(AGGREGATOR_LOADER, null, this);
	}

	/**
	 * Rows whose username or phone is one of the comma-separated addresses.
	 */
	private void setaddressfilter(String addresses) {
		// For "a, b" the selection is "username like ? or phone like ? or username like ? or phone
		// like ?", with the args a, a, b, b. Any % or _ inside an address acts as a wildcard.
		String[] conv = addresses.split(",");
		String selection = "";
		// Two arguments per address: one for username and one for phone.
		String[] selectionArgs = new String[conv.length * 2];
		for (int x = 0; x < conv.length; x++) {
			selection = selection.concat(x == 0 ? "" : " or ").concat("username like ? or phone like ?");
			selectionArgs[x * 2] = conv[x].trim();
			selectionArgs[x * 2 + 1] = conv[x].trim();
		}
		setfilter(selection, selectionArgs);
	}

	@Override
	public void messageactions(View v, String address, String type, String id,
			String typeextra, String thirdpartyid, String remotemediaurl,
			String message, String groupname, String actiontype) {

		if (actiontype.equalsIgnoreCase("replyaction")
				|| actiontype.equalsIgnoreCase("resendaction")
				|| actiontype.equalsIgnoreCase("forwardaction")) {
			// "replyaction" becomes "reply". A reply goes to the address without the body, a
			// forward carries the body without the address, and a resend keeps both.
			String action = actiontype.replace("action", "");
			boolean toaddress = !action.equalsIgnoreCase("forward");
			boolean withbody = !action.equalsIgnoreCase("reply");

			if (type.equalsIgnoreCase(AggregatorTableValues.TYPE_CHAT)) {
				Bundle extras = new Bundle();
				extras.putString("actiontype", action);
				extras.putString("id", id);
				extras.putString("address", address);
				opendialogscreen("chat", "chat", extras);
			} else if (type.equalsIgnoreCase(AggregatorTableValues.TYPE_SMS)) {
				Bundle extras = new Bundle();
				if (toaddress) extras.putString("address", address);
				if (withbody) extras.putString("body", message);
				opendialogscreen("sms", "local", extras);
			} else if (type.equalsIgnoreCase(AggregatorTableValues.TYPE_EMAIL)) {
				// A forward opens the mail app with no recipient filled in.
				Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:".concat(toaddress ? address : "")));
				if (withbody) mail.putExtra(Intent.EXTRA_TEXT, message);
				startexternal(mail);
			}
		} else if (actiontype.equalsIgnoreCase("callaction")) {
			startexternal(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:".concat(address))));
		} else if (actiontype.equalsIgnoreCase("deleteaction")) {
			// SMS and call rows are copied from the phone's stores, so their source goes too;
			// otherwise the service copies the row back.
			if (type.equalsIgnoreCase(AggregatorTableValues.TYPE_SMS)) {
				// thirdpartyid is the row's id in the phone's SMS store.
				getActivity().getContentResolver().delete(Uri.parse("content://sms/".concat(thirdpartyid)), null, null);
			} else if (type.equalsIgnoreCase(AggregatorTableValues.TYPE_CALL)) {
				getActivity().getContentResolver().delete(CallLog.Calls.CONTENT_URI, "_id = ?", new String[] { thirdpartyid });
			}
			// id is the aggregator row's own id, appended to the URI to delete just that row.
			getActivity().getContentResolver().delete(
					Uri.withAppendedPath(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, id), null, null);
		} else if (actiontype.equalsIgnoreCase("filtergroupaddress")) {
			if (!TextUtils.isEmpty(groupname)) {
				setfilter("groupname = ?", new String[] { groupname });
			}
		} else if (actiontype.equalsIgnoreCase("filterhashtagaddress")) {
			// Comma-separated addresses, which are split by setaddressfilter.
			String members = mAsyncTANAGroupTagsLoader.loadHashTagMembersListForAggregateNumber(address);
			if (!TextUtils.isEmpty(members)) {
				setaddressfilter(members);
			}
		} else if (actiontype.equalsIgnoreCase("avatar")) {
			// The conversation with this address.
			if (!TextUtils.isEmpty(address)) {
				setaddressfilter(address);
			}
		} else if (actiontype.equalsIgnoreCase("expandmessage")) {
			String msg = message;
			if (TextUtils.isEmpty(msg)) {
				// E-mail rows pass no body: show the stored one.
				Cursor c = getActivity().getContentResolver().query(
						AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
						new String[] { "msg" }, "_id = ?", new String[] { id }, null);
				// If no row has this id, msg stays empty and the dialog shows no text.
				if (c.moveToFirst()) {
					msg = c.getString(c.getColumnIndex("msg"));
				}
				c.close();
			}
			new MaterialDialog.Builder(getActivity())
					.contentColorRes(R.color.primarytext)
					.content(TextUtils.isEmpty(msg) ? "" : msg)
					.positiveText("Ok")
					.titleColorRes(R.color.primarycolor)
					.title(TextUtils.isEmpty(address) ? "" : address.replace("@taname", ""))
					.show();
		} else if (actiontype.equalsIgnoreCase("moreactions")) {
			if (type.equalsIgnoreCase(AggregatorTableValues.TYPE_MONEY)) {
				// The quick form of the transfer's kind, filled in from this transfer.
				String kind = typeextra.equalsIgnoreCase(AggregatorTableValues.CASHDELIVERY) ? "delivery"
						: typeextra.equalsIgnoreCase(AggregatorTableValues.MOBILEWALLET) ? "mobile" : typeextra;
				Bundle extras = new Bundle();
				extras.putString("id", id);
				extras.putString("address", address);
				opendialogscreen("money", "quick".concat(kind), extras);
			} else if (!TextUtils.isEmpty(address)) {
				// Send money to this address with a quick form, of the kinds that have an earlier
				// transfer to it: a quick form fills in from that transfer and closes without one.
				final String recipient = address.replace("@taname", "");
				CharSequence[] names = { getString(R.string.aggregator_moneyotheruser),
						getString(R.string.aggregator_moneybank), getString(R.string.aggregator_moneymobile),
						getString(R.string.aggregator_moneydelivery), getString(R.string.aggregator_moneyatm) };
				final ArrayList<String> kinds = new ArrayList<String>();
				ArrayList<CharSequence> items = new ArrayList<CharSequence>();
				// One query per kind of transfer. names[x] and QUICKMONEYTYPES[x] describe the
				// same kind.
				for (int x = 0; x < QUICKMONEYTYPES.length; x++) {
					Cursor c = getActivity().getContentResolver().query(
							AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, new String[] { "_id" },
							"username = ? and typeextra = ?", new String[] { recipient.replace(" ", ""), QUICKMONEYTYPEEXTRAS[x] }, null);
					if (c.moveToFirst()) {
						kinds.add(QUICKMONEYTYPES[x]);
						items.add(names[x]);
					}
					c.close();
				}
				// No dialog is shown when no quick form could fill in from an earlier transfer.
				if (kinds.isEmpty()) {
					Toast.makeText(getActivity(), "No earlier money transfer to this address",
							Toast.LENGTH_SHORT).show();
					return;
				}
				new MaterialDialog.Builder(getActivity())
						.title(R.string.aggregator_sendmoney)
						.titleColorRes(R.color.primarycolor)
						.items(items.toArray(new CharSequence[items.size()]))
						.itemsCallback(new MaterialDialog.ListCallback() {
							@Override
							public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
								Bundle extras = new Bundle();
								extras.putString("address", recipient);
								// which indexes items, and kinds was filled in the same order, so
								// it names the chosen form.
								opendialogscreen("money", kinds.get(which), extras);
							}
						}).show();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(Menu.NONE, MENU_SHOWALL, MENU_SHOWALL, R.string.aggregator_showall);
		menu.add(Menu.NONE, MENU_CHAT, MENU_CHAT, R.string.aggregator_newchat);
		menu.add(Menu.NONE, MENU_BROADCAST, MENU_BROADCAST, R.string.aggregator_newbroadcast);
		menu.add(Menu.NONE, MENU_SMS_ACCOUNT, MENU_SMS_ACCOUNT, R.string.aggregator_smsaccount);
		menu.add(Menu.NONE, MENU_SMS_FREE, MENU_SMS_FREE, R.string.aggregator_smsfree);
		menu.add(Menu.NONE, MENU_SMS_GROUP, MENU_SMS_GROUP, R.string.aggregator_smsgroup);
		menu.add(Menu.NONE, MENU_SMS_LOCAL, MENU_SMS_LOCAL, R.string.aggregator_smslocal);
		menu.add(Menu.NONE, MENU_SMS_INVITE, MENU_SMS_INVITE, R.string.aggregator_smsinvite);
		menu.add(Menu.NONE, MENU_MONEY_OTHERUSER, MENU_MONEY_OTHERUSER, R.string.aggregator_moneyotheruser);
		menu.add(Menu.NONE, MENU_MONEY_BANK, MENU_MONEY_BANK, R.string.aggregator_moneybank);
		menu.add(Menu.NONE, MENU_MONEY_MOBILE, MENU_MONEY_MOBILE, R.string.aggregator_moneymobile);
		menu.add(Menu.NONE, MENU_MONEY_DELIVERY, MENU_MONEY_DELIVERY, R.string.aggregator_moneydelivery);
		menu.add(Menu.NONE, MENU_MONEY_ATM, MENU_MONEY_ATM, R.string.aggregator_moneyatm);
		menu.add(Menu.NONE, MENU_GROUP_CREATE, MENU_GROUP_CREATE, R.string.aggregator_groupcreate);
		menu.add(Menu.NONE, MENU_GROUP_RENAME, MENU_GROUP_RENAME, R.string.aggregator_grouprename);
		menu.add(Menu.NONE, MENU_GROUP_DELETE, MENU_GROUP_DELETE, R.string.aggregator_groupdelete);
		menu.add(Menu.NONE, MENU_GROUP_ADD, MENU_GROUP_ADD, R.string.aggregator_groupadd);
		menu.add(Menu.NONE, MENU_GROUP_REMOVE, MENU_GROUP_REMOVE, R.string.aggregator_groupremove);
		menu.add(Menu.NONE, MENU_GROUP_VIEW, MENU_GROUP_VIEW, R.string.aggregator_groupview);
		menu.add(Menu.NONE, MENU_AVATAR, MENU_AVATAR, R.string.aggregator_avatar);
		menu.add(Menu.NONE, MENU_TELLAFRIEND_SMS, MENU_TELLAFRIEND_SMS, R.string.aggregator_tellafriendsms);
		menu.add(Menu.NONE, MENU_TELLAFRIEND_EMAIL, MENU_TELLAFRIEND_EMAIL, R.string.aggregator_tellafriendemail);
		menu.add(Menu.NONE, MENU_SETTINGS, MENU_SETTINGS, R.string.aggregator_settings);
		menu.add(Menu.NONE, MENU_SMSSETTINGS, MENU_SMSSETTINGS, R.string.aggregator_smssettings);
		menu.add(Menu.NONE, MENU_CALLNETWORKSETTINGS, MENU_CALLNETWORKSETTINGS, R.string.aggregator_callnetworksettings);
		menu.add(Menu.NONE, MENU_CALLACCOUNTSETTINGS, MENU_CALLACCOUNTSETTINGS, R.string.aggregator_callaccountsettings);
		menu.add(Menu.NONE, MENU_CALLECHOCALIBRATION, MENU_CALLECHOCALIBRATION, R.string.aggregator_callechocalibration);
		menu.add(Menu.NONE, MENU_CONTACTLINK, MENU_CONTACTLINK, R.string.aggregator_contactlink);
		menu.add(Menu.NONE, MENU_TERMS, MENU_TERMS, R.string.aggregator_terms);
		// Added after this screen's items, so the super call does not change their order.
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SHOWALL:
			// Clears any filter, including the unread filter set from the launching intent.
			setfilter(null, null);
			return true;
		case MENU_CHAT:
			opendialogscreen("chat", "chat", null);
			return true;
		case MENU_BROADCAST:
			opendialogscreen("chat", "broadcast", null);
			return true;
		case MENU_SMS_ACCOUNT:
			opendialogscreen("sms", "account", null);
			return true;
		case MENU_SMS_FREE:
			opendialogscreen("sms", "free", null);
			return true;
		case MENU_SMS_GROUP:
			opendialogscreen("sms", "group", null);
			return true;
		case MENU_SMS_LOCAL:
			opendialogscreen("sms", "local", null);
			return true;
		case MENU_SMS_INVITE:
			opendialogscreen("sms", "invite", null);
			return true;
		case MENU_MONEY_OTHERUSER:
			opendialogscreen("money", "otheruser", null);
			return true;
		case MENU_MONEY_BANK:
			opendialogscreen("money", "bank", null);
			return true;
		case MENU_MONEY_MOBILE:
			opendialogscreen("money", "mobile", null);
			return true;
		case MENU_MONEY_DELIVERY:
			opendialogscreen("money", "delivery", null);
			return true;
		case MENU_MONEY_ATM:
			opendialogscreen("money", "atm", null);
			return true;
		case MENU_GROUP_CREATE:
			askgroupname(null, null);
			return true;
		case MENU_GROUP_RENAME:
		case MENU_GROUP_DELETE:
		case MENU_GROUP_ADD:
		case MENU_GROUP_REMOVE:
		case MENU_GROUP_VIEW:
			// The menu id tells pickgroup which action to run on the picked group.
			pickgroup(item.getItemId());
			return true;
		case MENU_AVATAR:
			openscreen("myavatar");
			return true;
		case MENU_TELLAFRIEND_SMS:
			openscreen("tellafriendsms");
			return true;
		case MENU_TELLAFRIEND_EMAIL:
			openscreen("tellafriendemail");
			return true;
		case MENU_SETTINGS:
			startActivity(new Intent(getActivity(), TanaGlobalSettings.class));
			return true;
		case MENU_SMSSETTINGS:
			startActivity(new Intent(getActivity(), Tanaglobal_sms.class));
			return true;
		case MENU_CALLNETWORKSETTINGS:
			openscreen("callnetworksettings");
			return true;
		case MENU_CALLACCOUNTSETTINGS:
			openscreen("callaccountsettings");
			return true;
		case MENU_CALLECHOCALIBRATION:
			openscreen("callechocalibration");
			return true;
		case MENU_CONTACTLINK:
			// The Tana user to link is picked from the chat contacts first.
			Intent picker = new Intent(getActivity(), GeneralFragmentActivity.class);
			picker.putExtra("fragtype", "chatcontacts");
			picker.putExtra("contactpicker", "true");
			// The picked contact arrives in onActivityResult under CHATCONTACT_PICKER_RESULT.
			startActivityForResult(picker, CHATCONTACT_PICKER_RESULT);
			return true;
		case MENU_TERMS:
			// The terms page with a Back button, at the address Tanaregister builds, for this user.
			Intent terms = new Intent(getActivity(), GeneralFragmentActivity.class);
			terms.putExtra("fragtype", "terms");
			// When no username is stored, the address ends in "user=" with no value.
			terms.setData(Uri.parse(getString(R.string.tana_terms) + "user="
					+ PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("username", "")));
			startActivity(terms);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// The picked chat contact's username is the user the contact link screen links.
		if (reqCode == CHATCONTACT_PICKER_RESULT && resultCode == Activity.RESULT_OK) {
			Intent link = new Intent(getActivity(), Example1Activity.class);
			link.putExtra("username", data.getStringExtra("address"));
			startActivity(link);
		}
	}

	/**
	 * fragtype and type are put after extras, so they replace any keys of the same name that
	 * extras carries.
	 */
	private void opendialogscreen(String fragtype, String type, Bundle extras) {
		Intent showContent = new Intent(getActivity(), GeneralDialogFragmentActivity.class);
		if (extras != null) showContent.putExtras(extras);
		showContent.putExtra("fragtype", fragtype);
		showContent.putExtra("type", type);
		startActivity(showContent);
	}

	/**
	 * Opens another app's screen. When no app can handle the intent, a toast is shown instead of
	 * crashing.
	 */
	private void startexternal(Intent intent) {
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getActivity(), "No application found to open this with",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void openscreen(String fragtype) {
		Intent showContent = new Intent(getActivity(), GeneralFragmentActivity.class);
		showContent.putExtra("fragtype", fragtype);
		startActivity(showContent);
	}

	/**
	 * Lets the user pick one of the groups, then renames, deletes or opens the group screen the
	 * menu item names.
	 */
	private void pickgroup(final int menuid) {
		// names and colors are filled together, so the position picked in the dialog indexes both
		// lists.
		final ArrayList<String> names = new ArrayList<String>();
		final ArrayList<String> colors = new ArrayList<String>();
		Cursor c = getActivity().getContentResolver().query(AggregatorContentProvider.GROUPS_CONTENT_URI,
				new String[] { "name", "color" }, null, null, "name ASC");
		while (c.moveToNext()) {
			names.add(c.getString(c.getColumnIndex("name")));
			colors.add(c.getString(c.getColumnIndex("color")));
		}
		c.close();

		// With no groups, the dialog shows an empty list.
		new MaterialDialog.Builder(getActivity())
				.title(R.string.aggregator_selectgroup)
				.titleColorRes(R.color.primarycolor)
				.items(names.toArray(new CharSequence[names.size()]))
				.itemsCallback(new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
						String name = names.get(which);
						String color = colors.get(which);
						if (menuid == MENU_GROUP_RENAME) {
							askgroupname(name, color);
						} else if (menuid == MENU_GROUP_DELETE) {
							new GroupsLibrarian(getActivity().getApplicationContext()).deletegroup(name);
						} else {
							Bundle extras = new Bundle();
							extras.putString("groupname", name);
							extras.putString("groupcolor", color);
							// Every remaining menu id opens the group screen: add, remove, or
							// otherwise view.
							opendialogscreen("aggregatorgroup", menuid == MENU_GROUP_ADD ? "add"
									: menuid == MENU_GROUP_REMOVE ? "remove" : "view", extras);
						}
					}
				}).show();
	}

	/**
	 * Asks for a group name: creates a group when oldname is null, else renames that group.
	 */
	private void askgroupname(final String oldname, final String color) {
		final EditText input = new EditText(getActivity());
		// A null oldname leaves the field empty.
		input.setText(oldname);
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.aggregator_groupname)
				.setView(input)
				.setPositiveButton(R.string.aggregator_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = input.getText().toString().trim();
						// A blank or spaces-only name closes the dialog without changing anything.
						if (TextUtils.isEmpty(name)) return;
						GroupsLibrarian groups = new GroupsLibrarian(getActivity().getApplicationContext());
						if (oldname == null) {
							groups.creategroup(name, null);
						} else {
							// The group's colour is passed back so the rename keeps it.
							groups.renamegroup(oldname, name, color);
						}
					}
				})
				.setNegativeButton(R.string.aggregator_cancel, null)
				.show();
	}
}
