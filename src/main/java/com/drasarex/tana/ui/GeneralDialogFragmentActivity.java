/*
 * Shows a single compose fragment picked from two string extras, and keeps a second thread with
 * its own message loop alive for the activity's lifetime. onCreate starts that thread and spins
 * until its handler exists, and only then adds a fragment. The "fragtype" extra picks a family
 * (money, chat, sms or aggregatorgroup) and "type" picks the fragment within it. onDestroy quits
 * the thread's looper, which ends the thread.
 */
package com.drasarex.tana.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.drasarex.messenger.ui.broadcastchatcompose_fragment;
import com.drasarex.messenger.ui.chatcompose_fragment;
import com.drasarex.tana.ui.fragments.aggregatorgroup_addcontentfragment;
import com.drasarex.tana.ui.fragments.aggregatorgroup_removecontentfragment;
import com.drasarex.tana.ui.fragments.aggregatorgroup_viewcontentfragment;
import com.drasarex.tanamoney.Tanamoney_atmfragment;
import com.drasarex.tanamoney.Tanamoney_bankfragment;
import com.drasarex.tanamoney.Tanamoney_deliveryfragment;
import com.drasarex.tanamoney.Tanamoney_mobilefragment;
import com.drasarex.tanamoney.Tanamoney_otheruserfragment;
import com.drasarex.tanamoney.Tanamoney_quickatmfragment;
import com.drasarex.tanamoney.Tanamoney_quickbankfragment;
import com.drasarex.tanamoney.Tanamoney_quickdeliveryfragment;
import com.drasarex.tanamoney.Tanamoney_quickmobilefragment;
import com.drasarex.tanamoney.Tanamoney_quickotheruserfragment;
import com.drasarex.tanatrial.R;
import com.nortavik.Nortavik_freefragment;
import com.nortavik.Nortavik_groupfragment;
import com.nortavik.Nortavik_invitefragment;
import com.nortavik.Nortavik_localcarrierfragment;
import com.nortavik.Nortavik_premiumfragment;

/**
 * Hosts one compose fragment in R.id.content, chosen by the "fragtype" and "type" extras, and
 * starts a background looper thread for chat sending, quit when the activity is destroyed.
 */
public class GeneralDialogFragmentActivity extends Activity {

