/*
 * Prepares a recorded temporary voice file for sending and records the message in the matching
 * chat. doSend runs beforeSend, which checks that the file exists and is long enough, then renames
 * it to duration_md5.amr. renameUseMD5 reports the new name through the Observer before beforeSend
 * returns true, and doSend stores that name in processedFileName. doSendLogic then plays the send
 * prompt and adds the message, with a new fingerprint, to a friend, temporary or group chat chosen
 * by usedFor.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendvoice;

import android.content.Context;
import android.util.Log;

import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.PromtHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_guest.utils.TChatDataHelper;
import com.eva.android.widget.WidgetUtils;
import com.eva.epc.common.file.FileHelper;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import net.openmob.mobileimsdk.server.protocal.Protocal;

/***
 * 执行发语音的准备工作，并将语音消息添加到对应的聊天中。
 *
 * 该类中默认的发送过程为：
 *   1、检查语音文件及时长，并用时长和MD5码重命名语音文件
 *   2、根据usedFor将语音消息添加到好友、临时或群组聊天中
 *
 */
public class SendVoiceProcessor
{
    private final static String TAG = SendVoiceProcessor.class.getSimpleName();

    private Context context = null;
    private String tempVoicePath = null;
    private String friendUid = null;  // 谁将收到这个语音
    private String usedFor = "";
    private long duration = 0;  // 语音时长
    /**
     * Set only by the observer in doSend. It holds the bare file name, without a directory.
     */
    private String processedFileName = null;

    public SendVoiceProcessor(Context context, String usedFor, String friendUid, String tempVoicePath, long duration)
    {
        this.context = context;
        this.usedFor = usedFor;
        this.friendUid = friendUid;
        this.tempVoicePath = tempVoicePath;
        this.duration = duration;
    }

    public void doSend()
    {
        // 执行发送前语音必要的处理
        if(beforeSend(context, tempVoicePath, duration, SendVoiceHelper.MIN_DURATION_FOR_SEND, new Observer(){
            @Override
            public void update(Observable observable, Object data)
            {
                // This runs inside renameUseMD5 before beforeSend returns true, so
                // processedFileName is already set when doSendLogic reads it.
                processedFileName = (String)data;
            }
        }))
        {
            // 执行实际的发送逻辑
            doSendLogic(context, friendUid, usedFor, processedFileName);
        }
    }

    /**
     * usedFor "0", "1" and "2" go to ChatDataHelper, TChatDataHelper and GChatDataHelper. With any
     * other value, the prompt still plays and a fingerprint is made, but no message is stored.
     */
    public static void doSendLogic(Context context, String fitendUid, String usedFor, String processedVoiceName)
    {
        // 声音提示消息已发送
        PromtHelper.voiceSendPromt(context);

        // 生成一个消息指纹，作为消息的唯一id
        String fingerPrint = Protocal.genFingerPrint();

        // 如果是发送给一个好友
        if("0".equals(usedFor))
        {
            // 尝试将发出去的语音消息持久保存到数据库中
            ChatDataHelper.addMsgItemToChat_TO_VOICE(context, fitendUid, processedVoiceName, fingerPrint);
        }
        else if("1".equals(usedFor))
        {
            // 尝试将发出去的语音消息持久保存到数据库中
            TChatDataHelper.addMsgItemToChat_TO_VOICE(context, fitendUid, processedVoiceName, fingerPrint);
        }
        else if("2".equals(usedFor))
        {
            // 尝试将发出去的语音消息持久保存到数据库中
            GChatDataHelper.addMsgItemToChat_TO_VOICE(context, fitendUid, processedVoiceName, fingerPrint);
        }
    }

    /**
     * 执行发送前语音必要的处理：检查文件是否存在、时长是否足够，并用时长和MD5码重命名文件。
     *
     * @param context 主要用于toast提示之用
     * @param tempVoicePath 要发送的临时语音文件路径
     * @param duration 语音文件的时长（单位：毫秒）
     * @param min_duration_for_send 如果录音时长小于x秒，系统将认为这是非法的
     * @param observer 回调观察类，通过其update()（其中arg参数类型为String）方法告之
     * 外界（当方法返回true时）重命名后的文件名——有了它后，才能接着执行发送流程中的后续步骤
     * @return 成功则返回true，否则false。
     */
    public static boolean beforeSend(final Context context, final String tempVoicePath, final long duration
            , long min_duration_for_send
            , Observer observer)
    {
        boolean result = false;

        try
        {
            // 文件不存在
            if(tempVoicePath == null || !new File(tempVoicePath).exists())
            {
                Log.w(TAG, "【SendVoice】要发送的声音文件" + tempVoicePath + "不存在，本地发送没有继续！");
                WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_file_not_exists), WidgetUtils.ToastType.INFO);
                return false;
            }

