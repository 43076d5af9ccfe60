/*
 * Builds and parses voice file names of the form duration_name.amr, resolves the directory for
 * sent voice files on external storage, builds the server download URL, and uploads a recorded
 * file in the background. processVoiceUpload first calls the delegate's processing(). Then,
 * depending on the checks and on the async task's outcome, it calls processOk or processFaild. The
 * file name built here is the same name that the upload sends as the file_name field.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendvoice;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.profile.voice.UploadPVoiceHelper;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpFileUploadHelper;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ServerConfig;
import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.android.widget.WidgetUtils;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.io.File;
import java.util.HashMap;

/**
 * 语音留言功能的工具类。
 *
 */
public class SendVoiceHelper
{
    private static final String TAG = SendVoiceHelper.class.getSimpleName();

    /** 临时的语音留言文件名称前缀 */
    public static final String TEMP_VOICE_FILE_NAME_PREFIX = "temp_";
    /** 最大1小时（=1 * 60 * 60 * 1000 ms） */
    public static final long MAX_TIME_FOR_OLD_VOICE_FILE = 1 * 60 * 60 * 1000;

    /**
     * 发送语音时的时长最小值，单位：秒。
     */
    public static final long MIN_DURATION_FOR_SEND = 1;
    /**
     * 发送语音时的时长最大值，单位：毫秒。
     */
    public static final long MAX_DURATION_FOR_SEND = 60 * 1000;

    /**
     * 根据指定的文件名生成语音留言录音的保存文件名。<br>
     * 即在无后缀文件名后加上语音文件扩展名".amr"。<br>
     *
     * @param fileNameNoExt 用于作为生成后的文件名的、有意义的无后缀文件名称
     * @return 生成的文件名，参数为null时返回null
     */
    public static String constructVoiceFileName(String fileNameNoExt)
    {
        // A null base name gives null rather than a name like "null.amr".
        if (fileNameNoExt == null)
        {
            Log.w(TAG, "无效的参数：fileNameNoExt == null!");
            return null;
        }
        // For example, "abc" becomes "abc.amr".
        return fileNameNoExt + ".amr";
    }

    /**
     * 根据指定的“时长”（单位：毫秒）和“MD5”生成语音留言的文件名称，
     * 格式为：时长_文件名.amr。
     *
     * @param duration 作为语音录音时长的时长（单位：毫秒）
     * @param fileNameNoExt 用于作为生成后的文件名的、有意义的无后缀文件名称
     * @return 生成的文件名，fileNameNoExt为null时返回null
     */
    public static String constructVoiceFileName(long duration, String fileNameNoExt)
    {
        if (fileNameNoExt == null)
        {
            Log.w(TAG, "无效的参数：fileNameNoExt == null!");
            return null;
        }
        // For example, duration 3500 and "abc" give "3500_abc.amr". The duration comes first, so
        // an underscore inside the base name does not break parsing.
        return String.valueOf(duration) + "_" + fileNameNoExt + ".amr";
    }

    /**
     * 从 {@link #constructVoiceFileName(long, String)} 中生成的语音文件名里提取出时长。
     *
     * @param voiceFileName 语音文件名
     * @return 提取出来的语音文件时长（单位：秒）
     */
    public static int getDurationFromVoiceFileName(String voiceFileName)
    {
        // 0 is returned when the name is null, has no underscore, or has a prefix that is not a
        // number.
        int duration = 0;
        if (voiceFileName != null && voiceFileName.contains("_"))
        {
            // 原文件名中格式是：时长_文件名.amr
            String durationStr = voiceFileName.substring(0, voiceFileName.indexOf("_"));
            // Only the text before the first underscore is parsed. For example, "3500_abc.amr"
            // gives "3500", and 3500 / 1000 truncates to 3 seconds.
            try
            {
                // 只取整数（单位：秒）
                duration = (int) (Long.parseLong(durationStr)/ 1000);
            }
            catch (Exception _e){}
        }

        return duration;
    }

    /**
     * 本地发出的语音留言的保存目录（绝对路径），以"/"结尾。
     *
     * @return 本地发出的语音留言的保存目录，以"/"结尾；SD卡不可用时返回null
     */
    public static String getSendVoiceSavedDirHasSlash(Context ctx)
    {
        String resultDir = getSendVoiceSavedDir(ctx);

        // A null directory stays null instead of becoming the string "null/".
        return resultDir==null?null:(resultDir + "/");
    }

