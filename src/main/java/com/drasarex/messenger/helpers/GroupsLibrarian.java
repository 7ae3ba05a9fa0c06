/*
 * Maintains named chat groups and their members through the aggregator content provider, keeping a
 * groups table and a group-members table in step by group name. Creating a group or adding a
 * member first queries for a matching row and inserts only when none exists, so repeat calls leave
 * a single row. Renaming rewrites both tables with the same name and colour, and deleting removes
 * the group row together with every member row carrying that name. Each method is synchronized on
 * the instance, does nothing when a required name is null (or empty, for member calls), and
 * catches exceptions internally, so callers get no signal of failure.
 */
package com.drasarex.messenger.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.drasarex.tana.TanaApplication;
import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;
import com.drasarex.tana.aggregator.database.AggregatorTableValues;
import com.drasarex.tana.utils.EmailValidator;

import java.util.Random;

public class GroupsLibrarian {

	private TanaApplication mApplication;
	private Context mContext;

	public GroupsLibrarian(Context cxt) {
		mContext = cxt;
		// get the application instance
		if (mContext instanceof TanaApplication) {
			mApplication = (TanaApplication) mContext;
		}
	}

	public synchronized void creategroup(String groupname, String groupcolor) {
		if (groupname != null) {
			try {

				// build the group record, with a random colour when none is
				// given
				ContentValues values = new ContentValues();
				values.put("name", groupname);

				Random random = new Random();

				// Each draw is 0 to 111, so the sum spans 0 to 111 + 111*255 + 111*65535 =
				// 7302801; subtracting 0x1000000 puts the result between -16777216 and -9474415,
				// stored as its decimal string.
				int randomcolor = random.nextInt(112) + random.nextInt(112)
						* 255 + random.nextInt(112) * 65535 - 0x1000000;

				values.put("color",
						TextUtils.isEmpty(groupcolor) ? String
								.valueOf(randomcolor) : groupcolor);

				// before inserting, check if record is already present
				String[] improjection = new String[] { "_id" };

				Cursor vt = mContext.getContentResolver().query(
						AggregatorContentProvider.GROUPS_CONTENT_URI,
						improjection, "name =?", new String[] { groupname }, null);

				// The row is inserted only when the name lookup finds nothing, so a second call
				// with the same name changes nothing, not even the colour.
				if (!vt.moveToFirst()) {
					mContext.getContentResolver().insert(
							AggregatorContentProvider.GROUPS_CONTENT_URI,
							values);

				}
				// close cursor
				vt.close();
			} catch (Exception e) {
			}

		}
	}

	public synchronized void deletegroup(String groupname) {
		if (groupname != null) {
			try {
				mContext.getContentResolver()
						.delete(AggregatorContentProvider.GROUPS_CONTENT_URI,
								"name =?", new String[] { groupname });

				// Member rows are matched by their groupname column, so they are removed here
				// along with the group row.
				mContext.getContentResolver()
						.delete(AggregatorContentProvider.GROUPMEMBERS_CONTENT_URI,
								"groupname =?", new String[] { groupname });
			} catch (Exception e) {

			}
		}
	}

	public synchronized void renamegroup(String oldgroupname,
			String newgroupname, String groupcolor) {
		if (oldgroupname != null && newgroupname != null) {
			try {
				ContentValues values = new ContentValues();
				values.put("name", newgroupname);

				Random random = new Random();

				int randomcolor = random.nextInt(112) + random.nextInt(112)
						* 255 + random.nextInt(112) * 65535 - 0x1000000;

				// The same colour string goes to the group row and to its member rows below, so
				// both tables keep one colour per group.
				if (TextUtils.isEmpty(groupcolor)) {
					groupcolor = String.valueOf(randomcolor);
				}
				values.put("color", groupcolor);

				// update the group names
				mContext.getContentResolver()
						.update(AggregatorContentProvider.GROUPS_CONTENT_URI,
								values,
								"name =?", new String[] { oldgroupname });

				// update in the group members tables
				ContentValues nvalues = new ContentValues();
				// Member rows still carry the old name, so they are selected by it and given the
				// new name and colour.
				nvalues.put("groupname", newgroupname);
				nvalues.put("groupcolor", groupcolor);
				mContext.getContentResolver().update(
						AggregatorContentProvider.GROUPMEMBERS_CONTENT_URI,
						nvalues,
						"groupname =?",
						new String[] { oldgroupname });

			} catch (Exception e) {

			}
		}

	}

