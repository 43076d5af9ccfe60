/*
 * Main screen after login: a tab host with four tabs, each hosting its own activity, plus a
 * binding to GeniusService for the activity's lifetime. onCreate first checks
 * MainApplication.appHealthCheckFlag and, when it is -1, relaunches the app's launcher entry and
 * closes activities instead of building the screen. While resumed it registers two observers for
 * incoming video and real-time voice chat requests with the IM transfer listener, and it clears
 * them on pause. The activity is added to AppManager on create and removed on destroy.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.launch;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.alarm.AlarmsActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.RosterActivity_2_5;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.impl.ObserverProvider;
import com.sytanor.zeroyeareducation.rainbowchat.logic.more.MoreActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.sns_group.GroupsActivity;
import com.sytanor.zeroyeareducation.rainbowchat.service.GeniusService;
import com.eva.android.AppManager;

import java.util.Observer;

/**
 * 程序入口界面（登陆成功后进入本界面）。
 * 
 */
public class PortalActivity extends TabActivity {
	private final String TAG = PortalActivity.class.getSimpleName();
	private TabHost tabNavigator;
	private GeniusService boundService;
	/**
	 * Created with this activity and attached to the IM listener only between onResume and
	 * onPause.
	 */
	private Observer viodeoChatRequestObserver = new ObserverProvider.ViodeoChatRequestObserver(this);
	private Observer realTimeVoiceChatRequestForNotIntChatUIObserver = new ObserverProvider.RealTimeVoiceChatRequestForNotIntChatUIObserver(
			this);

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ** APP异常现场自动检查 **/
		if(appHealthCheckInvalid()) {
			// On a detected fault the check has already started the relaunch and finished this
			// activity, so AppManager registration, tab setup and service binding are all skipped.
			return;
		}

		AppManager.getAppManager().addActivity(this);

