/*
 * Bob, a second client of the local server, uploads files through the server's chunked uploader
 * and sends alice file and short-video messages. The tests open alice's chat rows and drive the
 * file viewer's single button through download, pause, resume and open. Short videos show a
 * thumbnail and play from the server, then from a local copy. The last test seeds the server's
 * chunk files and calls the app's upload path directly. It checks which chunks are sent, that a
 * file already whole is skipped, and that an empty server gets every chunk.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.FileMeta;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendfile.BigFileViewerActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendfile.ReceivedFileHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendfile.SendFileHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendshortvideo.ReceivedShortVideoHelper;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpFileUploadHelper;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.bigfile.BigFileUploadTask;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.bigfile.BigFileUploadTaskListener;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ServerConfig;
import com.eva.android.widget.ShortVideoPlayerActivity;
import com.x52im.rainbowchat.im.dto.MsgBody4Friend;

import net.openmob.mobileimsdk.android.ClientCoreSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import localserver.LocalServer;

import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.clickDialogButton;
import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.login;
import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.register;
import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Files and short videos that bob (another client of the server) sends alice, and the chunked upload's resume rules. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
	private LocalServer server;
	private String alice, bob;
	private ChatTestSupport.Peer bobClient;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// Alice logs in once; tests fetch the manager through MainApplication instead of keeping a
		// field.
		ChatTestSupport.resetSingletons();
		server = ChatTestSupport.startServer();
		alice = register("alice@example.com", "secret1", "alice");
		bob = register("bob@example.com", "secret1", "bob");
		server.store.users.get(alice).friends.add(bob);
		server.store.users.get(bob).friends.add(alice);
		bobClient = new ChatTestSupport.Peer(bob, login(bob, "secret1").get("token").getAsString());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ChatTestSupport.logInToIM(activity, alice, "secret1");
		waitFor(() -> MainApplication.getInstance(activity).getIMClientManager().getRosterProvider().size() == 1, 5000);
	}

	@After
	public void tearDown() {
		bobClient.close();
		ClientCoreSDK.getInstance().release();
		// Stops any background download before the server goes away.
		MainApplication.getInstance(activity).getBigFileDownloadManager().cancelTask(true);
		server.stop();
	}

	private static String md5(byte[] data) throws Exception {
		// Lowercase 32-digit hex; %032x keeps the leading zeros that BigInteger formatting would
		// drop.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	/** Bob's client uploads the file in chunks through the server's upload servlet, as the app's own upload task does. */
	private String bobUploads(String name, byte[] data) throws Exception {
		File f = new File(activity.getCacheDir(), name);
		Files.write(f.toPath(), data);
		// The task id and file MD5 are both the content hash, which is also the stored file's name
		// on the server.
		BigFileUploadTask.Builder b = new BigFileUploadTask.Builder();
		b.setId(md5(data));
		b.setUrl(ServerConfig.HTTP_ROOT + "/BigFileUploader");
		b.setFileName(name);
		b.setFilePath(f.getPath());
		b.setFileMd5(md5(data));
		b.setListener(new Listener());
		// run() executes the upload on this thread, so the file is whole on the server when the
		// assert below checks it.
		b.build().run();
		f.delete();
		assertTrue(new File(server.store.dir("bigfile"), md5(data)).isFile());
		return md5(data);
	}

	/**
	 * Ignores every callback; success is checked on disk instead.
	 */
	private static class Listener implements BigFileUploadTaskListener {
		public void onUploading(String fileName, String fileMd5, String filePath, int progress, int chunk, int chunks) {
		}

		public void onUploadSuccess(String fileName, String fileMd5, String filePath, int chunk, int chunks) {
		}

		public void onError(String fileName, String fileMd5, String filePath, int errorCode, int chunk, int chunks) {
		}

		public void onPause(String fileName, String fileMd5, String filePath, int chunk, int chunks) {
		}
	}

	/**
	 * The chat body's content is FileMeta JSON (name, hash, length); ty is 5 for a file and 6 for
	 * a short video in the tests here.
	 */
	private void bobSends(int ty, String name, String md5, long length) throws Exception {
		bobClient.sendData(alice, 3, new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(bob, alice
				, new Gson().toJson(new FileMeta(name, md5, length, null)), ty)));
	}

	/**
	 * Opens the chat, waits for bob's single row and builds its view so child 0 can be clicked.
	 */
	private ListView openChatWithOneRow() throws Exception {
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, IntentFactory.createChatIntent(activity, bob)).setup().get();
		ListView list = (ListView) chat.findViewById(R.id.chatting_list_view_listView);
		waitFor(() -> list.getAdapter().getCount() == 1, 5000);
		shadowOf(list).populateItems();
		return list;
	}

	private BigFileViewerActivity viewer(Intent intent) {
		return Robolectric.buildActivity(BigFileViewerActivity.class, intent).setup().get();
	}

	private static Button oprButton(Activity viewer) {
		return (Button) viewer.findViewById(R.id.big_file_viewer_activity_oprBtn);
	}

	/** The host has a text viewer installed. */
	private void installTextViewer() throws Exception {
		// Registers an activity with a VIEW filter for text/plain, so opening a .txt resolves to
		// something.
		android.content.ComponentName viewer = new android.content.ComponentName("org.example.textviewer", "org.example.textviewer.Viewer");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
		android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	@Test
	public void bobsFileShowsItsRowDownloadsWithPauseAndResumeFromWhereItStoppedAndOpens() throws Exception {
		// 3 MiB of seeded random data, large enough that a pause leaves the file partly
		// downloaded.
		byte[] data = new byte[3 * 1024 * 1024];
		new Random(1).nextBytes(data);
		String md5 = bobUploads("notes.txt", data);
		bobSends(5, "notes.txt", md5, data.length);
		ListView list = openChatWithOneRow();
		// The row shows the name, the size from the same formatter, and the txt icon.
		assertEquals("notes.txt", ((TextView) list.getChildAt(0).findViewById(R.id.tv_chatcontent)).getText().toString());
		assertEquals(com.eva.epc.common.util.CommonUtils.getConvenientFileSize(data.length, 2)
				, ((TextView) list.getChildAt(0).findViewById(R.id.tv_chatcontent_filesize_forFile)).getText().toString());
		assertEquals(R.drawable.file_type_txt, shadowOf(((android.widget.ImageView) list.getChildAt(0).findViewById(R.id.tv_chatcontent_fileicon_forFile)).getDrawable()).getCreatedFromResId());

		// a download that stopped half way earlier: the first half is on disk
		File local = new File(ReceivedFileHelper.getReceivedFileSavedDirHasSlash() + "notes.txt");
		local.getParentFile().mkdirs();
		Files.write(local.toPath(), Arrays.copyOf(data, data.length / 2));
		list.getChildAt(0).findViewById(R.id.tv_chatcontent_main_layout).performClick();
		BigFileViewerActivity viewer = viewer(shadowOf((Activity) list.getContext()).getNextStartedActivity());
		assertEquals("下载文件", oprButton(viewer).getText().toString());
		// The first click starts the download and the second pauses it, after which the label asks
		// to continue.
		oprButton(viewer).performClick();
		oprButton(viewer).performClick();
		assertEquals("点击继续下载", oprButton(viewer).getText().toString());
		ChatTestSupport.idleFor(300);
		// After pausing, the file is at least the half that was already there but not whole, so
		// the download appended to it instead of starting over.
		assertTrue(local.length() >= data.length / 2 && local.length() < data.length);
		// The third click resumes; up to 10 seconds are allowed before the label turns to open and
		// the bytes equal the source.
		oprButton(viewer).performClick();
		waitFor(() -> "打开文件".equals(oprButton(viewer).getText().toString()), 10000);
		assertArrayEquals(data, Files.readAllBytes(local.toPath()));

		installTextViewer();
		// Opening sends a VIEW intent typed text/plain.
		oprButton(viewer).performClick();
		Intent open = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("text/plain", open.getType());
	}

	@Test
	public void aSecondDownloadAsksToCancelTheOneRunningAndAFileAlreadyCompleteOpensAtOnce() throws Exception {
		// The 24 MiB file is still downloading when the second viewer starts its own download.
		byte[] big = new byte[24 * 1024 * 1024], small = "done".getBytes();
		new Random(2).nextBytes(big);
		String bigMd5 = bobUploads("big.zip", big), smallMd5 = bobUploads("notes.txt", small);
		String dir = ReceivedFileHelper.getReceivedFileSavedDir();
		BigFileViewerActivity first = viewer(IntentFactory.createBigFileViewerIntent(activity, "big.zip", dir, bigMd5, big.length, true));
		BigFileViewerActivity second = viewer(IntentFactory.createBigFileViewerIntent(activity, "notes.txt", dir, smallMd5, small.length, true));
		oprButton(first).performClick();
		oprButton(second).performClick();
		// A second download asks, in a dialog naming big.zip, to stop the one running; answering
		// yes cancels it.
		assertTrue(ChatTestSupport.dialogTexts().contains("\"big.zip\"正在后台下载中，开始新的下载前需先停止该文件的下载，确认要这样做吗？"));
		clickDialogButton(activity.getString(R.string.general_yes));
		waitFor(() -> "打开文件".equals(oprButton(second).getText().toString()), 5000);
		// The cancelled big.zip is left partial on disk.
		assertTrue(new File(dir, "big.zip").length() < big.length);

		installTextViewer();
		BigFileViewerActivity again = viewer(IntentFactory.createBigFileViewerIntent(activity, "notes.txt", dir, smallMd5, small.length, true));
		// A viewer for a file already complete shows open at once, and one click opens it.
		assertEquals("打开文件", oprButton(again).getText().toString());
		oprButton(again).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(again).getNextStartedActivity().getAction());
	}

	@Test
	public void aViewerWithoutAFileSaysSoAndCloses() {
		// A hash of "x" and length 0 make the viewer show its invalid-file message and finish.
		BigFileViewerActivity viewer = viewer(IntentFactory.createBigFileViewerIntent(activity, "notes.txt", ReceivedFileHelper.getReceivedFileSavedDir(), "x", 0, true));
		assertTrue(viewer.isFinishing());
		assertTrue(ChatTestSupport.dialogTexts().contains("无效的文件信息参数！"));
	}

	@Test
	public void bobsShortVideoShowsItsThumbnailAndPlaysFromTheServerThenFromTheLocalCopy() throws Exception {
		byte[] video = new byte[200 * 1024];
		new Random(3).nextBytes(video);
		// The video's name starts with 6000, which the row shows below as 6''.
		String md5 = bobUploads("6000_clip.mp4", video);
		File thumb = new File(activity.getCacheDir(), md5 + ".jpg");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(thumb)) {
			android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("user_uid", bob);
		form.put("file_name", thumb.getName());
		// The thumbnail is uploaded under the video's hash and is saved locally as 6000_clip.jpg.
		assertTrue(HttpFileUploadHelper.uploadFile(thumb.getPath(), thumb.getName(), ServerConfig.HTTP_ROOT + "/ShortVideoThumbUploader", form));
		bobSends(6, "6000_clip.mp4", md5, video.length);
		ListView list = openChatWithOneRow();
		File savedThumb = new File(ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash() + "6000_clip.jpg");
		waitFor(() -> savedThumb.length() > 0, 5000);
		assertEquals("6''", ((TextView) list.getChildAt(0).findViewById(R.id.tv_chatcontent)).getText().toString());

		Activity chat = (Activity) list.getContext();
		list.getChildAt(0).findViewById(R.id.tv_chatcontent_main_layout).performClick();
		Intent play = shadowOf(chat).getNextStartedActivity();
		// With no local copy, the player gets the server URL built from the name and hash, and
		// that URL serves the uploaded bytes.
		assertEquals(ReceivedShortVideoHelper.getShortVideoDownloadURL(activity, "6000_clip.mp4", md5), play.getStringExtra(ShortVideoPlayerActivity.EXTRA_PATH_OR_URL));
		try (java.io.InputStream in = new java.net.URL(play.getStringExtra(ShortVideoPlayerActivity.EXTRA_PATH_OR_URL)).openStream()) {
			assertArrayEquals(video, in.readAllBytes());
		}

		File local = new File(ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash() + "6000_clip.mp4");
		Files.write(local.toPath(), video);
		list.getChildAt(0).findViewById(R.id.tv_chatcontent_main_layout).performClick();
		// Once the file exists in the received folder, the player gets the local path instead.
		assertEquals(local.getPath(), shadowOf(chat).getNextStartedActivity().getStringExtra(ShortVideoPlayerActivity.EXTRA_PATH_OR_URL));
	}

	@Test
	public void anUploadStartsAtTheFirstChunkResumesAfterTheChunksTheServerHoldsAndSkipsAFileItHasWhole() throws Exception {
		// Two full chunks plus 100 bytes, so the upload has three chunks.
		byte[] data = new byte[BigFileUploadTask.CHUNK_SIZE * 2 + 100];
		new Random(4).nextBytes(data);
		final String md5 = md5(data);
		File f = new File(activity.getCacheDir(), "report.pdf");
		Files.write(f.toPath(), data);
		File bigfiles = server.store.dir("bigfile");
		// a first try stopped after two chunks; what the server holds of them is kept, not sent again
		byte[] marker = new byte[BigFileUploadTask.CHUNK_SIZE];
		// Chunk files of zeros stand for the two parts a first try left on the server.
		Files.write(new File(bigfiles, md5 + ".chunk1").toPath(), marker);
		Files.write(new File(bigfiles, md5 + ".chunk2").toPath(), marker);
		final ChatMsgEntity row = ChatMsgEntity.createChatMsgEntity_COME_FILE(alice, "report.pdf", md5, data.length, 0);
		final boolean[] uploaded = new boolean[1];
		// The observer flags completion; the row is a plain incoming-file entity used only to
		// carry status.
		SendFileHelper.processBigFileUpload(activity, "report.pdf", f.getPath(), md5, row, (o, arg) -> uploaded[0] = true);
		waitFor(() -> uploaded[0], 5000);
		byte[] stored = Files.readAllBytes(new File(bigfiles, md5).toPath());
		// The tail matches the source and the first chunk is still zeros, so the held chunks were
		// kept and not sent again.
		assertArrayEquals(Arrays.copyOfRange(data, 2 * BigFileUploadTask.CHUNK_SIZE, data.length), Arrays.copyOfRange(stored, 2 * BigFileUploadTask.CHUNK_SIZE, stored.length));
		assertArrayEquals(marker, Arrays.copyOf(stored, BigFileUploadTask.CHUNK_SIZE));

		// the server has it whole: nothing is sent and the message goes out at once
		Files.write(new File(bigfiles, md5).toPath(), marker);
		uploaded[0] = false;
		SendFileHelper.processBigFileUpload(activity, "report.pdf", f.getPath(), md5, row, (o, arg) -> uploaded[0] = true);
		waitFor(() -> uploaded[0], 5000);
		// The stored file is unchanged, so nothing was uploaded.
		assertArrayEquals(marker, Files.readAllBytes(new File(bigfiles, md5).toPath()));

		// nothing on the server: all chunks from the first
		new File(bigfiles, md5).delete();
		uploaded[0] = false;
		SendFileHelper.processBigFileUpload(activity, "report.pdf", f.getPath(), md5, row, (o, arg) -> uploaded[0] = true);
		waitFor(() -> uploaded[0], 5000);
		assertArrayEquals(data, Files.readAllBytes(new File(bigfiles, md5).toPath()));
		// After a full upload the row's secondary send status is 3.
		assertEquals(3, row.getSendStatusSecondary());
	}
}