	public synchronized void addgroupcontents(String groupname,
			String groupcolor, String address) {
		if (!TextUtils.isEmpty(groupname) && !TextUtils.isEmpty(address)) {
			Cursor vt = null;
			try {
				ContentValues values = new ContentValues();
				// The @taname suffix is stripped before validation, and the stripped form is what
				// gets stored and later matched as membername.
				String s = address.replace("@taname", "");

				// an address that is not a valid email is treated as a phone
				// number when only digits remain after removing +, -, (, )
				// and spaces
				EmailValidator et = new EmailValidator();

				if (!et.validate(s)) {
					String copys = s.replace("+", "").replace("-", "")
							.replace("(", "").replace(")", "").replace(" ", "");

					if (TextUtils.isDigitsOnly(copys)) {
						// store the number in its other formats as well

						PhoneNumberUtil phoneUtil = PhoneNumberUtil
								.getInstance();
						String formattednumber = AggregatorTableValues
								.getphonenumberformatted(s, mContext);
						values.put("othermembernames1", formattednumber);

						// For a formatted value such as +15550100, this yields 15550100 and, on
						// the next line, 0015550100.
						String withoutprefixnum = formattednumber.replace("+",
								"");
						values.put("othermembernames2", withoutprefixnum);

						values.put("othermembernames4",
								"00".concat(withoutprefixnum));

						// An empty region is passed, so parsing depends on the formatted number
						// carrying a leading +; if parsing throws, the catch below returns and no
						// member row is inserted.
						Phonenumber.PhoneNumber numtemp = phoneUtil.parse(
								formattednumber, "");
						String nationalnum = phoneUtil.format(numtemp,
								PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

						if (!TextUtils.isEmpty(nationalnum)) {
							nationalnum = nationalnum.replace(" ", "");
							values.put("othermembernames3", nationalnum);
						}
					}
				}

				values.put("membername", s);
				values.put("groupname", groupname);

				values.put("groupcolor", groupcolor);

				// before inserting, check if record is already present
				vt = mContext
						.getContentResolver()
						.query(AggregatorContentProvider.GROUPMEMBERS_CONTENT_URI,
								null,
								"groupname =? and membername =?",
								new String[] { groupname, s }, null);

				// The duplicate check uses only groupname and membername, so re-adding a member
				// keeps the existing row with its older colour and alternate numbers.
				if (!vt.moveToFirst()) {
					mContext.getContentResolver()
							.insert(AggregatorContentProvider.GROUPMEMBERS_CONTENT_URI,
									values);
				}
			} catch (Exception e) {

				// On failure the method returns after closing the cursor.
				e.printStackTrace();
				if (vt != null)
					vt.close();
				return;
			}
			try {
				vt.close();
			} catch (Exception e1) {
			}

		}

	}

	public synchronized void removegroupcontents(String groupname,
			String address) {
		if (!TextUtils.isEmpty(groupname) && !TextUtils.isEmpty(address)) {
			Cursor vt = null;
			try {
				String s = address.replace("@taname", "");

				vt = mContext
						.getContentResolver()
						.query(AggregatorContentProvider.GROUPMEMBERS_CONTENT_URI,
								null,
								"groupname =? and membername =?",
								new String[] { groupname, s },
								null);
				// The delete runs only when the lookup found a member, and it uses the same
				// selection as that lookup.
				if (vt.moveToFirst()) {

					mContext.getContentResolver()
							.delete(AggregatorContentProvider.GROUPMEMBERS_CONTENT_URI,
									"groupname =? and membername =?",
									new String[] { groupname, s });
				}

			} catch (Exception e) {

				e.printStackTrace();
				if (vt != null)
					vt.close();
				return;
			}
			// This is reached only when no exception occurred, so on either path the cursor is
			// closed at most once.
			try {
				vt.close();
			} catch (Exception e1) {
			}
		}
	}

}
