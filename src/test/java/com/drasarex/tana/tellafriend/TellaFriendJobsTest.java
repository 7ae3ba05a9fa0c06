/*
 * Drives the tell-a-friend SMS and email screens of GeneralFragmentActivity against the stub
 * server (TanaServer, Store) and the in-memory phonebook from PhoneStore. setUp gives the stub an
 * account for amina and adds four contacts. Which of them have numbers or e-mail addresses decides
 * who appears on each screen. Each test opens a screen, ticks rows and presses the invite buttons,
 * then waits for the toast text and checks the stub's outbox or mails. leavingWhileInviting
 * replaces the fragment's result lists with Held lists, so the invite work blocks until the
 * activity has been destroyed.
 */
package com.drasarex.tana.tellafriend;

import static com.drasarex.tana.aggregator.PhoneStore.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drasarex.tana.aggregator.PhoneStore;
import com.drasarex.tana.ui.GeneralFragmentActivity;
import com.drasarex.tanatrial.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.TanaServer;

@RunWith(RobolectricTestRunner.class)
public class TellaFriendJobsTest {

	Application app;
	ActivityController<GeneralFragmentActivity> controller;

	@Before
	public void setUp() {
		TanaServer.start();
		Store.reset();
		Store.addAccount("amina", "secret", "amina@example.com", "+254711000111", "Amina", "254");
		app = RuntimeEnvironment.getApplication();
		PhoneStore contacts = PhoneStore.contacts();
		// Baraka and Eshe have only numbers, Dede has only an address and Chausiku has both. The
		// SMS list therefore shows Baraka, Chausiku and Eshe, and the e-mail list shows Chausiku
		// and Dede.
		contacts.addContact("Baraka Otieno", "0722 000 222");
		contacts.addContact("Chausiku Njeri", "0733 000 333", "chausiku@example.com");
		contacts.addContact("Dede Mwangi", "dede@example.com");
		contacts.addContact("Eshe Wanjiru", "(722) 000-444");
		// The expected outbox numbers carry the 254 prefix, as 0733 000 333 becomes +254733000333.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "amina")
				.putString("password", "secret").putString("DefaultCountry", "254").commit();
	}

	/** The tell-a-friend screen as the home screen's menu opens it, once its advert has come. */
	View open(String fragtype) {
		Intent i = new Intent(app, GeneralFragmentActivity.class);
		i.putExtra("fragtype", fragtype);
		controller = Robolectric.buildActivity(GeneralFragmentActivity.class, i).setup();
		View screen = controller.get().findViewById(R.id.content);
		TextView ad = (TextView) screen.findViewById(R.id.InviteAd);
		// The advert comes from the server, so the screen is returned only once InviteAd has text.
		// Otherwise waitFor throws after 10 s.
		waitFor(() -> ad.getText().length() > 0);
		return screen;
	}

