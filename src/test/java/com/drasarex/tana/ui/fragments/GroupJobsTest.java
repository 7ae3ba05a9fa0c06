/*
 * Exercises group management through the home activity's options menu under Robolectric. Each test
 * seeds groups, contacts or chats through the messenger librarians and the content provider. It
 * then opens a screen by clicking a menu item and an entry in the group-list dialog, drives that
 * screen's buttons and fields, and reads the result back from the provider. Dialog lookups always
 * take the latest dialog shown, so each lookup must come right after the click that opened it. The
 * country code committed in setup appears as the +27 prefix in the first test's expected member.
 */
package com.drasarex.tana.ui.fragments;

import static com.drasarex.tana.aggregator.PhoneStore.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import me.gujun.android.taggroup.TagGroup;

import com.drasarex.messenger.helpers.ChatsLibrarian;
import com.drasarex.messenger.helpers.GroupsLibrarian;
import com.drasarex.tana.aggregator.PhoneStore;
import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;
import com.drasarex.tana.tokenautocomplete.ContactsCompletionView;
import com.drasarex.tana.ui.GeneralDialogFragmentActivity;
import com.drasarex.tana.ui.GeneralFragmentActivity;
import com.drasarex.tana.ui.TanaHome;
import com.drasarex.tanatrial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

	private Application app;
	/**
	 * Built fresh before every test; groupmenu clicks its menu items and reads the activities it
	 * starts.
	 */
	private TanaHome home;
	/**
	 * Used by the first test to add a phone contact and look up that contact's data row id.
	 */
	private PhoneStore phonebook;

	/**
	 * The country is committed before the home activity is built, so anything the activity reads
	 * during setup() already sees it.
	 */
	@Before
	public void loggedIn() {
		app = RuntimeEnvironment.getApplication();
		PhoneStore.login().putString("DefaultCountry", "27").commit();
		phonebook = PhoneStore.contacts();
		home = Robolectric.buildActivity(TanaHome.class).setup().get();
	}

	/** Picks an entry of the home menu's group list; returns the screen it opens, if any. */
	private Activity groupmenu(int menuid, int group) {
		shadowOf(home).clickMenuItem(menuid);
		// The menu item shows a dialog listing the groups, and find locates a ListView in that
		// dialog's decor view.
		ListView list = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		// Position and id are both the group index, so 0 picks the first listed group and 1 the
		// second.
		list.performItemClick(null, group, group);
		// When nothing was started, null is returned instead of building an activity; otherwise
		// setup() runs the intent's screen so its fragment is attached.
		Intent screen = shadowOf(home).getNextStartedActivity();
		return screen == null ? null : Robolectric.buildActivity(GeneralDialogFragmentActivity.class, screen).setup().get();
	}

	/** The group's members as "name|othername1", in name order. */
	private String members(String group) {
		// Rows are sorted by membername and joined with ';', each as membername|othermembernames1.
		// A null second column prints as the text null, and a group with no rows gives the empty
		// string.
		Cursor c = app.getContentResolver().query(AggregatorContentProvider.GROUPMEMBERS_CONTENT_URI,
				new String[] { "membername", "othermembernames1" }, "groupname = ?", new String[] { group }, "membername");
		StringBuilder b = new StringBuilder();
		while (c.moveToNext()) b.append(b.length() == 0 ? "" : ";").append(c.getString(0)).append('|').append(c.getString(1));
		c.close();
		return b.toString();
	}

	@Test
	public void addMembersFromPhonebookAndChats() {
		// The group has to exist before the menu opens, since groupmenu picks list entry 0.
		new GroupsLibrarian(app).creategroup("Family", "-16744448");
		phonebook.addContact("Bob", "082 555 0100");
		// The returned id becomes the last segment of the phone data URI handed back as the picker
		// result below.
		long phone = phonebook.phoneId("082 555 0100");
		ContentValues carol = new ContentValues();
		carol.put("name", "Carol");
		carol.put("username", "carol");
		// A chat contact is inserted straight into the contact list, so the chats picker has one
		// entry at position 0.
		app.getContentResolver().insert(AggregatorContentProvider.CONTACTLIST_CONTENT_URI, carol);

		Activity screen = groupmenu(Aggregator.MENU_GROUP_ADD, 0);
		screen.findViewById(R.id.contacts).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		// The contacts button starts a pick for result, and the result is supplied as a phone data
		// URI ending in the stored id.
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, String.valueOf(phone))));

		screen.findViewById(R.id.chats).performClick();
		ShadowActivity.IntentForResult chats = shadowOf(screen).getNextStartedActivityForResult();
		// The chats picker is really built from its intent and an item is clicked; the result code
		// and intent it set are passed back to the add screen.
		Activity picker = Robolectric.buildActivity(GeneralFragmentActivity.class, chats.intent).setup().get();
		((ListView) picker.findViewById(R.id.chatcontactslist)).performItemClick(null, 0, 0);
		shadowOf(screen).receiveResult(chats.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// Runs anything the result handlers queued on the main looper before update is clicked.
		shadowOf(Looper.getMainLooper()).idle();

		screen.findViewById(R.id.update).performClick();
		// The phone member is stored as the number's digits without spaces, with the international
		// form +27… in othermembernames1. The chat member has no other name, and update also
		// finishes the screen.
		assertEquals("0825550100|+27825550100;carol|null", members("Family"));
		assertTrue(screen.isFinishing());
	}

	/** Types into the screen's token field and takes the first suggestion, as the enter key does. */
	private void suggest(Activity screen, String typed) throws Exception {
		ContactsCompletionView field = (ContactsCompletionView) screen.findViewById(R.id.MultiAutoCompleteTextView1);
		field.getText().append(typed);
		// Suggestions arrive asynchronously, so the loop sleeps and idles up to 200 times, about
		// ten seconds, until the adapter has a row. If none appears, performCompletion still runs.
		for (int i = 0; i < 200 && field.getAdapter().getCount() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		field.performCompletion();
	}

	@Test
	public void addOffersAndStoresOnlyWhoIsNotAMember() throws Exception {
		GroupsLibrarian groups = new GroupsLibrarian(app);
		groups.creategroup("Family", "-16744448");
		// Added with the @taname suffix; members() later reports this member without it.
		groups.addgroupcontents("Family", "-16744448", "carol@taname");
		// Incoming chats from two users whose names both start with car, so only membership can
		// tell them apart.
		for (String user : new String[] { "carol", "carlos" }) {
			Bundle chat = new Bundle();
			chat.putString("username", user);
			chat.putString("chatmessage", "hello");
			chat.putString("tanamessageid", "M" + user);
			chat.putString("chattimestamp", "1000");
			new ChatsLibrarian(app).saveincomingchatmessage(chat);
		}
		Activity screen = groupmenu(Aggregator.MENU_GROUP_ADD, 0);
		aggregatorgroup_addcontentfragment add = (aggregatorgroup_addcontentfragment) screen.getFragmentManager().findFragmentById(R.id.content);
		// runQuery is the completion query, and it leaves out existing members, so only the
		// non-member of the two matching users is offered.
		Cursor offered = add.runQuery("car");
		assertEquals(1, offered.getCount());
		offered.moveToFirst();
		assertEquals("carlos", offered.getString(offered.getColumnIndex("username")));

		// carol typed in again stays one member
		((ContactsCompletionView) screen.findViewById(R.id.MultiAutoCompleteTextView1)).getText().append("carol@taname");
		// Update must not add a second row for a name already in the group.
		screen.findViewById(R.id.update).performClick();
		assertEquals("carol|null", members("Family"));
	}

	@Test
	public void removeMembers() throws Exception {
		GroupsLibrarian groups = new GroupsLibrarian(app);
		groups.creategroup("Family", "-16744448");
		groups.addgroupcontents("Family", "-16744448", "carol@taname");
		groups.addgroupcontents("Family", "-16744448", "dave@taname");
		Activity screen = groupmenu(Aggregator.MENU_GROUP_REMOVE, 0);
		// The first suggestion for caro becomes a token, update deletes that member, and only the
		// other one stays.
		suggest(screen, "caro");
		screen.findViewById(R.id.update).performClick();
		assertEquals("dave|null", members("Family"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void viewMembersAsTagsInTheGroupColour() {
		GroupsLibrarian groups = new GroupsLibrarian(app);
		groups.creategroup("Empty", "-16777216");
		groups.creategroup("Family", "-16744448");
		groups.addgroupcontents("Family", "-16744448", "dave@taname");
		groups.addgroupcontents("Family", "-16744448", "carol@taname");
		// Index 1 picks the second listed group, the one holding members; the empty group at index
		// 0 is checked at the end.
		Activity screen = groupmenu(Aggregator.MENU_GROUP_VIEW, 1);
		TagGroup tags = (TagGroup) screen.findViewById(R.id.groupmembers);
		// Members are listed in name order, each followed by a newline, although the later-added
		// name comes first.
		assertEquals("carol\ndave\n", PhoneStore.texts(tags));
		// Each tag's background is a GradientDrawable coloured with the number passed at group
		// creation.
		assertEquals(-16744448, ((GradientDrawable) tags.getChildAt(0).getBackground()).getColor().getDefaultColor());
		assertEquals(View.GONE, screen.findViewById(R.id.nomembers).getVisibility());

		// the screen's "Register Sender Id" opens the account page in GeneralFragmentActivity
		aggregatorgroup_viewcontentfragment view = (aggregatorgroup_viewcontentfragment) screen.getFragmentManager().findFragmentById(R.id.content);
		// myDialog shows a dialog whose Register button is then found by button() in the latest
		// dialog window.
		view.myDialog(6);
		button("Register").performClick();
		Intent page = shadowOf(screen).getNextStartedActivity();
		// The intent carries the page address as data, httpview as the fragment type for
		// GeneralFragmentActivity, and the login as an encoded form body in postdata.
		assertEquals("httpview", page.getStringExtra("fragtype"));
		assertEquals(app.getString(R.string.tana_accountsenderid), page.getDataString());
		assertEquals("user=alice&pass=secret", page.getStringExtra("postdata"));
		Activity account = Robolectric.buildActivity(GeneralFragmentActivity.class, page).setup().get();
		// Building the page's activity checks that fragtype httpview attaches a Tana_httpview
		// fragment.
		assertTrue(account.getFragmentManager().findFragmentById(R.id.content) instanceof Tana_httpview);

		// The group without members shows the nomembers view instead of tags.
		assertEquals(View.VISIBLE, groupmenu(Aggregator.MENU_GROUP_VIEW, 0).findViewById(R.id.nomembers).getVisibility());
	}

	/** Add and remove open the sender-id page at its plain address; the web view posts the login, encoded, in the body. */
	@Test
	@Config(shadows = PostingWebView.class)
	public void senderIdPageOfAddAndRemoveGetsTheLoginInTheBody() {
		// The stored password holds & and =, so the asserted body shows them encoded as %26 and
		// %3D.
		PhoneStore.login().putString("password", "se&c=ret").commit();
		new GroupsLibrarian(app).creategroup("Family", "-16744448");
		String page = app.getString(R.string.tana_accountsenderid);
		for (int menu : new int[] { Aggregator.MENU_GROUP_ADD, Aggregator.MENU_GROUP_REMOVE }) {
			Activity screen = groupmenu(menu, 0);
			Fragment f = screen.getFragmentManager().findFragmentById(R.id.content);
			// The add and remove screens use different fragment classes, each with its own
			// myDialog.
			if (f instanceof aggregatorgroup_addcontentfragment) ((aggregatorgroup_addcontentfragment) f).myDialog(6);
			else ((aggregatorgroup_removecontentfragment) f).myDialog(6);
			button("Register").performClick();
			Intent open = shadowOf(screen).getNextStartedActivity();
			assertEquals(page, open.getDataString());
			Activity account = Robolectric.buildActivity(GeneralFragmentActivity.class, open).setup().get();
			// Shadow.extract returns this test's PostingWebView shadow, which recorded the postUrl
			// call made while the page's activity was set up.
			PostingWebView web = Shadow.extract(account.findViewById(R.id.httpview));
			assertEquals(page + " user=alice&pass=se%26c%3Dret", web.posted);
		}
	}

	/** The web view's shadow, which also keeps the address and body of the last page it asked for by POST. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Set only by postUrl and stays null until the web view posts.
		 */
		String posted;

		@Implementation
		protected void postUrl(String url, byte[] body) {
			// Recorded as the address, one space, then the body; after URL encoding the body is
			// plain ASCII.
			posted = url + " " + new String(body);
		}
	}

	/** Add and remove opened without a group name close; the screen's sender thread ends with it. */
	@Test
	public void screensWithoutAGroupCloseAndTheSenderThreadEnds() throws Exception {
		for (String type : new String[] { "add", "remove" }) {
			// The intent names the fragment and screen type but no group, and the screen finishes
			// during setup.
			ActivityController<GeneralDialogFragmentActivity> c = Robolectric.buildActivity(GeneralDialogFragmentActivity.class,
					new Intent(app, GeneralDialogFragmentActivity.class).putExtra("fragtype", "aggregatorgroup").putExtra("type", type)).setup();
			assertTrue(type, c.get().isFinishing());
			// The thread is taken while the activity is alive. After destroy, join waits up to
			// five seconds and the thread must then have ended.
			Thread sender = c.get().mBackgroundChatSender;
			c.pause().stop().destroy();
			sender.join(5000);
			assertFalse(type, sender.isAlive());
		}
	}

	/**
	 * Collects views in the latest dialog whose text contains the given string and returns the
	 * first Button among them, or null if there is none.
	 */
	private static View button(String text) {
		View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) if (v instanceof Button) return v;
		return null;
	}

	/** Create, rename and delete from the home menu; a deleted group takes its members along. */
	@Test
	public void createRenameDeleteFromHomeMenu() {
		shadowOf(home).clickMenuItem(Aggregator.MENU_GROUP_CREATE);
		// Create shows an alert with a text field for the new name.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) find(ask.getWindow().getDecorView(), EditText.class)).setText("Friends");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs work queued by the positive click before the provider is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Friends", groups());
		// A null colour is passed; this member is used to check that rename and delete carry the
		// group's members along.
		new GroupsLibrarian(app).addgroupcontents("Friends", null, "carol@taname");

		groupmenu(Aggregator.MENU_GROUP_RENAME, 0);
		ask = ShadowAlertDialog.getLatestAlertDialog();
		// The rename dialog's field is prefilled with the current group name.
		EditText name = (EditText) find(ask.getWindow().getDecorView(), EditText.class);
		assertEquals("Friends", name.getText().toString());
		name.setText("Mates");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Mates", groups());
		// The member now belongs to the new group name.
		assertEquals("carol|null", members("Mates"));

		// Delete on the only group leaves both queries empty, group and members alike.
		groupmenu(Aggregator.MENU_GROUP_DELETE, 0);
		assertEquals("", groups());
		assertEquals("", members("Mates"));
	}

	private String groups() {
		// Group names sorted and joined with ';', or the empty string when there are none.
		Cursor c = app.getContentResolver().query(AggregatorContentProvider.GROUPS_CONTENT_URI, new String[] { "name" }, null, null, "name");
		StringBuilder b = new StringBuilder();
		while (c.moveToNext()) b.append(b.length() == 0 ? "" : ";").append(c.getString(0));
		c.close();
		return b.toString();
	}
}
