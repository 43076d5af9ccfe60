/*
 * Drives the friend screens end to end under Robolectric against a LocalServer that is started
 * fresh for each test. Alice is logged into the app's IM stack. Bob talks to the server through a
 * raw ChatTestSupport.Peer, and the tests check what he received by querying it per data type.
 * setUp resets the singletons, starts the server, registers both users, connects bob and then logs
 * alice in. tearDown closes bob's peer, releases the IM SDK and stops the server. Asynchronous
 * results are polled with waitFor, and floating menus are driven through the newest view in the
 * window manager.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.sns;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport;
import com.sytanor.zeroyeareducation.rainbowchat.IMClientManager;
import com.sytanor.zeroyeareducation.rainbowchat.logic.alarm.AlarmsActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.RosterActivity_2_5;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpRestHelper;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import net.openmob.mobileimsdk.android.ClientCoreSDK;
import net.openmob.mobileimsdk.server.protocal.Protocal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import localserver.LocalServer;

import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.clickDialogButton;
import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.login;
import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.register;
import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.texts;
import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alice on the app and bob on a raw IM client: finding a user, friend requests both ways, the friends tab. */
@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest {
	private LocalServer server;
	/**
	 * Uids returned by register; every search, request and assertion below goes by these, never by
	 * email.
	 */
	private String alice, bob;
	/**
	 * Bob's IM connection, opened with the token from his HTTP login; the tests read what he
	 * received through data(type) and send raw data through it.
	 */
	private ChatTestSupport.Peer bobClient;
	/**
	 * A bare Activity used only as a Context for string resources, the IM login and static helper
	 * calls.
	 */
	private Activity activity;
	private IMClientManager im;

	@Before
	public void setUp() throws Exception {
		ChatTestSupport.resetSingletons();
		server = ChatTestSupport.startServer();
		alice = register("alice@example.com", "secret1", "alice");
		bob = register("bob@example.com", "secret1", "bob");
		bobClient = new ChatTestSupport.Peer(bob, login(bob, "secret1").get("token").getAsString());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		im = ChatTestSupport.logInToIM(activity, alice, "secret1");
		// Loads alice's alarm rows once up front, so the later waits on getAlarmsData watch rows
		// being added to a list that is already loaded.
		im.getAlarmsProvider().loadDatasOnce();
	}

	@After
	public void tearDown() {
		// Bob's peer is closed before the SDK is released and the server is stopped, so no
		// connection is still open when the server goes down.
		bobClient.close();
		ClientCoreSDK.getInstance().release();
		server.stop();
	}

	/**
	 * Three searches on one form: an empty uid only sets an error on the field, an unknown uid
	 * gives a toast and starts nothing, and bob's uid starts FriendInfoActivity.
	 */
	@Test
	public void findAFriendByUid() throws Exception {
		FindFriendFormActivity form = Robolectric.buildActivity(FindFriendFormActivity.class).setup().get();
		EditText uid = (EditText) form.findViewById(R.id.sns_add_friend_form_strict_uidEdit);
		form.findViewById(R.id.sns_add_friend_form_search_btn).performClick();
		assertEquals(activity.getString(R.string.sns_find_firend_form_check_text_empty), uid.getError().toString());

		uid.setText("499999");
		form.findViewById(R.id.sns_add_friend_form_search_btn).performClick();
		// 499999 is expected to match no registered user, so the search ends in the not-found
		// toast rather than an info screen.
		waitFor(() -> "找不到指定用户".equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertNull(shadowOf(form).getNextStartedActivity());

		uid.setText(bob);
		form.findViewById(R.id.sns_add_friend_form_search_btn).performClick();
		// A one-slot array lets the lambda keep the intent it polled, since getNextStartedActivity
		// removes the intent it returns and a second call would not see it again.
		final Intent[] info = new Intent[1];
		waitFor(() -> (info[0] = shadowOf(form).getNextStartedActivity()) != null, 5000);
		FriendInfoActivity friend = Robolectric.buildActivity(FriendInfoActivity.class, info[0]).setup().get();
		String shown = texts(friend.getWindow().getDecorView());
		// The screen text is passed as the failure message. The online label is expected because
		// bob's peer is still connected from setUp.
		assertTrue(shown, shown.contains("bob") && shown.contains(activity.getString(R.string.chat_activity_livestatus_onlie_desc)));
	}

	@Test
	public void aRequestIsRefusedForOneselfSentToBobAndHisRejectionShowsItsRow() throws Exception {
		// Asking to add one's own uid is refused at once with the add-self toast.
		FriendInfoActivity.sendAddFriendRequest(activity, alice, "alice", 0, "");
		assertEquals(activity.getString(R.string.sns_friend_info_form_add_self_tip), ShadowToast.getTextOfLatestToast());

		// The info screen is fed bob's record fetched over HTTP and parsed, passed as the "obj"
		// extra.
		Intent toBob = new Intent(activity, FriendInfoActivity.class).putExtra("obj", HttpRestHelper.parseGetFriendInfoFromServer(
				HttpRestHelper.submitGetFriendInfoToServer(false, null, bob).getReturnValue().toString()));
		FriendInfoActivity info = Robolectric.buildActivity(FriendInfoActivity.class, toBob).setup().get();
		info.findViewById(R.id.sns_friend_info_form_addFriendBtn).performClick();
		// Confirms the request dialog by the text of its submit button.
		clickDialogButton(activity.getString(R.string.sns_friend_request_send_form_submit_btn_txt));
		// Exactly one type-7 item must reach bob, and its content must name alice.
		waitFor(() -> bobClient.data(7).size() == 1, 5000);
		assertTrue(bobClient.data(7).get(0).getDataContent().contains("alice"));

		// Bob answers with a type-9 item whose JSON names alice as srcUserUid and himself as
		// localUserUid. Alice's alarms then gain a row of message type 2.
		bobClient.sendData("0", 9, "{\"srcUserUid\":\"" + alice + "\",\"localUserUid\":\"" + bob + "\",\"localUserNickName\":\"bob\"}");
		waitFor(() -> im.getAlarmsProvider().getAlarmsData().getDataList().stream().anyMatch(d -> d.getMessageType() == 2), 5000);
		AlarmsActivity alarms = Robolectric.buildActivity(AlarmsActivity.class).setup().get();
		ListView list = (ListView) alarms.findViewById(R.id.main_alarms_list_listView);
		// populateItems builds the row views, so getChildAt returns rows instead of null.
		shadowOf(list).populateItems();
		assertTrue(texts(list.getChildAt(0)).contains("bob"));
		// Clicking bob's row opens FriendInfoActivity with his RosterElementEntity in "obj".
		shadowOf(list).performItemClick(0);
		Intent opened = shadowOf(alarms).getNextStartedActivity();
		assertEquals(FriendInfoActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(bob, ((RosterElementEntity) opened.getSerializableExtra("obj")).getUser_uid());

		// The last row is one that cannot be deleted, as the system-defined toast shows. Deleting
		// row 0, bob's row, lowers the count by exactly one.
		int rows = list.getAdapter().getCount();
		longPressAndPick(alarms, list, rows - 1, activity.getString(R.string.general_delete));
		assertEquals(activity.getString(R.string.main_alarms_list_view_cant_delete_systemdefine), ShadowToast.getTextOfLatestToast());
		longPressAndPick(alarms, list, 0, activity.getString(R.string.general_delete));
		assertEquals(rows - 1, list.getAdapter().getCount());

		// The title bar's right button opens the float menu, and its add-friend item must start
		// FindFriendFormActivity.
		alarms.getCustomeTitleBar().getRightGeneralButton().performClick();
		pick(alarms, "添加好友");
		assertEquals(FindFriendFormActivity.class.getName(), shadowOf(alarms).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Builds the rows so the row view at position exists, then calls the list's long-click
	 * listener directly with the id equal to the position. After that it taps the named item in
	 * the menu that opens.
	 */
	private static void longPressAndPick(Activity a, ListView list, int position, String item) {
		shadowOf(list).populateItems();
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
		pick(a, item);
	}

	/** Taps an item of the float menu shown last. */
	private static void pick(Activity a, String item) {
		// The float menu is a window added to the activity's window manager, so the last view in
		// the list is taken as the menu just shown.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
		ChatTestSupport.textView(windows.get(windows.size() - 1), item).performClick();
		// Idling the main looper runs the work the tap posted, so the caller's next assertion sees
		// its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Bob's type-5 request becomes an alarm row of type 1 for alice. Agreeing to it sends bob a
	 * type-10 item and makes them friends on the server and in alice's roster. After that, the
	 * roster row follows bob's online state.
	 */
	@Test
	public void bobsRequestIsAcceptedFromTheRequestsScreenAndTheFriendsTabFollowsHisState() throws Exception {
		bobClient.sendData("0", 5, "{\"friendUserUid\":\"" + alice + "\",\"desc\":\"hi\"}");
		waitFor(() -> im.getAlarmsProvider().getAlarmsData().getDataList().stream().anyMatch(d -> d.getMessageType() == 1), 5000);

		VerificationRemindersActivity requests = Robolectric.buildActivity(VerificationRemindersActivity.class).setup().get();
		ListView list = (ListView) requests.findViewById(R.id.verification_reminders_listView);
		// VerificationRemindersActivity fills its list asynchronously, so the test waits for the
		// single request row before touching it.
		waitFor(() -> list.getAdapter().getCount() == 1, 5000);
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.verification_reminders_item_agreeBtn).performClick();
		waitFor(() -> bobClient.data(10).size() == 1, 5000);
		assertTrue(server.store.users.get(bob).friends.contains(alice));
		assertTrue(im.getRosterProvider().isUserInRoster(bob));

		FriendInfoActivity.sendAddFriendRequest(activity, bob, "bob", 0, "");
		// Now that they are friends, a new request is refused with a toast that begins with the
		// nickname passed in.
		assertEquals("bob已是你的好友", ShadowToast.getTextOfLatestToast());

		RosterActivity_2_5 friends = Robolectric.buildActivity(RosterActivity_2_5.class).setup().get();
		ListView roster = (ListView) friends.findViewById(R.id.roster_list_view_listView);
		shadowOf(roster).populateItems();
		assertTrue(texts(roster.getChildAt(0)).contains(activity.getString(R.string.chat_activity_livestatus_onlie_desc)));
		// A logout protocol from bob's peer must turn his roster row from online to offline
		// without any screen being rebuilt.
		bobClient.send(new Protocal(Protocal.TYPE_LOGOUT, null, bob, "0", false, null, -1));
		waitFor(() -> texts(roster.getChildAt(0)).contains(activity.getString(R.string.chat_activity_livestatus_offline_desc)), 5000);
		shadowOf(roster).performItemClick(0);
		// Clicking his row starts an activity carrying bob's uid in the "uid" extra.
		assertEquals(bob, shadowOf(friends).getNextStartedActivity().getStringExtra("uid"));
	}

	@Test
	public void randomUsersAreListedAndOpenTheirInfo() throws Exception {
		// Carol is registered but never connects, so she must be left out of the online-only
		// random search, while bob, whose peer is online, is listed.
		String carol = register("carol@example.com", "secret1", "carol");
		FindFriendFormActivity form = Robolectric.buildActivity(FindFriendFormActivity.class).setup().get();
		form.findViewById(R.id.sns_add_friend_form_random_onlineRB).performClick();
		form.findViewById(R.id.sns_add_friend_form_random_search_btn).performClick();
		Intent intent = shadowOf(form).getNextStartedActivity();
		FindFriendResultActivity2 result = Robolectric.buildActivity(FindFriendResultActivity2.class, intent).setup().get();
		RecyclerView list = (RecyclerView) result.findViewById(R.id.sns_friend_list_form_listView);
		waitFor(() -> list.getAdapter().getItemCount() == 1, 5000);
		// A RecyclerView creates no child views until it is measured and laid out. The 480 by 800
		// size gives room for the first row.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertTrue(texts(list.getChildAt(0)).contains(bob));
		assertTrue(!texts(list).contains(carol));
		list.getChildAt(0).performClick();
		assertEquals(FriendInfoActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
	}
}
