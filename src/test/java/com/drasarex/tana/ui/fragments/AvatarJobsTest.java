/*
 * Tests the avatar screen reached from the home menu: choosing a picture from the gallery or the
 * camera, the crop step, the upload to TanaServer, deleting the picture, and leaving the screen
 * while a request is held. MediaStoreProvider, registered under the "media" authority, answers
 * every media query with one JPEG written in setup. The tests answer the screen's
 * activity-for-result requests by hand through ShadowActivity. Store then shows whether the server
 * kept a picture and at what size, and toasts give the outcome the user sees.
 */
package com.drasarex.tana.ui.fragments;

import static com.drasarex.tana.aggregator.PhoneStore.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;

import com.drasarex.tana.aggregator.PhoneStore;
import com.drasarex.tana.ui.GeneralFragmentActivity;
import com.drasarex.tana.ui.TanaHome;
import com.drasarex.tanatrial.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.TanaServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarJobsTest {

	/** Test helper: the phone's media store, which Robolectric does not have; every picture it is asked for is the one at PATH. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static, so the provider instance Robolectric creates sees the path that setup writes
		 * before registering it.
		 */
		static String PATH;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Returns the same single row for every URI, projection and selection it gets.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE });
			c.addRow(new Object[] { PATH, "image/jpeg" });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	private Application app;
	private Activity screen;

	@Before
	public void loggedIn() throws Exception {
		TanaServer.start();
		Store.reset();
		// The signed-in user the avatar requests are made for; the uploads are checked on this
		// account.
		Store.addAccount("alice", "secret", "alice@example.com", "+27825550100", "Alice", "South Africa");
		app = RuntimeEnvironment.getApplication();
		PhoneStore.login().commit();
		File photo = new File(app.getCacheDir(), "IMG_0001.jpg");
		writejpeg(photo, 2000, 1500);
		MediaStoreProvider.PATH = photo.getPath();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	private static void writejpeg(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A blank bitmap of the given size is stored as a quality-90 JPEG.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** The avatar screen from the home menu, once it has its answer from tana_getstatus. */
	private Activity open() throws Exception {
		TanaHome home = Robolectric.buildActivity(TanaHome.class).setup().get();
		shadowOf(home).clickMenuItem(Aggregator.MENU_AVATAR);
		// The screen is built from the intent the menu click queued.
		Activity s = Robolectric.buildActivity(GeneralFragmentActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		waitfor(new Check() {
			public boolean done() {
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		return s;
	}

	interface Check {
		boolean done();
	}

	/** Waits up to 10 s, letting the clock run (Picasso hands its results over after a delay). */
	private static void waitfor(Check check) throws Exception {
		// Up to 200 turns: each sleeps 50 ms and moves the main looper clock 50 ms, 10 s in all.
		for (int i = 0; i < 200 && !check.done(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Taps the picture and takes an entry of the "select avatar" list. */
	private void choose(int which) {
		screen.findViewById(R.id.contact_picture).performClick();
		// The dialog's list is found by type; in these tests position 0 is the camera, 1 the
		// gallery and 2 delete.
		ListView list = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		list.performItemClick(null, which, which);
	}

	/** Answers the crop request as the crop screen does: the cropped picture written to its output. */
	private void crop(ShadowActivity.IntentForResult request) throws Exception {
		// The output location comes from the crop request's EXTRA_OUTPUT extra, and a 1600 by 1600
		// JPEG is written there.
		Uri out = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writejpeg(new File(out.getPath()), 1600, 1600);
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(out));
	}

	private void save() throws Exception {
		screen.findViewById(R.id.ok).performClick();
		waitfor(new Check() {
			public boolean done() {
				// Any toast ends the wait, so a test that saves a second time resets ShadowToast
				// first.
				return ShadowToast.getLatestToast() != null;
			}
		});
	}

	@Test
	public void galleryPictureIsCroppedCompressedUploadedAndShownNextTime() throws Exception {
		screen = open();
		choose(1);
		// Choosing the gallery starts a document picker for a result.
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A7")));
		ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
		// A picked picture is sent on to the crop action before upload.
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		crop(crop);
		save();

		assertEquals("Avatar / Status updated successfully", ShadowToast.getTextOfLatestToast());
		// The account's avatar holds the key under which Store.file keeps the uploaded bytes.
		String kept = Store.account("alice").avatar;
		Bitmap uploaded = BitmapFactory.decodeByteArray(Store.file(kept), 0, Store.file(kept).length);
		// The 1600-wide crop is stored 1280 wide.
		assertEquals(1280, uploaded.getWidth());

		// the next visit shows it, from the address tana_getstatus gives
		screen = open();
		final ImageView picture = (ImageView) screen.findViewById(R.id.contact_picture);
		waitfor(new Check() {
			public boolean done() {
				return ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 1280;
			}
		});
		assertEquals(1280, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void cameraPictureUploadedWhenCropIsLeftAndDeleteClearsTheServerPicture() throws Exception {
		screen = open();
		choose(0);
		ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// This URI falls under the "media" authority, so MediaStoreProvider serves it as the JPEG
		// at PATH.
		Uri shot = Uri.parse("content://media/external/images/media/8");
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(shot));
		ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
		// The crop request carries the camera's URI as its data.
		assertEquals(shot, crop.intent.getData());
		// the user backs out of the crop screen: the photo itself is uploaded
		shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
		save();
		assertNotNull(Store.account("alice").avatar);

		// Entry 2 of the list deletes the picture, with no picker or crop step.
		choose(2);
		waitfor(new Check() {
			public boolean done() {
				return "Avatar / Status deleted successfully".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals("Avatar / Status deleted successfully", ShadowToast.getTextOfLatestToast());
		assertNull(Store.account("alice").avatar);
	}

	@Test
	public void cameraThumbnailAndDownloadsDocumentAreUploaded() throws Exception {
		screen = open();
		choose(0);
		ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		// The camera answers with only a thumbnail bitmap in the "data" extra, with no URI.
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
		ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
		save();
		assertEquals("Avatar / Status updated successfully", ShadowToast.getTextOfLatestToast());
		assertNotNull(Store.account("alice").avatar);

		// a document id without a colon
		choose(1);
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		// A downloads document whose id, 12, has no colon still goes on to the crop request.
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.providers.downloads.documents/document/12")));
		crop(shadowOf(screen).getNextStartedActivityForResult());
		// Cleared so save waits for the new toast, not the one from the first upload.
		ShadowToast.reset();
		save();
		assertEquals("Avatar / Status updated successfully", ShadowToast.getTextOfLatestToast());
	}

	/** The user leaves the screen while the server holds the request; the answer comes after. */
	private static void leave(ActivityController<GeneralFragmentActivity> c) {
		// Waits for the server thread to block on the held Store monitor, then takes the screen
		// through pause, stop and destroy.
		PhoneStore.waitFor(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "TanaServer".equals(t.getName()) && t.getState() == Thread.State.BLOCKED));
		c.pause().stop().destroy();
	}

	@Test
	public void leavingBeforeTheAnswerCrashesNothingAndEndsTheSenderThread() throws Exception {
		// a kept picture, so that the status answer has one to load
		Store.account("alice").avatar = "kept";
		TanaHome home = Robolectric.buildActivity(TanaHome.class).setup().get();
		shadowOf(home).clickMenuItem(Aggregator.MENU_AVATAR);
		Intent avatar = shadowOf(home).getNextStartedActivity();
		ActivityController<GeneralFragmentActivity> c;
		// The sender thread is read from the fragment's private field, so its end can be checked
		// after the screen is gone.
		Field sender = myavatar_fragment.class.getDeclaredField("mBackgroundChatSender");
		sender.setAccessible(true);
		Thread thread;
		// Holding the Store monitor while the screen is built keeps its status request unanswered
		// until after leave.
		synchronized (Store.class) {
			c = Robolectric.buildActivity(GeneralFragmentActivity.class, avatar).setup();
			thread = (Thread) sender.get(c.get().getFragmentManager().findFragmentById(R.id.content));
			leave(c);
		}
		// Once the monitor is released, the late status answer must still close the progress
		// dialog.
		PhoneStore.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		thread.join(5000);
		// The sender thread must have ended within 5 s of the screen being destroyed.
		assertFalse(thread.isAlive());

		// the upload
		c = Robolectric.buildActivity(GeneralFragmentActivity.class, avatar).setup();
		screen = c.get();
		PhoneStore.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		choose(1);
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A7")));
		crop(shadowOf(screen).getNextStartedActivityForResult());
		// The upload request is held the same way, and the screen is destroyed before it is
		// answered.
		synchronized (Store.class) {
			screen.findViewById(R.id.ok).performClick();
			leave(c);
		}
		// The success toast still appears after the screen is gone.
		PhoneStore.waitFor(() -> "Avatar / Status updated successfully".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void uploadThatFailsSaysSo() throws Exception {
		screen = open();
		choose(1);
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A7")));
		crop(shadowOf(screen).getNextStartedActivityForResult());
		// With the server stopped the upload fails; it is restarted in finally so the server is
		// running again even if save throws.
		TanaServer.stop();
		try {
			save();
		} finally {
			TanaServer.start();
		}
		assertEquals("Unable to update Avatar / Status. Check your data connection", ShadowToast.getTextOfLatestToast());
		// No picture is kept for the account after a failed upload.
		assertNull(Store.account("alice").avatar);
	}
}
