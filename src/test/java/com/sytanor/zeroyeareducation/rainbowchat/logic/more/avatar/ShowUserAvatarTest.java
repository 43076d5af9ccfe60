/*
 * Uploads an avatar for Bob over HTTP, then shows it twice with ShowUserAvatar. The first call
 * downloads the file into the avatar folder and sets the image; the second shows it from that file
 * without rewriting it, which the test checks through a last-modified time that stays at a set
 * value. Carol has no avatar, so no file appears for her and her view keeps the placeholder it
 * already had.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.more.avatar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpFileUploadHelper;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ServerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import localserver.LocalServer;

import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.register;
import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A user's avatar is fetched from the server once and then shown from the avatar folder; none shows the placeholder. */
@RunWith(RobolectricTestRunner.class)
public class ShowUserAvatarTest {
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		ChatTestSupport.resetSingletons();
		server = ChatTestSupport.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void anAvatarIsDownloadedOnceAndAUserWithoutOneKeepsThePlaceholder() throws Exception {
		String bob = register("bob@example.com", "secret1", "bob");
		String carol = register("carol@example.com", "secret1", "carol");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File picked = new File(activity.getCacheDir(), "picked.jpg");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("user_uid", bob);
		// uploadFile returns true on success; the user_uid form field ties the uploaded file to
		// Bob.
		assertTrue(HttpFileUploadHelper.uploadFile(picked.getPath(), picked.getName(), ServerConfig.HTTP_ROOT + "/UserAvatarUploader", form));

		ImageView view = new ImageView(activity);
		new ShowUserAvatar(activity, bob, view, false, 60, 60).showCahedAvatar();
		final File cached = new File(AvatarHelper.getUserAvatarSavedDirHasSlash(activity) + AvatarHelper.getUserAvatarCacheFileName(bob));
		waitFor(() -> cached.length() > 0 && view.getDrawable() != null, 5000);
		// Sets a fixed timestamp on the saved file; a second download would rewrite the file and
		// change it.
		cached.setLastModified(1000000);
		ImageView again = new ImageView(activity);
		new ShowUserAvatar(activity, bob, again, false, 60, 60).showCahedAvatar();
		waitFor(() -> again.getDrawable() != null, 5000);
		assertEquals(1000000, cached.lastModified());

		ImageView none = new ImageView(activity);
		// The placeholder is set beforehand, so the last assertion checks that it is left in
		// place.
		none.setImageResource(R.drawable.default_avatar_for_list);
		new ShowUserAvatar(activity, carol, none, false, 60, 60).showCahedAvatar();
		// Gives any asynchronous download a second to finish before checking that nothing was
		// saved.
		ChatTestSupport.idleFor(1000);
		assertFalse(new File(AvatarHelper.getUserAvatarSavedDirHasSlash(activity) + AvatarHelper.getUserAvatarCacheFileName(carol)).exists());
		assertEquals(R.drawable.default_avatar_for_list, shadowOf(none.getDrawable()).getCreatedFromResId());
	}
}
