/*
 * Tells the user why runtime permissions are needed before AndPermission asks the system for them.
 * It uses a dialog that Back or an outside tap cannot close, and it passes the user's choice to
 * the RequestExecutor. PermissionManager.requestPermission creates one for each request.
 */
package com.sytanor.zeroyeareducation.rainbowchat.permission;

import android.content.Context;
import android.content.DialogInterface;

import com.sytanor.zeroyeareducation.R;
import com.eva.android.ToolKits;
import com.eva.android.widget.alert.AlertDialog;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;
import com.yanzhenjie.permission.runtime.Permission;

import java.text.MessageFormat;
import java.util.List;

/**
 * Runtime permission requires a custom prompt.
 */
public final class RuntimeRationale implements Rationale<List<String>> {
    @Override
    public void showRationale(final Context context, List<String> permissions, final RequestExecutor executor) {
        // Turns raw permission strings into readable names for the message.
        List<String> permissionNames = Permission.transformText(context, permissions);
        // Uses the same message text as PermissionManager.showSettingDialog, with the app name in
        // {0} and the permission names in {1}.
        String content = MessageFormat.format(context.getResources().getString(R.string.rb_permission_setting_content), ToolKits.getAppName(context), permissionNames);
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(R.string.rb_permission_setting_title)
                .setMessage(content)
                .setPositiveButton(R.string.rb_permission_setting_btn_go, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resumes the paused system request.
                        executor.execute();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ends the paused request without going on to the system prompt.
                        executor.cancel();
                    }
                })
                .show();
    }
}