	/** Ticks the contact shown in the list under the given name. */
	static void tick(View screen, String name) {
		ListView list = (ListView) screen.findViewById(R.id.ContactListView);
		// Only the rows the ListView has laid out as children are searched. Every row with a
		// matching name is clicked.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.contentEquals(((TextView) row.findViewById(R.id.ContactName)).getText())) row.findViewById(R.id.ContactSelected).performClick();
		}
	}

	static String names(View screen) {
		ListView list = (ListView) screen.findViewById(R.id.ContactListView);
		String s = "";
		// Names in list order, each followed by ';'.
		for (int i = 0; i < list.getChildCount(); i++) s += ((TextView) list.getChildAt(i).findViewById(R.id.ContactName)).getText() + ";";
		return s;
	}

	@Test
	public void tellAFriendBySms() {
		View screen = open("tellafriendsms");
		String ad = ((TextView) screen.findViewById(R.id.InviteAd)).getText().toString();
		assertEquals("Join me on Tana: free chats, cheap SMS and money transfer. Get it on Google Play.", ad);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.InviteAd).getVisibility());
		assertEquals("Baraka Otieno;Chausiku Njeri;Eshe Wanjiru;", names(screen));

		tick(screen, "Chausiku Njeri");
		screen.findViewById(R.id.InviteSelected).performClick();
		waitFor(() -> "Invitation sent to 1 friend(s)".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[TANA -> +254733000333: " + ad + "]", Store.outbox().toString());

		// Invite-all sends to all three listed numbers, Chausiku again among them, for 4 outbox
		// entries. Entry 1 is Baraka, and entry 3 is Eshe, whose (722) 000-444 became
		// +254722000444.
		screen.findViewById(R.id.InviteAll).performClick();
		waitFor(() -> "Invitation sent to 3 friend(s)".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(4, Store.outbox().size());
		assertEquals("TANA -> +254722000222: " + ad, Store.outbox().get(1).toString());
		assertEquals("TANA -> +254722000444: " + ad, Store.outbox().get(3).toString());
	}

	@Test
	public void tellAFriendByEmail() {
		View screen = open("tellafriendemail");
		String ad = ((TextView) screen.findViewById(R.id.InviteAd)).getText().toString();
		assertEquals("I use Tana for chats, SMS and money transfer. Join me: search Tana on Google Play.", ad);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.InviteAd).getVisibility());
		assertEquals("Chausiku Njeri;Dede Mwangi;", names(screen));

		tick(screen, "Dede Mwangi");
		screen.findViewById(R.id.InviteSelected).performClick();
		waitFor(() -> "Invitation sent to 1 friend(s)".equals(ShadowToast.getTextOfLatestToast()));
		screen.findViewById(R.id.InviteAll).performClick();
		waitFor(() -> "Invitation sent to 2 friend(s)".equals(ShadowToast.getTextOfLatestToast()));
		// Dede is expected twice: once as the ticked contact and once from invite-all.
		String sent = "";
		for (Store.Mail m : Store.mails()) sent += m.to + " " + m.subject + ": " + m.text + "\n";
		assertEquals("dede@example.com Amina invites you to Tana: " + ad + "\n"
				+ "chausiku@example.com Amina invites you to Tana: " + ad + "\n"
				+ "dede@example.com Amina invites you to Tana: " + ad + "\n", sent);
	}

	/** A result list whose clearing, each worker's first step, waits until the screen is gone. */
	static class Held extends ArrayList<HashMap<String, String>> {
		/**
		 * leave counts this latch down only after the activity is destroyed.
		 */
		final CountDownLatch gone;

		Held(CountDownLatch gone) {
			this.gone = gone;
		}

		@Override
		public void clear() {
			try {
				// Blocks whichever worker thread calls clear until the latch opens.
				gone.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			super.clear();
		}
	}

	/** Invites the named contact and comes back to the screen (a new advert), then leaves it before either worker goes on. */
	void leave(View screen, String name, CountDownLatch gone) {
		tick(screen, name);
		screen.findViewById(R.id.InviteSelected).performClick();
		// Keeps the progress dialog the invite click showed, so the wait can see it close.
		Dialog progress = ShadowDialog.getLatestDialog();
		View ad = screen.findViewById(R.id.InviteAd);
		// pause and resume bring the screen back, which loads a new advert. pause, stop and
		// destroy then tear it down while the workers are held at clear.
		controller.pause().resume().pause().stop().destroy();
		gone.countDown();
		waitFor(() -> !progress.isShowing() && ad.getVisibility() == View.VISIBLE);
	}

	@Test
	public void leavingWhileInviting() {
		CountDownLatch gone = new CountDownLatch(1);
		View screen = open("tellafriendsms");
		tellafriendsms_fragment sms = (tellafriendsms_fragment) controller.get().getFragmentManager().findFragmentById(R.id.content);
		// Both lists share the latch, so each worker waits at its first clear.
		sms.msglist = new Held(gone);
		sms.adslist = new Held(gone);
		leave(screen, "Chausiku Njeri", gone);
		// The one ticked invitation still reaches the outbox after the screen is gone.
		assertEquals(1, Store.outbox().size());

		// A new latch is needed because the first one is already at zero.
		gone = new CountDownLatch(1);
		screen = open("tellafriendemail");
		tellafriendemail_fragment mail = (tellafriendemail_fragment) controller.get().getFragmentManager().findFragmentById(R.id.content);
		mail.msglist = new Held(gone);
		mail.adslist = new Held(gone);
		leave(screen, "Dede Mwangi", gone);
		assertEquals(1, Store.mails().size());
	}
}
