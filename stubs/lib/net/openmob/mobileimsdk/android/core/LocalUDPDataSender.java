/*
 * Replacement for the maker's IM SDK (not served by any registry): sends the app's packets over the
 * IM link of ClientCoreSDK.
 */
package net.openmob.mobileimsdk.android.core;

import android.content.Context;
import android.os.AsyncTask;

import net.openmob.mobileimsdk.android.ClientCoreSDK;
import net.openmob.mobileimsdk.server.protocal.Protocal;

public class LocalUDPDataSender {
	private static final LocalUDPDataSender instance = new LocalUDPDataSender();

	public static LocalUDPDataSender getInstance(Context context) {
		return instance;
	}

	/** Sends a data packet of type typeu to a user ("0" is the server); 0 when it went out. */
	public int sendCommonData(String dataContent, String toUserId, boolean qos, String fingerPrint, int typeu) {
		ClientCoreSDK sdk = ClientCoreSDK.getInstance();
		return sdk.send(new Protocal(Protocal.TYPE_COMMON_DATA, dataContent, sdk.getCurrentLoginUserId(), toUserId, qos, fingerPrint, typeu));
	}

	public int sendLoginout() {
		return ClientCoreSDK.getInstance().sendLogout();
	}

	/** Sends the login off the UI thread; fireAfterSendLogin gets 0 when it went out. */
	public static abstract class SendLoginDataAsync extends AsyncTask<Object, Integer, Integer> {
		protected Context context;
		protected String loginUserId;
		protected String loginToken;

		public SendLoginDataAsync(Context context, String loginUserId, String loginToken) {
			this.context = context;
			this.loginUserId = loginUserId;
			this.loginToken = loginToken;
		}

		@Override
		protected Integer doInBackground(Object... params) {
			ClientCoreSDK.getInstance().holdLoginResponse(true);
			return ClientCoreSDK.getInstance().sendLogin(loginUserId, loginToken);
		}

		@Override
		protected void onPostExecute(Integer code) {
			fireAfterSendLogin(code);
			ClientCoreSDK.getInstance().holdLoginResponse(false);
		}

		protected void fireAfterSendLogin(int code) {
		}
	}
}