    /**
     * 本地发出的语音留言的保存目录（绝对路径），SD卡不可用时返回null。
     */
    public static String getSendVoiceSavedDir(Context ctx)
    {
        String resultDir = null;

        // The path is a fixed hidden subfolder of the external storage root. This method does not
        // create the folder; it only returns null when the storage root is missing.
        File sdCard = Environment.getExternalStorageDirectory();
        if (sdCard != null && sdCard.exists())
            resultDir = sdCard.getAbsolutePath() + "/.rainbowchatx_pro/voice";

        return resultDir;
    }

    /**
     * 构造并生成服务器端语音文件的下载URL。
     *
     * @param ctx
     * @param voiceFineName 语音文件名
     * @param needDump 文件下载后是否需要服务器立即删除掉
     * @return 下载URL，本地用户信息不存在时返回null
     */
    public static String getVoiceDownloadURL(Context ctx, String voiceFineName, boolean needDump)
    {
        String serverDownLoadURL = null;

        // Without a logged-in local user there is no uid to put in the query, so null is returned.
        // needDump is sent as "1" or "0".
        if(MainApplication.getInstance(ctx).getIMClientManager().getLocalUserInfo() != null)
            serverDownLoadURL = ServerConfig.HTTP_ROOT + "/BinaryDownloader?action=voice_d&user_uid="+MainApplication.getInstance(ctx).getIMClientManager().getLocalUserInfo().getUser_uid()+"&file_name="+voiceFineName+"&need_dump="+(needDump?"1":"0");

        return serverDownLoadURL;
    }

    /**
     * 处理语音文件上传（上传到文件服务器）的“异步流程”。<br>
     * <p>
     * 本方法只是方便快速将文件从本地上传到服务器，并不会直接操作UI。本方法里实现了统一的回调机制，
     * 即提供了resultDelegate参数，以便用户注册自已业务的回调处理方法。
     * </p>
     * <p>
     *   结果，{@link ChatMsgEntity.SendStatusSecondaryResult}待实现的情况如下：<br>
     *   {@link ChatMsgEntity.SendStatusSecondaryResult#processing()} -> 上传中;<br>
     *   {@link ChatMsgEntity.SendStatusSecondaryResult#processOk()} -> 上传成功;<br>
     *   {@link ChatMsgEntity.SendStatusSecondaryResult#processFaild()} -> 上传失败。<br>
     * </p>
     *
     * @param context 上下文对象，须为Activity，用于提示及执行异步上传任务
     * @param tempVoiceFileName 要上传的语音留言文件名
     * @param resultDelegate 本文件上传结果的回调处理方法，如果没有需要在结果处理时进行相关处理的话，可以为null
     * @param isMyVoice true表示本次操作目的是修改“我的语音介绍”，否则是修改“发语音给好友”
     */
    public static void processVoiceUpload(final Context context
            , final String tempVoiceFileName
            , final ChatMsgEntity.SendStatusSecondaryResult resultDelegate
            , final boolean isMyVoice)
    {
        // processing() is reported before any check, so a caller always sees it, even for a null
        // file name.
        if(resultDelegate != null)
            resultDelegate.processing();

        // A null name cannot locate a file, so the call fails at once.
        if(tempVoiceFileName == null)
        {
            Log.d(TAG, "【SendVoice】要上传的语音留言文件名居然是null!");

            if(resultDelegate != null)
                resultDelegate.processFaild();
            return;
        }

        // isMyVoice chooses both the local directory used here and the server endpoint used below.
        // The two choices must stay paired.
        try
        {
            // 要上传的语音文件路径
            File file = new File((isMyVoice ? UploadPVoiceHelper.getSendVoiceSavedDirHasSlash(context) : SendVoiceHelper.getSendVoiceSavedDirHasSlash(context)) + tempVoiceFileName);

            // 文件大小
            long fileSize = 0;
            try
            {
                // Files larger than 1048576 bytes (1 MB) are rejected with a warning toast and
                // processFaild. If getting the length throws, the error is only logged and the
                // upload still goes ahead.
                fileSize = file.length();
                // 允许上传的最大语音文件大小：1MB
                long maxVoiceFileSize = 1048576L;

                // 要上传的语音大小超过了限制就直接发出“语音太大”的提示，无需再真正上传
                if(fileSize > maxVoiceFileSize)
                {
                    WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_is_so_big)
                            , WidgetUtils.ToastType.WARN);

                    Log.e(TAG, "【SendVoice】要发送的语音留言大小大于" + maxVoiceFileSize + "字节，上传（到服务端）没有继续！");

                    if(resultDelegate != null)
                        resultDelegate.processFaild();
                    return;
                }
            }
            catch(Exception e)
            {
                Log.e(TAG, "【SendVoice】尝试将音留言临时文件数据读取出来时出错了，" + e.getMessage() + "，上传将不能继续！", e);
            }

