/*
 * Builds and shows simple AlertDialogs through static helpers, keeping at most one info dialog and
 * one permission dialog open at a time in two static fields. Each showInfoDialog variant and
 * showCancelableInfoDialog first cancels and clears the current info dialog, then builds a new
 * one, filling blank button labels and titles with fixed defaults before showing it.
 * cancelInfoDialog closes that same info dialog from outside. The permission dialog is tracked on
 * its own, so showing it leaves an info dialog open, and its two buttons either start a runtime
 * permission request through ActivityCompat or just close it.
 */
package com.sytanor.zeroyeareducation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

/**
 *AlertDialog工具类
 *可以显示标题的简单弹窗
 */
public class AlertDialogTools {
    /**
     * The info dialog currently on screen, shared by every caller and context because it is
     * static; each show call replaces it and cancelInfoDialog clears it.
     */
    private static AlertDialog infoDialog;
    /**
     * Separate slot for the permission dialog, cleared by either of its own buttons or by the next
     * showPermissionsDialog.
     */
    private static AlertDialog permissionDialog;
    /**
     * One-button dialog whose button has no listener, so pressing it only dismisses; cancelable is
     * left at the AlertDialog default, so back or an outside touch also closes it.
     */
    public static void showInfoDialog(Context context,String title,String message,String negativeText) {
        // Cancelling before replacing keeps a second call from stacking a new dialog over the old
        // one and losing the reference to it.
        if (null != infoDialog){
            infoDialog.cancel();
            infoDialog = null;
        }
        // A null or empty label falls back to "OK", e.g. negativeText "" gives a button labelled
        // OK.
        if (negativeText == null || negativeText.isEmpty()){
            infoDialog= new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setNegativeButton("OK",null).create();
        }else {
            infoDialog= new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setNegativeButton(negativeText,null).create();
        }
        // A null or empty title falls back to "Tips".
        if (title ==null || title.isEmpty()){
            infoDialog.setTitle("Tips");
        } else {
            infoDialog.setTitle(title);
        }
        // Only null skips the message; an empty string is still set as the message.
        if (null != message){
            infoDialog.setMessage(message);
        }
        infoDialog.show();

    }
    /**
     * Same dialog as above, but the button runs negativeClick and the dialog is made
     * non-cancelable.
     */
    public static void showInfoDialog(Context context,String title,String message,String negativeText,DialogInterface.OnClickListener negativeClick) {
        if (null != infoDialog){
            infoDialog.cancel();
            infoDialog = null;
        }

        if (negativeText == null ||negativeText.isEmpty()){
            infoDialog= new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setNegativeButton("OK",negativeClick).create();
        }else {
            infoDialog= new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setNegativeButton(negativeText,negativeClick).create();
        }
        if (title ==null || title.isEmpty()){
            infoDialog.setTitle("Tips");
        } else {
            infoDialog.setTitle(title);
        }
        if (null != message){
            infoDialog.setMessage(message);
        }
        // With cancel off, back and outside touches are ignored, so the button or cancelInfoDialog
        // is the only way out.
        infoDialog.setCancelable(false);
        infoDialog.show();
    }

    /**
     * Two-button, non-cancelable dialog; blank labels become "OK" and "Cancel", e.g. positiveText
     * "" and negativeText "No" give buttons OK and No. Unlike the two versions above it builds
     * with the context's own theme instead of the AppCompat alert style.
     */
    public static void showInfoDialog(Context context,String title,String message,
                                      String positiveText,DialogInterface.OnClickListener positiveClick,
                                      String negativeText,DialogInterface.OnClickListener negativeClick) {
        if (null != infoDialog){
            infoDialog.cancel();
            infoDialog = null;
        }

        boolean hasPositiveText = positiveText !=null && !positiveText.isEmpty();
        boolean hasNegativeText = negativeText !=null && !negativeText.isEmpty();
        boolean hasTitle = title !=null && !title.isEmpty();

        infoDialog= new AlertDialog.Builder(context)
                .setPositiveButton(hasPositiveText == false ? "OK" : positiveText,positiveClick)
                .setNegativeButton(hasNegativeText == false ? "Cancel" : negativeText,negativeClick).create();

        infoDialog.setTitle(hasTitle == false ? "Tips" : title);

        if (null != message){
            infoDialog.setMessage(message);
        }
        infoDialog.setCancelable(false);
        infoDialog.show();
    }

    /**
     * Same as the two-button version but without setCancelable(false), so back or an outside touch
     * closes it without calling either click listener.
     */
    public static void showCancelableInfoDialog(Context context,String title,String message,
                                      String positiveText,DialogInterface.OnClickListener positiveClick,
                                      String negativeText,DialogInterface.OnClickListener negativeClick) {
        if (null != infoDialog){
            infoDialog.cancel();
            infoDialog = null;
        }

        boolean hasPositiveText = positiveText !=null && !positiveText.isEmpty();
        boolean hasNegativeText = negativeText !=null && !negativeText.isEmpty();
        boolean hasTitle = title !=null && !title.isEmpty();

        infoDialog= new AlertDialog.Builder(context)
                .setPositiveButton(hasPositiveText == false ? "OK" : positiveText,positiveClick)
                .setNegativeButton(hasNegativeText == false ? "Cancel" : negativeText,negativeClick).create();

        infoDialog.setTitle(hasTitle == false ? "Tips" : title);

        if (null != message){
            infoDialog.setMessage(message);
        }

        infoDialog.show();
    }

    /**
     * Does nothing when no info dialog is shown, and never touches the permission dialog.
     */
    public static void cancelInfoDialog(){
        if (null != infoDialog){
            infoDialog.cancel();
            infoDialog = null;
        }
    }

    /**
     * requestCode comes back to activity's permission result
     * callback, so it must match the code checked there. activity is the one that makes the
     * request; context only builds the dialog.
     */
    public static void showPermissionsDialog(final Activity activity, Context context, final String[] permissions, String positiveText,
                                             String negativeText, String title, String message,final int requestCode) {
        if (null != permissionDialog){
            permissionDialog.cancel();
            permissionDialog = null;
        }

        boolean hasPositiveText = positiveText !=null && !positiveText.isEmpty();
        boolean hasNegativeText = negativeText !=null && !negativeText.isEmpty();
        boolean hasTitle = title !=null && !title.isEmpty();

        permissionDialog= new AlertDialog.Builder(context)
                .setPositiveButton(hasPositiveText == false ? "OK" : positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //去授权
                        ActivityCompat.requestPermissions(activity, permissions, requestCode);
                        // The request is fired before closing; closing and clearing the field lets
                        // the next showPermissionsDialog start fresh, and the outcome arrives
                        // later in the activity's result callback with requestCode.
                        permissionDialog.cancel();
                        permissionDialog = null;
                    }
                }).setNegativeButton(hasNegativeText == false ? "Cancel" : negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //不授权，只关闭弹窗
                        permissionDialog.cancel();
                        permissionDialog = null;
                    }
                }).create();
        permissionDialog.setTitle(hasTitle == false ? "Tips" : title);
        if (null != message){
            permissionDialog.setMessage(message);
        }
        // Non-cancelable, so the user must pick a button, and both buttons clear permissionDialog.
        permissionDialog.setCancelable(false);
        permissionDialog.show();
    }
}
