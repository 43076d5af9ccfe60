/*
 * Exercises Alice's own profile screen and her photo and profile-voice screens, with Alice logged
 * in to IM against a local server; Bob is registered to check the read-only view of another user's
 * items. setUp resets singletons, starts the server, registers both users over HTTP, builds a
 * plain host activity and logs Alice in to IM through it. tearDown releases the SDK and then stops
 * the server. Tests act through view clicks and dialogs, then check the screen together with the
 * server's files or a fresh HTTP login, to see what was actually saved.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.more;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport;
import com.sytanor.zeroyeareducation.rainbowchat.IMClientManager;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.ChatJobsTest;
import com.sytanor.zeroyeareducation.rainbowchat.logic.profile.photo.PhotosViewActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.profile.voice.PVoiceViewActivity;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;

import net.openmob.mobileimsdk.android.ClientCoreSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import localserver.LocalServer;

import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.clickDialogButton;
import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.login;
import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.register;
import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alice's own profile screen, her photos and profile voices, on the local server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
	private LocalServer server;
	private String alice, bob;
	/**
	 * A plain host activity used for strings, its cache directory and the IM login, not the screen
	 * under test.
	 */
	private Activity activity;
	/**
	 * The manager returned by the IM login, used to read Alice's local user info.
	 */
	private IMClientManager im;

	@Before
	public void setUp() throws Exception {
		ChatTestSupport.resetSingletons();
		server = ChatTestSupport.startServer();
		alice = register("alice@example.com", "secret1", "alice");
		bob = register("bob@example.com", "secret1", "bob");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		im = ChatTestSupport.logInToIM(activity, alice, "secret1");
	}

	@After
	public void tearDown() {
		ClientCoreSDK.getInstance().release();
		server.stop();
	}

	private static EditText edit(Dialog d, int id) {
		return (EditText) d.findViewById(id);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void theProfileShowsTheServersCountsAndEachDialogSavesItsValueAWhatsUpTheFirstTimeToo() throws Exception {
		// One photo file is written into Alice's photo folder before the screen opens, so the
		// count it loads from the server is 1.
		java.nio.file.Files.write(new File(server.store.dir("photo", alice), "p1.jpg").toPath(), new byte[]{1});
		UserActivity me = Robolectric.buildActivity(UserActivity.class).setup().get();
		waitFor(() -> "1".equals(text(me, R.id.user_info_photos_count)), 5000);
		// Alice has no voices, so the voices count view is hidden.
		assertEquals(View.GONE, me.findViewById(R.id.user_info_voices_count).getVisibility());
		// whatsUp starts null, so saving it below covers the first-time path.
		assertNull(im.getLocalUserInfo().getWhatsUp());

		me.findViewById(R.id.user_info_nick_nameBtn).performClick();
		edit(ShadowDialog.getLatestDialog(), R.id.user_info_update_user_nicknameView).setText("alicia");
		clickDialogButton(activity.getString(R.string.general_save));
		waitFor(() -> "alicia".equals(text(me, R.id.user_info_name_text)), 5000);

		me.findViewById(R.id.user_info_what_s_up_btn).performClick();
		edit(ShadowDialog.getLatestDialog(), R.id.user_info_update_whatsupView).setText("learning maths");
		clickDialogButton(activity.getString(R.string.general_save));
		waitFor(() -> "learning maths".equals(text(me, R.id.user_info_update_whatsup_text)), 5000);

		me.findViewById(R.id.user_info_other_captionBtn).performClick();
		edit(ShadowDialog.getLatestDialog(), R.id.user_info_update_othercaptionView).setText("year 7");
		clickDialogButton(activity.getString(R.string.general_save));
		waitFor(() -> "year 7".equals(text(me, R.id.user_info_update_othercaption_text)), 5000);

		// A fresh login returns the stored profile, which shows that the server kept each value
		// under nickname, whatsUp and userDesc.
		com.google.gson.JsonObject stored = login("alice@example.com", "secret1");
		assertEquals("alicia", stored.get("nickname").getAsString());
		assertEquals("learning maths", stored.get("whatsUp").getAsString());
		assertEquals("year 7", stored.get("userDesc").getAsString());
	}

	@Test
	public void thePasswordDialogStaysOpenOnBadInputRefusesAWrongOldOneAndTheNewOneLogsIn() throws Exception {
		UserActivity me = Robolectric.buildActivity(UserActivity.class).setup().get();
		me.findViewById(R.id.user_info_update_psw_btn).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		EditText old = edit(d, R.id.user_info_update_user_psw_old_psw), psw = edit(d, R.id.user_info_update_user_psw_new_psw), again = edit(d, R.id.user_info_update_user_psw_repeat_new_psw);
		// Saving an empty form keeps the dialog open and puts the old-password error on its field.
		clickDialogButton(activity.getString(R.string.general_save));
		assertTrue(d.isShowing());
		assertEquals(activity.getString(R.string.user_info_update_user_psw_invalid_hint1), String.valueOf(old.getError()));
		old.setText("secret1");
		psw.setText("abc");
		again.setText("abd");
		// Equality is checked before length: "abc" against "abd" flags the repeat field, and the
		// matching "abc" then fails the length check on the new-password field.
		clickDialogButton(activity.getString(R.string.general_save));
		assertTrue(d.isShowing());
		assertEquals(activity.getString(R.string.user_info_update_user_psw_new_psw_not_equal), String.valueOf(again.getError()));
		again.setText("abc");
		clickDialogButton(activity.getString(R.string.general_save));
		assertTrue(d.isShowing());
		assertEquals(activity.getString(R.string.user_info_update_user_psw_length), String.valueOf(psw.getError()));

		// A form that passes every local check closes the dialog; the server's refusal of the
		// wrong old password arrives later as a toast.
		old.setText("wrong1");
		psw.setText("newsecret");
		again.setText("newsecret");
		clickDialogButton(activity.getString(R.string.general_save));
		assertFalse(d.isShowing());
		waitFor(() -> activity.getString(R.string.user_info_update_user_psw_old_psw_false).equals(ShadowToast.getTextOfLatestToast()), 5000);

		me.findViewById(R.id.user_info_update_psw_btn).performClick();
		d = ShadowDialog.getLatestDialog();
		edit(d, R.id.user_info_update_user_psw_old_psw).setText("secret1");
		edit(d, R.id.user_info_update_user_psw_new_psw).setText("newsecret");
		edit(d, R.id.user_info_update_user_psw_repeat_new_psw).setText("newsecret");
		clickDialogButton(activity.getString(R.string.general_save));
		waitFor(() -> activity.getString(R.string.user_info_update_success).equals(ShadowToast.getTextOfLatestToast()), 5000);
		// After the change, login with the old password returns null, and the new one returns
		// Alice's uid.
		assertNull(login("alice@example.com", "secret1"));
		assertEquals(alice, login("alice@example.com", "newsecret").get("user_uid").getAsString());
	}

	@Test
	public void aNewAvatarFromTheAlbumIsUploadedAndTheServerHandsItOut() throws Exception {
		UserActivity me = Robolectric.buildActivity(UserActivity.class).setup().get();
		// The picked image: a 300x200 JPEG written to the cache directory.
		File picked = new File(activity.getCacheDir(), "face.jpg");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(picked)) {
			android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		me.findViewById(R.id.main_more_settings_avatarView).performClick();
		// Clicking the avatar starts, for a result, a large view of Alice's current avatar
		// download URL.
		Intent large = shadowOf(me).getNextStartedActivityForResult().intent;
		assertEquals(com.sytanor.zeroyeareducation.rainbowchat.logic.more.avatar.AvatarHelper.getUserAvatarDownloadURL(activity, alice), large.getStringExtra("imageDataSrc"));
		// Delivers the album result directly with the chooser's request code and the file URI; the
		// upload then runs asynchronously.
		me.onActivityResult(com.sytanor.zeroyeareducation.rainbowchat.logic.more.avatar.ProfileAvatarChangeWrapper.REQUEST_CODE_CHOOSE, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
		waitFor(() -> activity.getString(R.string.user_info_update_success).equals(ShadowToast.getTextOfLatestToast()), 5000);
		// The server saves the avatar as the uid plus ".jpg" in its avatar folder, and login then
		// reports a non-null avatar file name.
		assertTrue(new File(server.store.dir("avatar"), alice + ".jpg").length() > 0);
		assertFalse(login("alice@example.com", "secret1").get("userAvatarFileName").isJsonNull());
	}

	@Test
	public void ownPhotosUploadAndDeleteAndTheCountGoesBackAFriendsAreReadOnly() throws Exception {
		UserActivity me = Robolectric.buildActivity(UserActivity.class).setup().get();
		me.findViewById(R.id.user_info_photosBtn).performClick();
		// The photos screen is started for a result, so that its photo count can be reported back
		// to the profile.
		Intent photosIntent = shadowOf(me).getNextStartedActivityForResult().intent;
		PhotosViewActivity photos = Robolectric.buildActivity(PhotosViewActivity.class, photosIntent).setup().get();
		File picked = new File(activity.getCacheDir(), "picked.jpg");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(picked)) {
			android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The title bar's right button opens an ACTION_PICK request; receiveResult answers it with
		// the picked file.
		photos.getCustomeTitleBar().getRightGeneralButton().performClick();
		Intent pick = shadowOf(photos).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(photos).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
		GridView grid = (GridView) photos.findViewById(R.id.photos_view_gridView);
		waitFor(() -> grid.getAdapter().getCount() == 1, 5000);
		// One uploaded photo leaves two files in Alice's photo folder, and deleting that photo
		// empties the folder.
		assertEquals(2, server.store.dir("photo", alice).list().length);

		// A long press on item 0 asks for confirmation; OK deletes the photo on the server.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		clickDialogButton(activity.getString(R.string.general_ok));
		waitFor(() -> grid.getAdapter().getCount() == 0, 5000);
		assertEquals(0, server.store.dir("photo", alice).list().length);
		photos.finish();
		// Finishing sets a result whose "__current_count_" extra holds the remaining count, 0
		// here; the -1 default would show the extra missing.
		assertEquals(0, shadowOf(photos).getResultIntent().getIntExtra("__current_count_", -1));

		java.nio.file.Files.write(new File(server.store.dir("photo", bob), "b1.jpg").toPath(), new byte[]{1});
		// Opened for Bob with the owner flag false: the grid lists his one photo, the add button
		// is hidden and a long press shows no new dialog.
		PhotosViewActivity bobs = Robolectric.buildActivity(PhotosViewActivity.class, IntentFactory.createPhotosViewActivityIntent(activity, bob, false)).setup().get();
		GridView bobsGrid = (GridView) bobs.findViewById(R.id.photos_view_gridView);
		waitFor(() -> bobsGrid.getAdapter().getCount() == 1, 5000);
		assertEquals(View.GONE, bobs.getCustomeTitleBar().getRightGeneralButton().getVisibility());
		Dialog before = ShadowDialog.getLatestDialog();
		bobsGrid.getOnItemLongClickListener().onItemLongClick(bobsGrid, null, 0, 0);
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	@Test
	@Config(shadows = ChatJobsTest.Microphone.class)
	public void aProfileVoiceUnderASecondIsRefusedALongerOneIsUploadedListedAndPlays() throws Exception {
		// Every media source reports 60000 ms, so playing a listed voice has a length.
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
		PVoiceViewActivity voices = Robolectric.buildActivity(PVoiceViewActivity.class, IntentFactory.createPVoiceViewActivityIntent(activity, alice, true)).setup().get();
		View record = voices.getCustomeTitleBar().getRightGeneralButton();
		View send = voices.findViewById(R.id.main_more_profile_pvoice_recording_popup_llSend);
		ChatJobsTest.Microphone.recording = null;
		record.performClick();
		waitFor(() -> ChatJobsTest.Microphone.recording != null, 5000);
		// About 100 ms of recording is under one second, so send refuses it with the too-short
		// toast.
		Thread.sleep(100);
		send.performClick();
		assertEquals(activity.getString(R.string.chat_sendvoice_voice_is_small), ShadowToast.getTextOfLatestToast());

		ChatJobsTest.Microphone.recording = null;
		record.performClick();
		waitFor(() -> ChatJobsTest.Microphone.recording != null, 5000);
		// About 1200 ms passes the one-second minimum, so this take is uploaded and listed.
		Thread.sleep(1200);
		send.performClick();
		ListView list = (ListView) voices.findViewById(R.id.pvoice_view_listView);
		waitFor(() -> list.getAdapter().getCount() == 1, 5000);
		assertEquals(1, server.store.dir("pvoice", alice).list().length);
		shadowOf(list).performItemClick(0);
		voices.finish();
		// The result extra reports one voice back to the profile.
		assertEquals(1, shadowOf(voices).getResultIntent().getIntExtra("__current_count_", -1));

		// A take left running: advancing the main looper 61 seconds passes the limit and shows the
		// too-long dialog, which is cancelled.
		record.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
		assertTrue(ChatTestSupport.dialogTexts().contains(activity.getString(R.string.main_more_profile_pvoice_upload_timesolong_hint)));
		ChatTestSupport.clickDialogButton(activity.getString(R.string.general_cancel));

		PVoiceViewActivity bobs = Robolectric.buildActivity(PVoiceViewActivity.class, IntentFactory.createPVoiceViewActivityIntent(activity, bob, false)).setup().get();
		// Bob's voices opened with the owner flag false hide the record button.
		assertEquals(View.GONE, bobs.getCustomeTitleBar().getRightGeneralButton().getVisibility());
	}
}
