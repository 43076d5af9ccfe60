/*
 * Runs one video call screen. onCreate reads the peer account, name, direction and type from the
 * intent and sets the static chatting flag. It then registers this screen and an IM link observer
 * with IMClientManager, opens the P2P session, and starts audio and the call timer. finish()
 * undoes those steps once, guarded by the flag. Switching between voice-only and video changes the
 * views locally and, when the local user asked for it, tells the peer through MessageHelper.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.vv;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.IMClientManager;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.eva.android.widget.BaseActivity;
import com.eva.android.widget.TimerViewWrapper;

import net.x52im.rainbowav.sdk.AccountManager;

/**
 * 视频聊天界面（音视频引擎上）：对方昵称、通话时长，挂断、切换为语音（再切回视频）。
 * 作为当前视频聊天界面登记到IMClientManager，并接收IM连接的断开、重连事件。
 */
public class VideoActivityNew extends BaseActivity implements IVideoActivity
{
	/** IM连接事件在视频聊天中的处理 */
	public interface BaseEventForVideoChatObserver
	{
		void onChatLinkCloseMessage_atVideoChatting(int errorCode);

		void onChatLoginMessage_atVideoChatting(int code);
	}

	/**
	 * Static, so it spans instances: true from onCreate until the first finish, and read by
	 * isChatting.
	 */
	private static boolean chatting = false;

	private long toAccount;
	private boolean voiceOnly = false;
	private View videoView;
	private TextView viewHint;
	private TextView viewSwitch;
	private TimerViewWrapper timerViewWrapper;

	public static boolean isChatting()
	{
		return chatting;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_activity_new);
		// Missing extras fall back to account 0, an outgoing call and type 2.
		toAccount = getIntent().getLongExtra("toAccount", 0);
		boolean receive = getIntent().getBooleanExtra("receive", false);
		int chatType = getIntent().getIntExtra("type", 2);
		((TextView) findViewById(R.id.video_activity_new_nickNameView)).setText(getIntent().getStringExtra("name"));
		videoView = findViewById(R.id.video_activity_new_videoView);
		viewHint = (TextView) findViewById(R.id.video_activity_new_hintView);
		viewSwitch = (TextView) findViewById(R.id.video_activity_new_switchBtn);
		final TextView viewDuration = (TextView) findViewById(R.id.video_activity_new_durationView);
		timerViewWrapper = new TimerViewWrapper(this)
		{
			@Override
			protected void timerChanged(String text)
			{
				viewDuration.setText(text);
			}
		};

		chatting = true;
		IMClientManager im = MainApplication.getInstance(this).getIMClientManager();
		im.setCurrentVideoChattingActivity(this);
		im.getBaseEventListener().setBaseEventForVideoChatObserver(new BaseEventForVideoChatObserver()
		{
			@Override
			public void onChatLinkCloseMessage_atVideoChatting(int errorCode)
			{
				// A lost IM link shows a hint; only a login code of 0 clears it, and other codes
				// leave it shown.
				showHint(getString(R.string.video_chat_link_lost), false);
			}

			@Override
			public void onChatLoginMessage_atVideoChatting(int code)
			{
				if (code == 0)
					showHint(null, false);
			}
		});

		VVP2PProvider provider = VVP2PProvider.getInstance(this);
		// receive true answers an incoming call and false places one; both use the local account
		// from AccountManager.
		if (receive)
			provider.getP2PController().receiveAction(AccountManager.myAccount, toAccount, 0, chatType, 0);
		else
			provider.getP2PController().requestAction(AccountManager.myAccount, toAccount, 0, chatType);
		provider.getVcController().init(getApplicationContext());
		// Audio starts only if its init succeeds; the timer starts either way.
		if (provider.getVcController().initAudio(getApplicationContext(), 0))
			provider.getVcController().startAudio();
		timerViewWrapper.start();

		findViewById(R.id.video_activity_new_endBtn).setOnClickListener(v -> {
			// The peer is told first, then finish() releases the session.
			MessageHelper.sendVideoAndVoice$EndChatting_from$a(this, String.valueOf(toAccount), localUid());
			finish();
		});
		viewSwitch.setOnClickListener(v -> {
			// Passing true makes the switch also notify the peer; false changes only this screen.
			if (voiceOnly)
				switchToVoiceAndVideo(true);
			else
				switchToVoiceOnly(true);
		});
	}

	private String localUid()
	{
		// Dereferences the local user info directly, so it must be present while the call is open.
		return MainApplication.getInstance(this).getIMClientManager().getLocalUserInfo().getUser_uid();
	}

	@Override
	public void switchToVoiceOnly(boolean isActivelyBySelfUser)
	{
		voiceOnly = true;
		// INVISIBLE keeps the video area's space, so the layout does not shift when switching
		// back.
		videoView.setVisibility(View.INVISIBLE);
		viewSwitch.setText(R.string.video_chat_switch_to_video);
		if (isActivelyBySelfUser)
			MessageHelper.sendVideoAndVoice$SwitchToVoiceOnly_from$a(this, String.valueOf(toAccount), localUid());
	}

	@Override
	public void switchToVoiceAndVideo(boolean isActivelyBySelfUser)
	{
		voiceOnly = false;
		videoView.setVisibility(View.VISIBLE);
		viewSwitch.setText(R.string.video_chat_switch_to_voice);
		if (isActivelyBySelfUser)
			MessageHelper.sendVideoAndVoice$SwitchToVoiceAndVideo_from$a(this, String.valueOf(toAccount), localUid());
	}

	@Override
	public void showHint(String msg, boolean isOppositeOP)
	{
		viewHint.setText(msg);
		// A null message hides the hint view.
		viewHint.setVisibility(msg == null ? View.GONE : View.VISIBLE);
	}

	@Override
	public void finish()
	{
		// The flag makes teardown run once even if finish() is called again. Listeners are cleared
		// before the P2P session closes and the engine is released.
		if (chatting)
		{
			chatting = false;
			timerViewWrapper.stop();
			IMClientManager im = MainApplication.getInstance(this).getIMClientManager();
			im.setCurrentVideoChattingActivity(null);
			im.getBaseEventListener().setBaseEventForVideoChatObserver(null);
			VVP2PProvider provider = VVP2PProvider.getInstance(this);
			provider.getP2PController().closeAction(AccountManager.myAccount, toAccount, 1);
			provider.getVcController().uninit();
		}
		super.finish();
	}
}
