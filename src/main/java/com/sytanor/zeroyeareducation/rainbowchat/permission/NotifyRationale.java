/*
 * Shows a dialog that Back or an outside tap cannot dismiss, telling the user why the app needs
 * notification access, and passes the user's choice back to AndPermission through the
 * RequestExecutor. PermissionManager.requestNotification installs it as the rationale for its
 * notification request.
 */
package com.sytanor.zeroyeareducation.rainbowchat.permission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.sytanor.zeroyeareducation.R;
import com.eva.android.ToolKits;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import java.text.MessageFormat;

public class NotifyRationale implements Rationale<Void> {
    @Override
    public void showRationale(final Context context, Void data, final RequestExecutor executor) {
        // MessageFormat puts the app name into the {0} placeholder of the rationale text.
        String content = MessageFormat.format(context.getResources().getString(R.string.rb_message_notification_rationale), ToolKits.getAppName(context));
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(R.string.rb_permission_setting_title)
                .setMessage(content)
                .setPositiveButton(R.string.rb_permission_setting_btn_go, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Lets the paused request continue.
                        executor.execute();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stops the paused request instead of continuing it.
                        executor.cancel();
                    }
                })
                .show();
    }
}