            // 组织参数，然后开始真正实行POST上传
            RosterElementEntity localUserInfo = MainApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
            Log.d(TAG, "【SendVoice】========================filePath=" + file.getAbsolutePath());
            // The context is cast to Activity. A non-Activity context throws, and the outer catch
            // turns that into processFaild. The four execute arguments must keep the order that
            // doInBackground reads: file name, user uid, absolute path, URL.
            if(localUserInfo != null)
            {
                // 异步执行多线程POST上传
                new VoiceUploadAsync((Activity)context)
                {
                    // Runs from onPostExecuteImpl after a true upload result.
                    protected void afterSucess()
                    {
                        if(resultDelegate != null)
                            resultDelegate.processOk();
                    }

                    protected void afterFaild()
                    {
                        if(resultDelegate != null)
                            resultDelegate.processFaild();
                    }
                }.execute(tempVoiceFileName, localUserInfo.getUser_uid(), file.getAbsolutePath()
                        , isMyVoice?ServerConfig.HTTP_ROOT + "/MyVoiceUploader":ServerConfig.HTTP_ROOT + "/MsgVoiceUploader");
            }
            else if(resultDelegate != null)
                resultDelegate.processFaild();
        }
        catch (Exception e)
        {
            // Any unexpected exception in the setup reports failure and ends the call.
            if(resultDelegate != null)
                resultDelegate.processFaild();

            Log.e(TAG, "【SendVoice】出错了。", e);

            return;
        }
    }

    /**
     * 上传语音文件用的异步任务。
     *
     */
    private static abstract class VoiceUploadAsync extends DataLoadingAsyncTask<Object, Integer, Boolean>
    {
        public VoiceUploadAsync(Activity aContext)
        {
            super(aContext, false);
        }

        protected abstract void afterSucess();

        protected abstract void afterFaild();

        /**
         * Any bad argument makes the task return false, and that is later reported through
         * afterFaild.
         */
        @Override
        protected Boolean doInBackground(Object... params)
        {
            Boolean result = false;

            // Exactly four arguments are accepted. Any other count is logged, and false is
            // returned.
            if(params != null && params.length == 4)
            {
                String fileName = (String)params[0];
                String localUserUid = (String)params[1];
                String filePath = (String)params[2];
                String serverURL = (String)params[3];

                if(fileName != null && localUserUid != null && filePath != null && serverURL != null)
                {
                    // The server receives the uploader's uid and the target file name as form
                    // fields, together with the file at filePath.
                    HashMap<String, String> uploadingParams = new HashMap<String, String>();
                    uploadingParams.put("user_uid", localUserUid);
                    uploadingParams.put("file_name", fileName);

                    result = HttpFileUploadHelper.uploadFile(filePath, fileName, serverURL, uploadingParams);
                }
                else
                    Log.e(VoiceUploadAsync.class.getSimpleName(), "无效的参数：fileName="+fileName
                            +", localUserUid="+localUserUid+", filePath="+filePath+", serverURL="+serverURL);
            }
            else
                Log.e(VoiceUploadAsync.class.getSimpleName(), "无效的参数个数："+(params!=null?params.length:0));

            return result;
        }

        @Override
        protected void onPostExecuteImpl(Object result)
        {
            // A null result calls neither callback, so the delegate gets no final status in that
            // case.
            if(result != null)
            {
                boolean success = (Boolean)result;
                if (success)
                    afterSucess();
                else
                    afterFaild();
            }
        }
    }
}
