/*
 * Shows a popup of contact actions for one chat user whose name arrives in the launching intent.
 * On create it looks for a phonebook contact holding an IM data row with that user name and the
 * custom protocol in imaccount. If none is found the popup offers only linking; otherwise it
 * offers call, SMS, chat, email and unlink. Call, SMS and email read the contact's numbers or
 * addresses once into "label\nvalue" lists, show them in a pick dialog, and split the picked entry
 * on its newline to get the value. Linking picks a phone row and inserts an IM row on its raw
 * contact through onActivityResult, while unlinking deletes that row and finishes the activity.
 */
package net.londatiga.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

import com.drasarex.tana.ui.GeneralDialogFragmentActivity;
import com.drasarex.tanatrial.R;

/**
 * Example #1
 * 
 * Shows a simple QuickAction bubble on an ImageView.
 */
public class Example1Activity extends Activity {
	/**
	 * Ids handed to each ActionItem and matched by the click listener's switch, so every id must
	 * differ from the others or the case labels would not compile.
	 */
	private static final int ID_CALL = 1;
	private static final int ID_SMS = 2;
	private static final int ID_IM = 3;
	private static final int ID_EMAIL = 4;
	private static final int ID_UNLINK = 5;
	private static final int ID_LINK = 6;
	/**
	 * Request code given to startActivityForResult and matched in onActivityResult; any value
	 * works so long as both places use this constant.
	 */
	private static final int CONTACT_LINK_PICKER_RESULT = 9231;
	/**
	 * Written as both the IM label and the custom protocol on inserted rows, and matched as the
	 * custom protocol on lookup and on delete, so all three uses must see the same value.
	 */
	private static String imaccount = "TANA";
	private String imusername;
	/**
	 * Aggregate contact id found in onCreate; stays null when no IM row matches, which selects the
	 * link-only menu, and is reused by every later query and by the unlink delete.
	 */
	private String contactid;

	/**
	 * Filled on the first Call tap and reused on later taps; entries are "label\nnumber" and the
	 * dialog's item index is the list index, so the list must not change while a dialog is open.
	 */
	ArrayList<String> draftaddresslist = new ArrayList<String>();
	// SMS entries are labelled apart from the call entries, so each keeps its own list.
	ArrayList<String> draftsmslist = new ArrayList<String>();
	/**
	 * Email cache with the same "label\naddress" layout and the same fill-once rule as the call
	 * list.
	 */
	ArrayList<String> draftemaillist = new ArrayList<String>();

