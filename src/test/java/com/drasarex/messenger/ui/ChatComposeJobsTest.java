/*
 * Exercises the chat and broadcast compose screen hosted in GeneralDialogFragmentActivity by
 * clicking its views. Instead of launching real pickers, cameras or croppers, the tests feed
 * recorded activity results back to the screen. setUp signs an account in and adds one contact.
 * Each test opens the screen through open(), which sets fragtype to chat and type to chat or
 * broadcast, then acts on it and presses send through send(). It then checks the outgoing rows in
 * the aggregator provider and the broadcasts the app sent. pause() mixes short real sleeps with
 * main-looper idling, because some results arrive after a delay.
 */
package com.drasarex.messenger.ui;

import static com.drasarex.tana.aggregator.PhoneStore.col;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.drasarex.messenger.helpers.ChatsLibrarian;
import com.drasarex.messenger.helpers.GroupsLibrarian;
import com.drasarex.messenger.postage.ChatPostman;
import com.drasarex.smiley.Tana_smileyActivity;
import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;
import com.drasarex.tana.camera.TanaCamera;
import com.drasarex.tana.tokenautocomplete.ContactsCompletionView;
import com.drasarex.tana.tokenautocomplete.TokenContact;
import com.drasarex.tana.ui.GeneralDialogFragmentActivity;
import com.drasarex.tana.ui.GeneralFragmentActivity;
import com.drasarex.tana.ui.fragments.AvatarJobsTest;
import com.drasarex.tanatrial.R;
import com.ipaulpro.afilechooser.FileChooserActivity;
import com.poliveira.apps.imagewindow.ImageWindow;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;
import stubserver.TanaServer;