		init();
		doBindService();
	}

	@Override
	protected void onResume() {
		// Set before super.onResume; onPause sets both back to null, so this activity stops
		// getting these requests while another screen is in front.
		MainApplication.getInstance(this).getIMClientManager().getTransDataListener()
				.setViodeoChatRequestObserver(viodeoChatRequestObserver);
		MainApplication.getInstance(this).getIMClientManager().getTransDataListener()
				.setRealTimeVoiceChatRequestForNotIntChatUIObserver(
						realTimeVoiceChatRequestForNotIntChatUIObserver);

		super.onResume();
	}

	@Override
	protected void onPause() {
		MainApplication.getInstance(this).getIMClientManager().getTransDataListener()
				.setViodeoChatRequestObserver(null);
		MainApplication.getInstance(this).getIMClientManager().getTransDataListener()
				.setRealTimeVoiceChatRequestForNotIntChatUIObserver(null);

		super.onPause();
	}

	private void init() {
		setContentView(R.layout.main_portal);

		String label_events = getString(R.string.portal_activity_news);
		String label_friends = getString(R.string.portal_activity_partner);
		String label_more = getString(R.string.portal_activity_more);

		tabNavigator = getTabHost();
		// Tabs are added in this order: alarms, roster, groups, more; each tab's tag is its label,
		// and the groups tab uses a fixed label instead of a string resource.
		tabNavigator.addTab(getTabSpec(label_events, R.drawable.main_portal_tab_bg_mynotice,
				new Intent(this, AlarmsActivity.class)));
		tabNavigator.addTab(getTabSpec(label_friends, R.drawable.main_portal_tab_bg_myfunctions,
				new Intent(this, RosterActivity_2_5.class)));
		tabNavigator.addTab(getTabSpec("群聊", R.drawable.main_portal_tab_bg_groups, new Intent(
				this, GroupsActivity.class)));
		tabNavigator.addTab(getTabSpec(label_more, R.drawable.main_portal_tab_bg_moreitems,
				new Intent(this, MoreActivity.class)));

		initListeners();
		initDatasForSystem();

		// The title matches the first tab, which the TabHost shows first.
		setTitle(getString(R.string.portal_activity_news));
	}

	private TabHost.TabSpec getTabSpec(String tabName, int tabBgId, Intent intent) {
		// tabName serves both as the TabSpec tag and as the indicator text.
		return tabNavigator.newTabSpec(tabName).setIndicator(getTabItemView(tabBgId, tabName))
				.setContent(intent);
	}

	private View getTabItemView(int tabBgId, String tabName) {
		// Inflated with a null parent, so no parent layout params are applied to the tab view's
		// root.
		View tabItemView = LayoutInflater.from(this).inflate(R.layout.main_portal_tab_item, null);
		ImageView imageView = (ImageView) tabItemView
				.findViewById(R.id.main_portal_tab_item_iconView);
		// The null checks let a tab layout without the icon or text view still produce a tab.
		if(imageView != null) {
			imageView.setImageResource(tabBgId);
		}
		TextView textView = (TextView) tabItemView
				.findViewById(R.id.main_portal_tab_item_textView);
		if(textView != null) {
			textView.setText(tabName);
		}

		return tabItemView;
	}

	private void initListeners() {
	}

	private void initDatasForSystem() {
	}

	/**
	 * APP异常现场自动检测.
	 * 检测到异常时重新启动默认的入口界面并关闭现有界面.
	 * 
	 * @return 返回true表示有APP异常，请勿继续执行调用方法体余下的后序逻辑！
	 * @see MainApplication#appHealthCheckFlag
	 */
	private boolean appHealthCheckInvalid() {
		try {
			String eventName = this.getClass().getSimpleName();
			// -1 marks the fault state; any other value lets start-up continue normally.
			if(MainApplication.appHealthCheckFlag == -1) {
				Log.w(TAG, "【APP异常现场检查-主】已在" + eventName
						+ "中检测到APP异常现场，马上进入异常重启逻辑（即接力跳转到闪屏入口界面【第2/2步】）。。。");
				// APP异常开始
				Context context = MainApplication.getInstance();
				Intent intent = context.getPackageManager().getLaunchIntentForPackage(
						context.getPackageName());//这个才是桌面入口
				// NEW_TASK is required because the start uses the application context rather than
				// an activity; CLEAR_TOP clears activities above the entry if it is already in the
				// task.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				// systemExit with false finishes the tracked activities without a full exit; this
				// activity then finishes itself, since it is not yet added to AppManager at this
				// point.
				LoginActivity.systemExit(context, false);
				this.finish();

				return true;
			} else {
				Log.d(TAG, "【APP异常现场检查-主】在" + eventName + "中未检测到APP异常现场，什么也不需要做！（MainApplication.appHealthCheckFlag="+MainApplication.appHealthCheckFlag+"）");
			}
		} catch (Exception e) {
			// Any exception, e.g. a null launch intent, is logged and the check reports no fault,
			// so start-up continues.
			Log.w(TAG, e);
		}

		return false;
	}
	
	////////////////////////////////////////////////////////////////////////
	// 本服务绑定有关
	
	protected void doBindService() {
		// Bound through the application context with BIND_AUTO_CREATE, so the service is created
		// when needed; the instance arrives later in onServiceConnected.
		getApplicationContext().bindService(
				new Intent(getApplicationContext(), GeniusService.class), serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	protected void doUnbindService() {
		try {
			// Exceptions are swallowed, e.g. the IllegalArgumentException thrown when onCreate
			// returned early and the connection was never bound.
			getApplicationContext().unbindService(serviceConnection);
		} catch (Exception e) {
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast to GeniusService.LocalBinder works only for a binding within the same
			// process.
			boundService = ((GeniusService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			boundService = null;
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		doUnbindService();

		// On the early-return path of onCreate this activity was never added to AppManager.
		AppManager.getAppManager().removeActivity(this);
	}
}