            // 时长太短的录音不发送
            if(duration / 1000 < min_duration_for_send)
            {
                Log.w(TAG,
                        "【SendVoice】要发送的声音文件" + tempVoicePath + "时长太短duration=" + duration
                        + "毫秒(MIN=1秒)，本地发送没有继续！");
                WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_is_small), WidgetUtils.ToastType.INFO);
                return false;
            }

            // 用时长和MD5码重命名
            if(renameUseMD5(new File(tempVoicePath), duration, observer))
            {
                Log.d(TAG, "【SendVoice】要发送的声音文件重命名完成.");
                result = true;
            }
            else
            {
                Log.e(TAG, "【SendVoice】要发送的声音文件重命名失败！");
                WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_rename_faild), WidgetUtils.ToastType.INFO);
                return false;
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "【SendVoice】声音文件发送前处理的过程中出错了！", e);
            WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_send_faild), WidgetUtils.ToastType.INFO);
        }

        return result;
    }

    /**
     * 对临时录音文件的重命名操作。<br>
     *
     * @param srcFile 要重命名的临时录音文件
     * @param duration 录音时长（单位：毫秒）
     * @return true表示重命名成功，否则失败
     */
    public static boolean renameUseMD5(File srcFile, long duration, Observer observer)
    {
        boolean result = false;

        try
        {
            // 读取临时文件数据，用于计算MD5
            byte[] bytes = null;
            try
            {
                // The whole file is read into memory to compute the MD5. A read error or an
                // OutOfMemoryError returns false without a rename.
                bytes = FileHelper.readFileWithBytes(srcFile);
            }
            catch(Exception e)
            {
                Log.e(TAG, "【SendVoice】尝试将声音临时文件数据读取出来时出错了，" + e.getMessage() + "，上传将不能继续！", e);
                return false;
            }
            catch(OutOfMemoryError e)
            {
                Log.e(TAG, "【SendVoice】将声音文件数据读取到内存时内存溢出了，上传没有继续！", e);
                return false;
            }

            if(bytes == null)
                return false;

            // 计算临时文件的MD5码
            String md5Code = getTempFileMD5(bytes);
            // MD5假定是不为空的有效值
            if(md5Code != null)
            {
                // For example, 4200 ms gives "4200_" followed by the MD5 string and ".amr", so
                // equal recordings of equal length get the same name.
                String newCompressedFileName = SendVoiceHelper.constructVoiceFileName(duration, md5Code);

                File newCompressedFile = null;
                try
                {
                    // 用时长和MD5码重命名文件
                    newCompressedFile = new File(srcFile.getParent() + "/" + newCompressedFileName);
                    // The new file stays in the same directory as the source, so only the name is
                    // passed to the observer.
                    srcFile.renameTo(newCompressedFile);

                    if(observer != null)
                        observer.update(null, newCompressedFile.getName());

                    result = true;
                }
                catch(Exception e)
                {
                    Log.e(TAG, "【SendVoice】将临时文件" + srcFile + "重命名失败了，上传将不能继续！", e);

                    // If building or renaming throws, deleting the target file is tried, and any
                    // error from that delete is ignored.
                    try
                    {
                        newCompressedFile.delete();
                    }
                    catch (Exception e2)
                    {}
                }
            }
            else
                return false;

        }
        catch (Exception e)
        {
            Log.e(TAG, "【SendVoice】尝试将声音临时文件数据读取出来时出错了，" + e.getMessage() + "，上传将不能继续！", e);
        }
        catch(OutOfMemoryError e)
        {
            Log.e(TAG, "【SendVoice】将声音文件数据读取到内存时内存溢出了，上传没有继续！", e);
        }

        return result;
    }

    /**
     * Returns null when the MD5 calculation throws. renameUseMD5 treats that null as a failure.
     */
    private static String getTempFileMD5(byte[] fileData)
    {
        try
        {
            return FileHelper.getFileMD5(fileData);
        }
        catch (Exception e)
        {
            Log.w(TAG, "【SendVoice】计算MD5码时出错了，" + e.getMessage(), e);
        }

        return null;
    }
}