@RunWith(RobolectricTestRunner.class)
public class ChatComposeJobsTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// DefaultCountry is the calling code used for bare local numbers;
		// recipientNotInContactList expects "0722 000 003" to end up as "+254722000003".
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "amani")
				.putString("password", "secret1").putString("DefaultCountry", "254").commit();
		ContentValues c = new ContentValues();
		c.put("username", "baraka");
		c.put("name", "Baraka Otieno");
		c.put("phone", "+254711000002");
		// One known contact, so the recipient autocomplete and the contact picker have something
		// to show.
		app.getContentResolver().insert(AggregatorContentProvider.CONTACTLIST_CONTENT_URI, c);
	}

	@Test
	public void composeNewChat() throws Exception {
		Activity a = open("chat", null);
		ContactsCompletionView to = (ContactsCompletionView) a.findViewById(R.id.MultiAutoCompleteTextView1);
		to.requestFocus();
		to.append("bara");
		// Suggestions appear after a delay, so this waits up to 100 rounds of pause(), about five
		// seconds, for the adapter to fill.
		for (int n = 0; n < 100 && to.getAdapter().getCount() == 0; n++) {
			pause();
		}
		// Completion replaces the typed "bara" with the first suggestion as a token.
		to.performCompletion();
		idle();

		a.findViewById(R.id.imageView1).performClick();
		// The smiley picker is not launched by Robolectric; its intent is taken from the shadow
		// and run by hand.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		Activity smileys = Robolectric.buildActivity(Tana_smileyActivity.class, pick).setup().get();
		((AdapterView<?>) smileys.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		// Feeding grid item 0's result back is expected to put that smiley's text into the
		// message, which then reads "Hello e418" once "Hello " is inserted before it.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(smileys).getResultIntent());
		((EditText) a.findViewById(R.id.editText2)).getText().insert(0, "Hello ");

		send(a);
		Cursor r = rows();
		assertEquals(1, r.getCount());
		r.moveToFirst();
		assertEquals("baraka", col(r, "username"));
		assertEquals("+254711000002", col(r, "phone"));
		assertEquals("Hello e418", col(r, "msg"));
		assertEquals("pending", col(r, "deliverystatus"));
		assertEquals("outgoing", col(r, "direction"));
		r.close();
		assertEquals("AGGREGATOR_NEWPENDINGCHATS", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// The screen's result intent carries the recipient's address back to whoever opened it.
		assertEquals("baraka", shadowOf(a).getResultIntent().getStringExtra("address"));
	}

	@Test
	public void replyWithDocument() throws Exception {
		ContentValues in = new ContentValues();
		in.put("username", "baraka");
		in.put("phone", "+254711000002");
		in.put("msg", "Send me the report");
		in.put("type", "chat");
		in.put("typeextra", "normal");
		in.put("mediatype", "normal");
		in.put("direction", "incoming");
		// An incoming row to reply to; its id and the sender are passed to the screen as reply
		// extras.
		Uri row = app.getContentResolver().insert(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, in);
		File doc = new File(Environment.getExternalStorageDirectory(), "report.pdf");
		try (FileOutputStream o = new FileOutputStream(doc)) {
			o.write("%PDF-1.4 report".getBytes("UTF-8"));
		}
		Intent extras = new Intent();
		extras.putExtra("actiontype", "reply");
		extras.putExtra("id", row.getLastPathSegment());
		extras.putExtra("address", "baraka");
		Activity a = open("chat", extras);
		ContactsCompletionView to = (ContactsCompletionView) a.findViewById(R.id.MultiAutoCompleteTextView1);
		// The reply opens with the sender already as a token, and the token's number holds the
		// username.
		assertEquals("baraka", ((TokenContact) to.getObjects().get(0)).getNumber());

		a.findViewById(R.id.attach).performClick();
		((ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), x -> x instanceof ListView)).performItemClick(null, 5, 5);
		// Attach-list entry 5 is expected to start the file chooser.
		Intent choose = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(FileChooserActivity.class.getName(), choose.getComponent().getClassName());
		Activity chooser = Robolectric.buildActivity(FileChooserActivity.class, choose).setup().get();
		// The chooser's list is the first child of its content view; entries are matched by file
		// name.
		ListView files = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
		for (int p = 0; p < files.getCount(); p++) {
			if ("report.pdf".equals(files.getItemAtPosition(p))) files.performItemClick(null, p, p);
		}
		shadowOf(a).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

		send(a);
		Cursor r = rows();
		r.moveToFirst();
		assertEquals("baraka", col(r, "username"));
		assertEquals("media", col(r, "typeextra"));
		// A chosen file is stored as its file uri, with typeextra "media".
		assertEquals(Uri.fromFile(doc).toString(), col(r, "medialocalurl"));
		assertEquals("pending", col(r, "deliverystatus"));
		r.close();
		// A media message announces pending files rather than pending chats.
		assertEquals("AGGREGATOR_NEWPENDINGFILES", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void videoMessageFromFrontCamera() throws Exception {
		// A front camera is declared both as a system feature and as camera 0. Attach entry 1 is
		// then expected to start TanaCamera with request code 7567.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		Activity a = open("chat", null);
		((ContactsCompletionView) a.findViewById(R.id.MultiAutoCompleteTextView1)).append("baraka");

		a.findViewById(R.id.attach).performClick();
		((ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), x -> x instanceof ListView)).performItemClick(null, 1, 1);
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(TanaCamera.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(7567, started.requestCode);
		Activity camera = Robolectric.buildActivity(TanaCamera.class, started.intent).setup().get();
		SurfaceView preview = (SurfaceView) camera.findViewById(R.id.camerapreview);
		// Robolectric creates no real surface, so each surface callback is invoked by hand to let
		// the camera screen run its surface-created code.
		for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(preview.getHolder());
		}
		camera.findViewById(R.id.camerarecord).performClick();
		// The second click ends the recording, after which the camera screen is expected to finish
		// with the video's path and mime type.
		camera.findViewById(R.id.camerarecord).performClick();
		assertTrue(camera.isFinishing());
		Intent video = shadowOf(camera).getResultIntent();
		assertEquals("video/mp4", video.getStringExtra("tanafilemime"));
		shadowOf(a).receiveResult(started.intent, shadowOf(camera).getResultCode(), video);

		send(a);
		Cursor r = rows();
		r.moveToFirst();
		assertEquals("baraka", col(r, "username"));
		assertEquals("media", col(r, "typeextra"));
		// The saved row uses the file uri of the tanafile path, and mediatype "mp4" comes from
		// that file.
		assertEquals(Uri.fromFile(new File(video.getStringExtra("tanafile"))).toString(), col(r, "medialocalurl"));
		assertEquals("mp4", col(r, "mediatype"));
		r.close();
		assertEquals("AGGREGATOR_NEWPENDINGFILES", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void forwardLocation() throws Exception {
		ContentValues in = new ContentValues();
		in.put("username", "chausiku");
		in.put("msg", "Meet here");
		in.put("type", "chat");
		in.put("typeextra", "location");
		in.put("mediatype", "location");
		in.put("lat", "-1.2921");
		in.put("lon", "36.8219");
		in.put("direction", "incoming");
		Uri row = app.getContentResolver().insert(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, in);
		Intent extras = new Intent();
		extras.putExtra("actiontype", "forward");
		extras.putExtra("id", row.getLastPathSegment());
		extras.putExtra("address", "chausiku");
		Activity a = open("chat", extras);
		// Forwarding prefills the message text; the recipient still has to be entered.
		assertEquals("Meet here", ((EditText) a.findViewById(R.id.editText2)).getText().toString());
		((ContactsCompletionView) a.findViewById(R.id.MultiAutoCompleteTextView1)).append("baraka");

		send(a);
		Cursor r = rows();
		r.moveToFirst();
		assertEquals("baraka", col(r, "username"));
		assertEquals("location", col(r, "typeextra"));
		assertEquals("-1.2921", col(r, "lat"));
		// The coordinates of the forwarded location are copied into the new row.
		assertEquals("36.8219", col(r, "lon"));
		r.close();
	}

	@Test
	public void forwardPictureShowsIt() throws Exception {
		File photo = new File(Environment.getExternalStorageDirectory(), "beach.png");
		// A 300 by 200 PNG is written with ImageIO, the desktop imaging API that runs in these JVM
		// tests.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", photo);
		ContentValues in = new ContentValues();
		in.put("username", "chausiku");
		in.put("msg", "*chat_media*");
		in.put("type", "chat");
		in.put("typeextra", "media");
		in.put("mediatype", "png");
		in.put("medialocalurl", Uri.fromFile(photo).toString());
		in.put("direction", "incoming");
		Uri row = app.getContentResolver().insert(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, in);
		Intent extras = new Intent();
		extras.putExtra("actiontype", "forward");
		extras.putExtra("id", row.getLastPathSegment());
		Activity a = open("chat", extras);
		// Picasso hands its result over after a delay
		ImageView shown = ((ImageWindow) a.findViewById(R.id.imagefile1)).getImageView();
		// Waits up to 200 rounds, at least ten seconds, until the view holds a bitmap 300 pixels
		// wide: the picture itself rather than a placeholder.
		for (int n = 0; n < 200 && !(shown.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 300); n++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertEquals(View.VISIBLE, a.findViewById(R.id.imagefile1).getVisibility());
		assertEquals(300, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void cameraGetsAFileAndDocumentIdWithoutColon() throws Exception {
		// A provider under the "media" authority answers the screen's MediaStore calls.
		Robolectric.setupContentProvider(AvatarJobsTest.MediaStoreProvider.class, "media");
		GroupsLibrarian groups = new GroupsLibrarian(app);
		groups.creategroup("Family", "");
		// A group with a member lets the broadcast screen open, since without one it shows the
		// no-groups dialog instead.
		groups.addgroupcontents("Family", "", "baraka");
		for (String type : new String[] { "chat", "broadcast" }) {
			Activity a = open(type, null);

			// most camera apps return no data, only the file they were given
			a.findViewById(R.id.attach).performClick();
			// Two dialogs are expected in turn: the attach list, then a second list whose entry 0
			// starts a camera app with an output file.
			choose(0);
			choose(0);
			Uri photo = shadowOf(a).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// Camera apps often return no data, so the screen must have named the output file up
			// front, inside TanaMe.
			assertEquals(new File(Environment.getExternalStorageDirectory(), "TanaMe"), new File(photo.getPath()).getParentFile());

			// The document id "42" has no colon, and the screen has to handle that case.
			Uri doc = Uri.parse("content://com.android.providers.downloads.documents/document/42");
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
			shadowOf(app.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream(png.toByteArray()));
			a.findViewById(R.id.attach).performClick();
			choose(0);
			// Entry 1 of the second list opens a picker; the document uri is returned as its data.
			choose(1);
			Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
			shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(doc));
			assertEquals(View.VISIBLE, a.findViewById(R.id.imagefile1).getVisibility());
			// A picked picture is expected to be shown and then sent on to a crop activity.
			assertEquals("com.android.camera.action.CROP", shadowOf(a).getNextStartedActivityForResult().intent.getAction());
		}
	}

	@Test
	public void resendOutgoingChat() throws Exception {
		String row = new ChatsLibrarian(app).saveoutgoingchatmessage("baraka", "+254711000002", "Lunch at one?");
		Intent extras = new Intent();
		extras.putExtra("actiontype", "resend");
		extras.putExtra("id", row);
		extras.putExtra("address", "baraka");
		Activity a = open("chat", extras);
		assertEquals("Lunch at one?", ((EditText) a.findViewById(R.id.editText2)).getText().toString());
		ContactsCompletionView to = (ContactsCompletionView) a.findViewById(R.id.MultiAutoCompleteTextView1);
		// Resend fills both the text and the recipient from the stored outgoing row.
		assertEquals("baraka", ((TokenContact) to.getObjects().get(0)).getNumber());
	}

	@Test
	public void broadcastToGroup() throws Exception {
		GroupsLibrarian groups = new GroupsLibrarian(app);
		groups.creategroup("Family", "");
		for (String member : new String[] { "baraka", "chausiku@taname", "0722000003" }) {
			// Three members are added: a username, a chat handle and a local number. The test
			// expects two rows, for "baraka" and "chausiku" (the handle without "@taname"), and
			// two broadcasts.
			groups.addgroupcontents("Family", "", member);
		}
		Activity a = open("broadcast", null);
		// The only group is selected without any input.
		assertEquals("Family", ((Spinner) a.findViewById(R.id.spinner2)).getSelectedItem());
		((EditText) a.findViewById(R.id.editText2)).setText("Dinner at eight");
		send(a);
		Cursor r = rows();
		assertEquals(2, r.getCount());
		r.moveToFirst();
		assertEquals("baraka", col(r, "username"));
		assertEquals("+254711000002", col(r, "phone"));
		r.moveToNext();
		assertEquals("chausiku", col(r, "username"));
		assertEquals("Dinner at eight", col(r, "msg"));
		r.close();
		assertEquals(2, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void broadcastWithoutGroupsShowsDialog() throws Exception {
		Activity a = open("broadcast", null);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// Matching uses contentEquals, so the trailing space is part of the expected dialog text.
		assertNotNull(text(dialog, "You have not yet created any Groups "));
		text(dialog, "Ok").performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void pickChatContact() throws Exception {
		Intent i = new Intent(app, GeneralFragmentActivity.class);
		i.putExtra("type", "fragment");
		i.putExtra("fragtype", "chatcontacts");
		i.putExtra("contactpicker", "true");
		Activity a = Robolectric.buildActivity(GeneralFragmentActivity.class, i).setup().get();
		// One pause lets the contact list fill before item 0 is clicked.
		pause();
		ListView list = (ListView) a.findViewById(R.id.chatcontactslist);
		list.performItemClick(null, 0, 0);
		assertTrue(a.isFinishing());
		assertEquals("baraka", shadowOf(a).getResultIntent().getStringExtra("address"));
		assertEquals("Baraka Otieno", shadowOf(a).getResultIntent().getStringExtra("name"));
	}

	@Test
	public void emptyMessageSavesNothing() throws Exception {
		Activity a = open("chat", null);
		((ContactsCompletionView) a.findViewById(R.id.MultiAutoCompleteTextView1)).append("baraka");
		// With no text, send is expected to close the screen while saving no row and sending no
		// broadcast.
		send(a);
		assertTrue(a.isFinishing());
		Cursor r = rows();
		assertEquals(0, r.getCount());
		r.close();
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	@Test
	public void recipientNotInContactList() throws Exception {
		// This test needs the server, because the recipient is known only there.
		TanaServer.start();
		Store.reset();
		Store.addAccount("amani", "secret1", "amani@example.com", "+254711000001", "Amani Wanjiru", "254");
		Store.addAccount("chausiku", "secret3", "chausiku@example.com", "+254722000003", "Chausiku Mwangi", "254");
		Activity a = open("chat", null);
		((ContactsCompletionView) a.findViewById(R.id.MultiAutoCompleteTextView1)).append("0722 000 003");
		((EditText) a.findViewById(R.id.editText2)).setText("Karibu");
		send(a);
		Cursor r = rows();
		r.moveToFirst();
		// The number typed with spaces is stored in international form, using DefaultCountry, as
		// both username and phone.
		assertEquals("+254722000003", col(r, "username"));
		assertEquals("+254722000003", col(r, "phone"));
		r.close();

		new ChatPostman(app).sendingpendingoutgoingchatmessages();
		// The server resolves the phone number to the account, so the chat is recorded as sent to
		// "chausiku".
		assertEquals("chausiku", Store.chats().get(0).to);
	}

	private Activity open(String type, Intent extras) throws Exception {
		Intent i = new Intent(app, GeneralDialogFragmentActivity.class);
		// Extras are copied first, so the fragtype and type set next take precedence over any
		// extras with the same keys.
		if (extras != null) i.putExtras(extras);
		i.putExtra("fragtype", "chat");
		i.putExtra("type", type);
		Activity a = Robolectric.buildActivity(GeneralDialogFragmentActivity.class, i).setup().get();
		pause();
		return a;
	}

	private void send(Activity a) throws Exception {
		a.findViewById(R.id.button2).performClick();
		// Send may finish the screen later, so this waits up to 100 pause() rounds for
		// isFinishing.
		for (int n = 0; n < 100 && !a.isFinishing(); n++) {
			pause();
		}
	}

	/** Takes an entry of the list in the latest dialog. */
	private static void choose(int which) {
		((ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), x -> x instanceof ListView)).performItemClick(null, which, which);
	}

	private Cursor rows() {
		// Ordering by _id gives rows in insertion order, which broadcastToGroup relies on when it
		// reads members one after another.
		return app.getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, null,
				"direction = ?", new String[] { "outgoing" }, "_id");
	}

	/**
	 * Depth-first search that returns the first match in pre-order, or null when no view matches.
	 */
	private static View find(View v, Predicate<View> p) {
		if (p.test(v)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), p);
			if (found != null) return found;
		}
		return null;
	}

	private static View text(View v, String text) {
		return find(v, x -> x instanceof TextView && text.contentEquals(((TextView) x).getText()));
	}

	private static void pause() throws InterruptedException {
		// The real sleep gives background threads time to progress; idle() then runs whatever they
		// posted to the main looper.
		Thread.sleep(50);
		idle();
	}

	private static void idle() {
		// idle() runs only the tasks due now and does not advance the clock, which is why the
		// picture test uses idleFor instead.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