	/**
	 * Created in onCreate on the UI thread, so anything posted to it runs on the main looper. The
	 * background thread keeps a separate handler of the same name.
	 */
	public Handler mChatSenderHandler;
	/**
	 * Kept so that onDestroy can reach the thread's handler and quit its looper.
	 */
	public BackgroundChatSender mBackgroundChatSender;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialogfragmentactivity_layout);

		mChatSenderHandler = new Handler();
		mBackgroundChatSender = new BackgroundChatSender();
		// The thread's handler is only assigned once run() has called Looper.prepare(); wait for
		// it, since the fragments post to it while they are being built.
		mBackgroundChatSender.start();
		// Spins on the volatile field instead of joining, because the thread does not end until
		// its looper is quit. yield() lets the new thread run while the UI thread waits.
		while (mBackgroundChatSender.mChatSenderHandler == null) {
			Thread.yield();
		}

		FragmentManager fm = getFragmentManager();
		// When the activity is recreated, the framework restores the earlier fragment into
		// R.id.content. This check stops add() from stacking a second fragment on top of it.
		if (fm.findFragmentById(R.id.content) == null) {
			// With no extras, nothing is added and the container stays empty.
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				
				String smstype = extras.getString("type");
				String fragtype = extras.getString("fragtype");
				
				// Matching ignores case, so "Money" and "MONEY" take the same branch. A fragtype
				// or type that matches no branch leaves R.id.content empty. Example: fragtype
				// "money" with type "quickatm" skips the plain "atm" test and reaches the quickatm
				// branch, which adds Tanamoney_quickatmfragment.
				if (fragtype.equalsIgnoreCase("money")==true) {
					if (smstype.equalsIgnoreCase("otheruser")==true) {
						Tanamoney_otheruserfragment tana2tana = new Tanamoney_otheruserfragment();
						// Each branch adds a new fragment with no arguments set and commits
						// straight away.
						fm.beginTransaction().add(R.id.content,tana2tana).commit();
					}
					else if (smstype.equalsIgnoreCase("bank")==true) {
						Tanamoney_bankfragment bank = new Tanamoney_bankfragment();
						fm.beginTransaction().add(R.id.content,bank).commit();
					}
					else if (smstype.equalsIgnoreCase("mobile")==true) {
						Tanamoney_mobilefragment mobile = new Tanamoney_mobilefragment();
						fm.beginTransaction().add(R.id.content,mobile).commit();
					}
					else if (smstype.equalsIgnoreCase("delivery")==true) {
						Tanamoney_deliveryfragment delivery = new Tanamoney_deliveryfragment();
						fm.beginTransaction().add(R.id.content,delivery).commit();
					}
					else if (smstype.equalsIgnoreCase("atm")==true) {
						Tanamoney_atmfragment atm = new Tanamoney_atmfragment();
						fm.beginTransaction().add(R.id.content,atm).commit();
					}
					else if (smstype.equalsIgnoreCase("quickdelivery")==true) {
						Tanamoney_quickdeliveryfragment delivery = new Tanamoney_quickdeliveryfragment();
						fm.beginTransaction().add(R.id.content,delivery).commit();
					}
					else if (smstype.equalsIgnoreCase("quickatm")==true) {
						Tanamoney_quickatmfragment atm = new Tanamoney_quickatmfragment();
						fm.beginTransaction().add(R.id.content,atm).commit();
					}
					else if (smstype.equalsIgnoreCase("quickbank")==true) {
						Tanamoney_quickbankfragment bank = new Tanamoney_quickbankfragment();
						fm.beginTransaction().add(R.id.content,bank).commit();
					}
					else if (smstype.equalsIgnoreCase("quickotheruser")==true) {
						Tanamoney_quickotheruserfragment tana2tana = new Tanamoney_quickotheruserfragment();
						fm.beginTransaction().add(R.id.content,tana2tana).commit();
				    	}
					else if (smstype.equalsIgnoreCase("quickmobile")==true) {
						Tanamoney_quickmobilefragment mobile = new Tanamoney_quickmobilefragment();
						fm.beginTransaction().add(R.id.content,mobile).commit();
				    }
				}
				else if (fragtype.equalsIgnoreCase("chat")==true) {
					if (smstype.equalsIgnoreCase("chat")==true) {
						chatcompose_fragment mobile = new chatcompose_fragment();
						fm.beginTransaction().add(R.id.content,mobile).commit();
					}
					else if (smstype.equalsIgnoreCase("broadcast")==true) {
						broadcastchatcompose_fragment broadcast = new broadcastchatcompose_fragment();
						fm.beginTransaction().add(R.id.content,broadcast).commit();
					}
				}
				else if (fragtype.equalsIgnoreCase("sms")==true) {
					// The type "account" maps to Nortavik_premiumfragment.
					if (smstype.equalsIgnoreCase("account")==true) {
						Nortavik_premiumfragment premiumsms = new Nortavik_premiumfragment();
						fm.beginTransaction().add(R.id.content,premiumsms).commit();
					}
					else if (smstype.equalsIgnoreCase("free")==true) {
						Nortavik_freefragment freesms = new Nortavik_freefragment();
						fm.beginTransaction().add(R.id.content,freesms).commit();
					}
					else if (smstype.equalsIgnoreCase("group")==true) {
						Nortavik_groupfragment groupsms = new Nortavik_groupfragment();
						fm.beginTransaction().add(R.id.content,groupsms).commit();
					}
					else if (smstype.equalsIgnoreCase("local")==true) {
						Nortavik_localcarrierfragment localcarriersms = new Nortavik_localcarrierfragment();
						fm.beginTransaction().add(R.id.content,localcarriersms).commit();
					}
					else if (smstype.equalsIgnoreCase("invite")==true) {
						Nortavik_invitefragment invitesms = new Nortavik_invitefragment();
						fm.beginTransaction().add(R.id.content,invitesms).commit();
				    }
				}
				else if (fragtype.equalsIgnoreCase("aggregatorgroup")==true) {
					if (smstype.equalsIgnoreCase("add")==true) {
						aggregatorgroup_addcontentfragment updategroupcontent = new aggregatorgroup_addcontentfragment();
						fm.beginTransaction().add(R.id.content,updategroupcontent).commit();
					}
					else if (smstype.equalsIgnoreCase("remove")==true) {
						aggregatorgroup_removecontentfragment updategroupcontent = new aggregatorgroup_removecontentfragment();
						fm.beginTransaction().add(R.id.content,updategroupcontent).commit();
					}
					else if (smstype.equalsIgnoreCase("view")==true) {
						aggregatorgroup_viewcontentfragment updategroupcontent = new aggregatorgroup_viewcontentfragment();
						fm.beginTransaction().add(R.id.content,updategroupcontent).commit();
				    }
				}
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// quit() makes Looper.loop() in run() return so the thread ends. Messages still queued on
		// that handler are dropped.
		mBackgroundChatSender.mChatSenderHandler.getLooper().quit();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only stores the new intent for later getIntent() calls. The fragment chosen in onCreate
		// stays, because that dispatch does not run again.
		setIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity on the key press itself. The event is still passed to super,
		// and super's result is returned.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * A non-static inner thread, so it holds a reference to the enclosing activity. It exists to
	 * own a Looper and a Handler bound to that Looper.
	 */
	public class BackgroundChatSender extends Thread {
		/**
		 * Volatile so that the write made in run() becomes visible to the UI thread spinning in
		 * onCreate. It stays null until Looper.prepare() has run.
		 */
		public volatile Handler mChatSenderHandler;

    	@Override
    	public void run() {
        	// prepare() must come first, because a Handler created on a thread with no Looper
        	// throws. It also lets this handler bind to this thread's looper.
        	Looper.prepare();
        	mChatSenderHandler = new Handler();
        	// loop() blocks until the looper is quit, which onDestroy does.
        	Looper.loop();
    	}
	}
}
