/*
 * Static helpers for email checks, Gson JSON text, dp-to-pixel sizes, TextView icons, toasts,
 * rounded-corner bitmaps and file MD5. They share no state except the compiled email pattern, and
 * each call stands alone. The fatal-error toast is posted to the main looper, so it may be called
 * from any thread.
 */
package com.sytanor.zeroyeareducation.rainbowchat.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.eva.epc.common.file.FileHelper;
import com.google.gson.Gson;

import java.io.File;
import java.util.regex.Pattern;

/**
 * 本APP的常用工具方法。
 */
public class ToolKits
{
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	public static boolean isEmail(String text)
	{
		// Null gives false instead of an exception.
		return text != null && EMAIL.matcher(text).matches();
	}

	/** 对象的JSON文本，null时为null */
	public static String toJSON(Object obj)
	{
		return obj == null ? null : new Gson().toJson(obj);
	}

	public static long getTimeStamp()
	{
		return System.currentTimeMillis();
	}

	public static int dip2px(Context context, int dp)
	{
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
		// plus 0.5 is 5.0, which casts to 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** 设置TextView左侧的小图标 */
	public static void setDrawLeft(Context context, int drawableResId, TextView view)
	{
		Drawable d = context.getResources().getDrawable(drawableResId);
		// setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are
		// first set to its intrinsic size.
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		view.setCompoundDrawables(d, null, null, null);
	}

	/** 成功或失败的提示 */
	public static void showCommonTosat(Activity activity, boolean ok, int strResId, int duration)
	{
		// A duration of 0 gives a short toast; any other value gives a long one.
		Toast.makeText(activity, activity.getString(strResId), duration == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
	}

	/** 本地用户信息丢失等无法继续的错误：提示重新登录（可在任何线程调用） */
	public static void fetalErrorAlert(final Context context)
	{
		// A toast must be shown from the main thread, so it is posted to the main looper instead
		// of being shown on the caller's thread.
		new Handler(Looper.getMainLooper()).post(() ->
				Toast.makeText(context, "APP出现了未知异常，请退出后再重新登录！", Toast.LENGTH_LONG).show());
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx)
	{
		if (bitmap == null)
			return null;
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		// The rounded rectangle drawn first acts as a mask. SRC_IN keeps the bitmap's pixels only
		// where that mask is, so the corners of the ARGB_8888 output stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	public static String getFileMD5(String path) throws Exception
	{
		return FileHelper.getFileMD5(new File(path));
	}
}
