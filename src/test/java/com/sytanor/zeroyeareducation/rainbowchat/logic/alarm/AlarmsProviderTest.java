/*
 * Checks the rows AlarmsProvider keeps for local user 400000. Covers their order as new messages
 * arrive, pinning, read marks and deletion. A second provider loaded from storage must then show
 * the same rows. titles flattens each row to title:unread, plus :top when pinned, so a whole list
 * compares as one string.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.alarm;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport;
import com.sytanor.zeroyeareducation.rainbowchat.logic.alarm.AlarmsProvider.AlarmMessageDto;
import com.google.gson.Gson;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;
import com.x52im.rainbowchat.im.dto.MsgBody4Guest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AlarmsProviderTest {
	private MainApplication app;

	@Before
	public void setUp() throws Exception {
		ChatTestSupport.resetSingletons();
		app = (MainApplication) RuntimeEnvironment.getApplication();
		// The local user is set before any provider is built, parsed with Gson from the same JSON
		// shape that user() builds.
		app.getIMClientManager().setLocalUserInfo(new Gson().fromJson("{\"user_uid\":\"400000\",\"nickname\":\"me\"}", RosterElementEntity.class));
	}

	private static RosterElementEntity user(String uid, String nick) {
		return new Gson().fromJson("{\"user_uid\":\"" + uid + "\",\"nickname\":\"" + nick + "\"}", RosterElementEntity.class);
	}

	/**
	 * Example: a pinned row titled bob with two unread becomes "bob:2:top".
	 */
	private static ArrayList<String> titles(AlarmsProvider p) {
		ArrayList<String> t = new ArrayList<String>();
		for (AlarmMessageDto d : p.getAlarmsData().getDataList())
			t.add(d.getTitle() + ":" + d.getFlagNum() + (d.isAlwaysTop() ? ":top" : ""));
		return t;
	}

	@Test
	public void rowsArePinnedReadAndDeletedAndSurviveAReload() {
		AlarmsProvider p = new AlarmsProvider(app);
		p.loadDatasOnce();
		// A new provider holds only the two system-defined rows, each with 0 unread.
		assertEquals("[使用帮助:0, 常见问题:0]", titles(p).toString());
		p.addChatMessageAlarm(app, user("400001", "bob"), "hi", 1);
		p.addChatMessageAlarm(app, user("400001", "bob"), "again", 1);
		p.addGroupChatMsgAlarm(app, "1000", "team", "carol：hello", 0, 1);
		p.addATempChatMsgAlarm(app, MsgBody4Guest.constructGuestChatMsgBody(0, "400009", "guest", "400000", "yo"), 0, 1);
		// Newest rows come first. Bob's second message updates his existing row instead of adding
		// one, so his count is 2 and his content becomes "again".
		assertEquals("[guest:1, team:1, bob:2, 使用帮助:0, 常见问题:0]", titles(p).toString());
		assertEquals("again", p.getAlarmsData().get(2).getMsgContent());

		AlarmMessageDto bob = p.getAlarmsData().get(2);
		// Pinning moves bob to the top, giving [bob, guest, team, ...], so get(2) below is team
		// and marking it read drops it to 0.
		p.setAlwaysTop(app, true, bob);
		p.setupReadOrUnread(app, p.getAlarmsData().get(2), true);
		p.addChatMessageAlarm(app, user("400002", "dave"), "new", 1);
		// Dave is newer than everything but still goes below the pinned bob row.
		assertEquals("[bob:2:top, dave:1, guest:1, team:0, 使用帮助:0, 常见问题:0]", titles(p).toString());
		p.resetChatMessageFlagNum("400001");
		// After bob's count is reset, index 2 is guest, so the list becomes [bob:0:top, dave:1,
		// team:0, and the two system rows].
		p.removeAlarm(app, 2, true);

		// Index 4 is the last system row and index 0 is bob's chat row.
		assertTrue(AlarmsProvider.isSystemDefineAlarm(p.getAlarmsData().get(4).getMessageType()));
		assertFalse(AlarmsProvider.isSystemDefineAlarm(p.getAlarmsData().get(0).getMessageType()));

		// A second provider reads back what the first one stored.
		AlarmsProvider reloaded = new AlarmsProvider(app);
		reloaded.loadDatasOnce();
		assertEquals(titles(p).toString(), titles(reloaded).toString());
		// The reloaded rows keep their extras: bob's roster entry at index 0 and the group id
		// "1000" on team at index 2.
		assertEquals("400001", reloaded.getAlarmsData().get(0).getExtraObj_for_reviceMessage().getUser_uid());
		assertEquals("1000", reloaded.getAlarmsData().get(2).getExtraObj_for_groupChatMessage());
	}
}
