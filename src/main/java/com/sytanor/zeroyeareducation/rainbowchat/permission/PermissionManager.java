/*
 * Wraps AndPermission so callers can ask for runtime permissions and get the result through
 * java.util.Observer callbacks. The typed helpers build the permission array, and all but the
 * storage helper supply a fallback denied observer that toasts the refused names; every helper
 * then calls requestPermission. That method uses RuntimeRationale when the library asks for a
 * rationale. It turns raw permission strings into display names and passes them to the granted or
 * denied observer with a null Observable. A permanent denial can lead on to showSettingDialog and
 * setPermission, and requestNotification runs a separate notification flow with NotifyRationale.
 */
package com.sytanor.zeroyeareducation.rainbowchat.permission;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

import com.sytanor.zeroyeareducation.R;
import com.eva.android.ToolKits;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class PermissionManager {
    private final static String TAG = PermissionManager.class.getSimpleName();
    private final static int REQUEST_CODE_SETTING = 7001; //SDK permission setting page requestCode.

    /**
     * Asks for read and write external storage. obsOnDenied is passed on unchanged, so if it is
     * null a denial gives no callback and only the optional settings dialog can follow.
     */
    public static void requestPermission_STORAGE(Activity activity, Observer obsOnGranted, Observer obsOnDenied, boolean showSettingIfDenied) {
        requestPermission(activity, obsOnGranted, obsOnDenied, showSettingIfDenied,Permission.READ_EXTERNAL_STORAGE, Permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Asks for camera and microphone in one request and always offers the settings dialog after a
     * permanent denial.
     */
    public static void requestPermission_CAMERA_$_RECORD_AUDIO(final Activity activity, Observer obsOnGranted, Observer obsOnDenied) {
        String[] permissions = {Permission.CAMERA, Permission.RECORD_AUDIO};
        if(obsOnDenied == null) {
            // This fallback is used only when the caller gives no denied observer, and it logs and
            // toasts the refused permission names.
            obsOnDenied = new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    List<String> data = (List<String>) arg;
                    // arg is the list of display names built in requestPermission, and
                    // MessageFormat puts that list's bracketed toString form into placeholder {0}.
                    String content = MessageFormat.format(activity.getResources().getString(R.string.rb_permission_fail_to_cancel), data);
                    Log.w(TAG, "[动态权限onDenied]" + content);
                    WidgetUtils.showToastLong(activity, content, WidgetUtils.ToastType.WARN);
                }
            };
        }

        requestPermission(activity, obsOnGranted, obsOnDenied, true, permissions);
    }

    /**
     * Same pattern as the camera-and-audio helper, for the camera alone, with the same fallback
     * denied observer.
     */
    public static void requestPermission_CARMERA(final Activity activity, Observer obsOnGranted, Observer obsOnDenied) {
        String[] permissions = {Permission.CAMERA};
        if(obsOnDenied == null) {
            obsOnDenied = new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    List<String> data = (List<String>) arg;
                    String content = MessageFormat.format(activity.getResources().getString(R.string.rb_permission_fail_to_cancel), data);
                    Log.w(TAG, "[动态权限onDenied]" + content);
                    WidgetUtils.showToastLong(activity, content, WidgetUtils.ToastType.WARN);
                }
            };
        }

        requestPermission(activity, obsOnGranted, obsOnDenied, true, permissions);
    }

    /**
     * Same pattern for the microphone alone.
     */
    public static void requestPermission_RECORD_AUDIO(final Activity activity, Observer obsOnGranted, Observer obsOnDenied) {
        String[] permissions = {Permission.RECORD_AUDIO};
        if(obsOnDenied == null) {
            obsOnDenied = new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    List<String> data = (List<String>) arg;
                    String content = MessageFormat.format(activity.getResources().getString(R.string.rb_permission_fail_to_cancel), data);
                    Log.w(TAG, "[动态权限onDenied]" + content);
                    WidgetUtils.showToastLong(activity, content, WidgetUtils.ToastType.WARN);
                }
            };
        }

        requestPermission(activity, obsOnGranted, obsOnDenied, true, permissions);
    }

    /**
     * Request permissions.
     * @param activity activity
     * @param obsOnGranted callback if authorization granted
     * @param obsOnDenied callback if authorization denied
     * @param showSettingIfDenied when denied, whether or not for you to open the permission setting page
     * @param permissions list of permissions that how and if they will be granted
     */
    public static void requestPermission(final Activity activity, final Observer obsOnGranted, final Observer obsOnDenied, final boolean showSettingIfDenied, String... permissions){
        // Display names of everything requested are worked out once here for the log lines. The
        // callbacks below use names for the permissions the library reports in each result
        // instead.
        final List<String> permissionNames = Permission.transformText(activity, permissions);
        AndPermission.with(activity)
                .runtime()
                .permission(permissions)
                .rationale(new RuntimeRationale())
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        Log.i(TAG, "[动态权限onGranted]权限" + Arrays.toString(permissionNames.toArray()) + "获取成功。");
                        // Observers get readable names, not raw permission strings.
                        List<String> groupNames = Permission.transformText(activity, permissions);
                        if(obsOnGranted != null) {
                            obsOnGranted.update(null, groupNames);
                        }
                    }
                })
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        Log.e(TAG, "[动态权限onDenied]权限" + Arrays.toString(permissionNames.toArray()) + "获取失败！");
                        List<String> groupNames = Permission.transformText(activity, permissions);
                        if(obsOnDenied != null) {
                            // The denied observer runs before any settings dialog is shown.
                            obsOnDenied.update(null, groupNames);
                        }
                        if (showSettingIfDenied) {
                            // Only permissions refused with "don't ask again" lead to the settings
                            // dialog, because a plain denial can still be asked again later.
                            if (AndPermission.hasAlwaysDeniedPermission(activity, permissions)) {
                                showSettingDialog(activity, permissions);
                            }
                        }
                    }
                })
                .start();
    }

    /**
     * Display the authorization dialog box if user denied the permission request and select "Don't ask again".
     */
    public static void showSettingDialog(final Activity context, final List<String> permissions) {
        // The message holds the app name in {0} and the display names of the refused permissions
        // in {1}. Cancel only closes the dialog.
        List<String> permissionNames = Permission.transformText(context, permissions);
        String content = MessageFormat.format(context.getResources().getString(R.string.rb_permission_setting_content), ToolKits.getAppName(context), permissionNames);
        new AlertDialog.Builder(context)
                .setTitle(R.string.rb_permission_setting_title)
                .setMessage(content)
                .setPositiveButton(R.string.rb_permission_setting_btn_go, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setPermission(context);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Set the permission.
     * The app information page is displayed by default.
     */
    public static void setPermission(Activity activity) {
        // Opens the system permission settings page for this app, and this method does not read
        // what the user changes there.
        AndPermission.with(activity)
                .runtime()
                .setting()
                .start(REQUEST_CODE_SETTING);
    }

    /**
     * Request system notification permission...
     */
    public static void requestNotification(final Activity activity) {
        // Asks for notification access, with NotifyRationale explaining the need first. A grant is
        // only logged and a denial is logged and shown as an error toast. No observer is involved,
        // so the caller gets no result back.
        AndPermission.with(activity)
                .notification()
                .permission()
                .rationale(new NotifyRationale()) // delegate to show the rationale
                .onGranted(new Action<Void>() {
                    @Override
                    public void onAction(Void permissions) {
                        Log.i(TAG, "[动态权限onGranted]系统通知权限获取成功。");
                    }
                })
                .onDenied(new Action<Void>() {
                    @Override
                    public void onAction(Void permissions) {
                        String tips = activity.getResources().getString(R.string.rb_message_notification_fail);
                        Log.e(TAG, "[动态权限onDenied]"+tips);
                        WidgetUtils.showToastLong(activity, tips, WidgetUtils.ToastType.ERROR);
                    }
                })
                .start();
    }

}