	/**
	 * One cursor shared by onCreate and the Call, SMS and Email handlers; each of them closes
	 * whatever it holds before assigning a new query.
	 */
	private Cursor cursor = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.example1);
		// The Tana user picked from the chat contacts on the home menu.
		imusername = getIntent().getStringExtra("username");

		// All items are built up front, but only the set chosen below by whether contactid was
		// found is added to the popup.
		ActionItem linkItem = new ActionItem(ID_LINK,
				"Link to Phonebook Contact", getResources().getDrawable(
						R.drawable.tana_link));
		ActionItem callItem = new ActionItem(ID_CALL, "Call", getResources()
				.getDrawable(R.drawable.tanacall_action));
		ActionItem smsItem = new ActionItem(ID_SMS, "SMS", getResources()
				.getDrawable(R.drawable.nortavik_action));

		ActionItem imItem = new ActionItem(ID_IM, "Chat", getResources()
				.getDrawable(R.drawable.tanaim_action));
		ActionItem emailItem = new ActionItem(ID_EMAIL, "Email", getResources()
				.getDrawable(R.drawable.tanamail_action));

		ActionItem unlinkItem = new ActionItem(ID_UNLINK, "Unlink",
				getResources().getDrawable(R.drawable.tana_unlink));

		// gets contact id

		try {
			// Data rows whose DATA1 equals the user name and whose custom protocol equals
			// imaccount, which is exactly the row updateIMContactField writes.
			cursor = getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Im.DATA1,
							ContactsContract.CommonDataKinds.Im.CONTACT_ID,
							ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL },
					ContactsContract.CommonDataKinds.Im.DATA1 + "='"
							+ imusername + "' AND "
							+ ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL
							+ "='" + imaccount + "'", null, null);
			final int contactidIdx = cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Im.CONTACT_ID);

			// Only the first row is read, so if several contacts carry the same IM row, whichever
			// one the provider returns first is used; an empty result leaves contactid null.
			if (cursor.moveToFirst()) {
				contactid = cursor.getString(contactidIdx);
			}
		} catch (Exception e) {
		} finally {
			// Closed here since the cursor is not needed after contactid is copied out.
			if (cursor != null) {
				cursor.close();
			}

		}

		// Built after the lookup because its items depend on contactid.
		final QuickAction mQuickAction = new QuickAction(this);

		// An empty id counts as unlinked too; for example no matching row leaves contactid null
		// and the popup shows only "Link to Phonebook Contact".
		if (contactid == null || contactid.equalsIgnoreCase("")) {
			mQuickAction.addActionItem(linkItem);
		} else {
			mQuickAction.addActionItem(callItem);
			mQuickAction.addActionItem(smsItem);
			mQuickAction.addActionItem(imItem);
			mQuickAction.addActionItem(emailItem);
			mQuickAction.addActionItem(unlinkItem);

		}

		// actionId is the id given to the ActionItem, so the switch below dispatches on the ID_
		// constants rather than on position.
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(QuickAction quickAction, int pos,
					int actionId) {
				quickAction.getActionItem(pos);

				switch (actionId) {
				case ID_CALL:

					// Releases any cursor left by an earlier handler before the field is reused.
					if (cursor != null) {
						cursor.close();
					}
					cursor = null;
					// The query runs only while the cache is empty, so later taps reuse the list
					// built on the first tap.
					if (draftaddresslist.isEmpty()) {

						try {

							// Data rows of this contact with the phone MIME type; Email.MIMETYPE
							// names the same shared Data column as the phone MIMETYPE, so the
							// filter still selects phone rows.
							cursor = getContentResolver().query(
									ContactsContract.Data.CONTENT_URI,
									new String[] {
											ContactsContract.CommonDataKinds.Phone.NUMBER,
											ContactsContract.CommonDataKinds.Phone.TYPE },
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID
											+ "='"
											+ contactid
											+ "' AND "
											+ ContactsContract.CommonDataKinds.Email.MIMETYPE
											+ "='"
											+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
											+ "'", null, null);
							final int phonenumIdx = cursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

							final int numtypeIdx = cursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);

							// An empty cursor fails moveToFirst, leaving the list empty so the
							// toast below is shown.
							if (cursor.moveToFirst()) {
								int cursorcnt = cursor.getCount();

								// Walks exactly getCount rows, advancing with moveToNext at the
								// end of each pass.
								for (int i = 0; i < cursorcnt; i++) {

									String tempnum = cursor
											.getString(phonenumIdx);
									int temptype = cursor.getInt(numtypeIdx);

									// Prefixes a label by phone type with a newline between label
									// and number; for example a mobile 555-0100 becomes "Call
									// Mobile\n555-0100".
									switch (temptype) {
									case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
										tempnum = "Call Home" + "\n" + tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
										tempnum = "Call Mobile" + "\n"
												+ tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
										tempnum = "Call Work" + "\n" + tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
										tempnum = "Call Fax Work" + "\n"
												+ tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
										tempnum = "Call Fax Home" + "\n"
												+ tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
										tempnum = "Call Pager" + "\n" + tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
										tempnum = "Call Other" + "\n" + tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
										tempnum = "Callback" + "\n" + tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
										tempnum = "Call Car" + "\n" + tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
										tempnum = "Call Company Main" + "\n"
												+ tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
										tempnum = "Call ISDN" + "\n" + tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
										tempnum = "Call Main" + "\n" + tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
										tempnum = "Call Other Fax" + "\n"
												+ tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
										tempnum = "Call Radio" + "\n"
												+ tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
										tempnum = "Call Telex" + "\n"
												+ tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
										tempnum = "Call TDD" + "\n" + tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
										tempnum = "Call Work Mobile" + "\n"
												+ tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
										tempnum = "Call Work Pager" + "\n"
												+ tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
										tempnum = "Call Assistant" + "\n"
												+ tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
										tempnum = "Call MMS" + "\n" + tempnum;
										break;
									// Custom and unknown type values fall here and still get a
									// label, so the split in the dialog always finds a second
									// part.
									default:
										tempnum = "Call OTHER" + "\n" + tempnum;
										break;
									}

									draftaddresslist.add(tempnum);
									cursor.moveToNext();
								}
							}
						} catch (Exception e) {

						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}
					}

					// Still empty means the contact has no phone rows or the query threw and its
					// exception was caught above.
					if (!draftaddresslist.isEmpty()) {

						final CharSequence[] items = draftaddresslist
								.toArray(new CharSequence[draftaddresslist
										.size()]);
						AlertDialog.Builder builder = new AlertDialog.Builder(
								Example1Activity.this);

						builder.setTitle("Pick the Number");
						// -1 preselects nothing; tapping an entry fires onClick at once, without a
						// confirm button.
						builder.setSingleChoiceItems(items, -1,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int item) {

										try {
											// Index 1 after the split is the number; "Call
											// Home\n555-0100" splits into "Call Home" and
											// "555-0100".
											String[] numtemp = draftaddresslist
													.get(item).split("\n");
											// ACTION_CALL places the call directly instead of
											// opening the dialer; any failure to start it is
											// logged, and the dialog is still dismissed.
											Intent intent = new Intent(
													Intent.ACTION_CALL);
											intent.setData(Uri
													.parse("tel:" + numtemp[1]));
											startActivity(intent);
										} catch (Exception e) {
											Log.e("SampleApp",
													"Failed to invoke call", e);
										}

										dialog.dismiss();

									}
								});
						AlertDialog alert = builder.create();
						alert.show();

					} else {

						Toast.makeText(getApplicationContext(),
								"Contact does not have a phone number",
								Toast.LENGTH_SHORT).show();

					}

					break;
				case ID_SMS:
					// Same close-and-reset as the Call branch, since the shared cursor may still
					// hold an earlier result.
					if (cursor != null) {
						cursor.close();
					}
					cursor = null;

					// Uses its own cache, so the Call list's "Call" labels never appear in this
					// dialog.
					if (draftsmslist.isEmpty()) {

						try {

							// Same phone-row query as Call; only the label prefixes differ.
							cursor = getContentResolver().query(
									ContactsContract.Data.CONTENT_URI,
									new String[] {
											ContactsContract.CommonDataKinds.Phone.NUMBER,
											ContactsContract.CommonDataKinds.Phone.TYPE },
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID
											+ "='"
											+ contactid
											+ "' AND "
											+ ContactsContract.CommonDataKinds.Email.MIMETYPE
											+ "='"
											+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
											+ "'", null, null);
							final int phonenumIdx = cursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

							final int numtypeIdx = cursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);

							if (cursor.moveToFirst()) {
								int cursorcnt = cursor.getCount();

								for (int i = 0; i < cursorcnt; i++) {

									String tempnum = cursor
											.getString(phonenumIdx);
									int temptype = cursor.getInt(numtypeIdx);

									switch (temptype) {
									case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
										tempnum = "SMS Home" + "\n" + tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
										tempnum = "SMS Mobile" + "\n"
												+ tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
										tempnum = "SMS Work" + "\n" + tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
										tempnum = "SMS Fax Work" + "\n"
												+ tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
										tempnum = "SMS Fax Home" + "\n"
												+ tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
										tempnum = "SMS Pager" + "\n" + tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
										tempnum = "SMS Other" + "\n" + tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
										tempnum = "SMS Callback" + "\n"
												+ tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
										tempnum = "SMS Car" + "\n" + tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
										tempnum = "SMS Company Main" + "\n"
												+ tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
										tempnum = "SMS ISDN" + "\n" + tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
										tempnum = "SMS Main" + "\n" + tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
										tempnum = "SMS Other Fax" + "\n"
												+ tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
										tempnum = "SMS Radio" + "\n"
												+ tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
										tempnum = "SMS Telex" + "\n" + tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
										tempnum = "SMS TDD" + "\n" + tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
										tempnum = "SMS Work Mobile" + "\n"
												+ tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
										tempnum = "SMS Work Pager" + "\n"
												+ tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
										tempnum = "SMS Assistant" + "\n"
												+ tempnum;
										break;
									case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
										tempnum = "SMS MMS" + "\n" + tempnum;
										break;
									default:
										tempnum = "SMS OTHER" + "\n" + tempnum;
										break;
									}
									// Each entry has the form "SMS <type>\n<number>", which the
									// dialog splits to get the address.
									draftsmslist.add(tempnum);
									cursor.moveToNext();
								}
							}
						} catch (Exception e) {

						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}
					}

					if (!draftsmslist.isEmpty()) {

						final CharSequence[] items = draftsmslist
								.toArray(new CharSequence[draftsmslist
										.size()]);
						AlertDialog.Builder builder = new AlertDialog.Builder(
								Example1Activity.this);

						builder.setTitle("Pick the Number");
						builder.setSingleChoiceItems(items, -1,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int item) {
										// The app's own SMS screen, to the number picked.
										Intent sms = new Intent(
												Example1Activity.this,
												GeneralDialogFragmentActivity.class);
										// The extras "fragtype", "type" and "address" are keys
										// read by the receiving activity; here "address" carries
										// the number after the newline.
										sms.putExtra("fragtype", "sms");
										sms.putExtra("type", "local");
										sms.putExtra("address", draftsmslist
												.get(item).split("\n")[1]);
										startActivity(sms);
										dialog.dismiss();

									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					} else {

						Toast.makeText(getApplicationContext(),
								"Contact does not have a phone number",
								Toast.LENGTH_SHORT).show();

					}

					break;
				case ID_EMAIL:
					if (cursor != null) {
						cursor.close();
					}
					cursor = null;

					// Filled once like the other caches, keyed on the Email MIME type instead of
					// the phone type.
					if (draftemaillist.isEmpty()) {

						try {

							cursor = getContentResolver().query(
									ContactsContract.Data.CONTENT_URI,
									new String[] {
											ContactsContract.CommonDataKinds.Email.ADDRESS,
											ContactsContract.CommonDataKinds.Email.TYPE },
									ContactsContract.CommonDataKinds.Email.CONTACT_ID
											+ "='"
											+ contactid
											+ "' AND "
											+ ContactsContract.CommonDataKinds.Email.MIMETYPE
											+ "='"
											+ ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
											+ "'", null, null);
							final int emailIdx = cursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);

							final int emailtypeIdx = cursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);

							// No email rows leave the list empty and lead to the "does not have an
							// email address" toast.
							if (cursor.moveToFirst()) {
								int cursorcnt = cursor.getCount();

								for (int i = 0; i < cursorcnt; i++) {

									// Holds the email address despite its name.
									String tempnum = cursor.getString(emailIdx);
									int temptype = cursor.getInt(emailtypeIdx);

									// Email types have their own labels: Home, Work, Other, Mobile.
									tempnum = "Email "
											+ ContactsContract.CommonDataKinds.Email
													.getTypeLabel(getResources(), temptype, "")
											+ "\n" + tempnum;
									draftemaillist.add(tempnum);
									cursor.moveToNext();
								}
							}
						} catch (Exception e) {

						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}
					}

					// The dialog index maps to draftemaillist, and the split gives the address as
					// the second part.
					if (!draftemaillist.isEmpty()) {

						final CharSequence[] items = draftemaillist
								.toArray(new CharSequence[draftemaillist.size()]);
						AlertDialog.Builder builder = new AlertDialog.Builder(
								Example1Activity.this);

						builder.setTitle("Pick the Email");
						builder.setSingleChoiceItems(items, -1,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int item) {
										try {
											String[] emailtemp = draftemaillist
													.get(item).split("\n");
											// ACTION_SENDTO with a mailto URI opens a mail app
											// addressed to the pick; if no app handles it the
											// exception is logged.
											startActivity(new Intent(
													Intent.ACTION_SENDTO, Uri
															.parse("mailto:" + emailtemp[1])));
										} catch (Exception e) {
											Log.e("SampleApp",
													"Failed to invoke email", e);
										}
										dialog.dismiss();

									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					} else {

						Toast.makeText(getApplicationContext(),
								"Contact does not have an email address",
								Toast.LENGTH_SHORT).show();

					}
					break;

				case ID_IM:
					// The chat composer, to the linked user.
					Intent chat = new Intent(Example1Activity.this,
							GeneralDialogFragmentActivity.class);
					// Sends the linked user name as the address; this branch is reachable only in
					// the linked menu.
					chat.putExtra("fragtype", "chat");
					chat.putExtra("type", "chat");
					chat.putExtra("address", imusername);
					startActivity(chat);
					break;

				case ID_UNLINK:
					// Deletes by the aggregate contactid and the user name, the same pair the
					// onCreate lookup matched.
					final ContentResolver cun = getContentResolver();

					removeIMContactField(cun, contactid, imusername);
					// Shown whatever the delete's outcome, since removeIMContactField only logs a
					// failure.
					Toast.makeText(
							getApplicationContext(),
							imusername
									+ " has been unlinked from phonebook contact",
							Toast.LENGTH_LONG).show();

					// Finishing ends this screen, so the next launch runs the lookup again and
					// shows the link-only menu.
					Example1Activity.this.finish();

					break;
				case ID_LINK:

					// Picking from the phone content URI returns a URI whose last path segment is
					// the chosen phone data row's id, handled in onActivityResult.
					Intent i = new Intent(Intent.ACTION_PICK,
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
					startActivityForResult(i, CONTACT_LINK_PICKER_RESULT);
					break;
				}
			}
		});

		mQuickAction
				.setOnDismissListener(new QuickAction.OnDismissListener() {
					public void onDismiss() {
					}
				});

		// Tapping this view shows the popup anchored to it.
		final ImageView btn1 = (ImageView) findViewById(R.id.imageView1);

		btn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mQuickAction.show(v);
			}
		});

	}

	/**
	 * Inserts one IM data row under raw contact uid with DATA1 set to account. uid must be a
	 * decimal integer string; parseInt runs before the try, so a bad uid throws to the caller,
	 * which in onActivityResult is caught there.
	 */
	public static void updateIMContactField(ContentResolver contentResolver,
			String uid, String account) {
		final ContentValues contentValues = new ContentValues();
		contentValues.put(
				ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID,
				Integer.parseInt(uid));

		contentValues.put(ContactsContract.Data.MIMETYPE,
				ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
		// TYPE_CUSTOM is paired with LABEL, and PROTOCOL_CUSTOM with CUSTOM_PROTOCOL; both get
		// imaccount so the row matches the lookup and delete filters.
		contentValues.put(ContactsContract.CommonDataKinds.Im.TYPE,
				ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM);
		contentValues.put(ContactsContract.CommonDataKinds.Im.LABEL, imaccount);
		contentValues
				.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM);

		contentValues.put(
				ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL,
				imaccount);
		// DATA1 holds the IM handle that the onCreate selection compares with the user name.
		contentValues.put(ContactsContract.Data.DATA1, account);

		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValues(contentValues).build());
		try {
			// The batch holds a single insert; a failure is only logged, and callers get no signal
			// of it.
			contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.d("Tana", "Can't update Contact's IM field.");
		}
	}

	/**
	 * Deletes every Data row of contact uid whose DATA1 is username and whose custom protocol is
	 * imaccount, so duplicate IM rows go together; values travel as selection arguments.
	 */
	public static void removeIMContactField(ContentResolver contentResolver,
			String uid, String username) {
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		ops.add(ContentProviderOperation
				.newDelete(ContactsContract.Data.CONTENT_URI)
				.withSelection(
						ContactsContract.Data.CONTACT_ID
								+ "=? and "
								+ ContactsContract.Data.DATA1
								+ "=? AND "
								+ ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL
								+ "=?",
						new String[] { uid, username, imaccount }).build());
		try {
			// A failed delete is only logged, so the caller cannot tell whether a row was removed.
			contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.d("TANA", "Can't delete Contact's IM field.");
		}
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		// A cancelled pick returns another result code and changes nothing.
		if (resultCode == Activity.RESULT_OK) {

			switch (reqCode) {
			case (CONTACT_LINK_PICKER_RESULT):

				Cursor cursor = null;

				try {
					// A null intent or URI throws here and lands in the catch below, so nothing is
					// linked.
					Uri result = data.getData();

					String id = result.getLastPathSegment();

					// Null projection returns every column, including DISPLAY_NAME, which the
					// phone content URI joins from the contact.
					cursor = getContentResolver()
							.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.Phone._ID
											+ " = ? ", new String[] { id },
									null);
					// This index reads RAW_CONTACT_ID, which is the id the
					// insert needs as the data row's parent.
					final int rawcontactIdx = cursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID);

					final int displaynameIdx = cursor
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

					// No matching phone row means no insert and no toast.
					if (cursor.moveToFirst()) {
						String contid = cursor.getString(rawcontactIdx);
						String disp = cursor.getString(displaynameIdx);

						final ContentResolver cli = getContentResolver();

						// Links through the raw contact id; the popup built in onCreate is not
						// rebuilt, so it keeps the link-only item until the activity is created
						// again.
						updateIMContactField(cli, contid, imusername);
						Toast.makeText(
								getApplicationContext(),
								imusername + " has been linked to " + disp
										+ " phonebook contact",
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {

				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}

			}
		}

	}
}
