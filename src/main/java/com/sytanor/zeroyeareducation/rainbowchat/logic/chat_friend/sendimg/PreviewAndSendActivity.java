/*
 * Previews an image chosen for sending and, when the function button is pressed, recompresses the
 * displayed bitmap into its source file, moves that file into the send directory under a name
 * built from the MD5 of its bytes, and then adds an image message to one of three chat kinds.
 * fireOpr drives the chain: decreaseAndRenameSize saves the bitmap, renameUseMD5 hashes and moves
 * the file, and an Observer hands the new name back into processedFileName. doSendLogic reads that
 * field only after the chain returns true, and the activity finishes either way.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendimg;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_guest.utils.TChatDataHelper;
import com.eva.android.BitmapHelper;
import com.eva.android.UriToFileHelper;
import com.eva.android.widget.ImageViewActivity;
import com.eva.android.widget.WidgetUtils;
import com.eva.epc.common.file.FileHelper;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import net.openmob.mobileimsdk.server.protocal.Protocal;

/**
 * 图片预览Activity，同时提供发送按钮，便于用户确认。
 * 此Activity专用于将要发送的图片预览并可确认发送用，其即完成一张图片的生成逻辑，下一步就是发送了。
 */
public class PreviewAndSendActivity 
	extends ImageViewActivity
{
	private final static String TAG = PreviewAndSendActivity.class.getSimpleName();
	
	/** 用于聊聊的图片 */
	public final static String USED_FOR_LOVER$CHAT = "0";
	/** 用于临时会话的图片 */
	public final static String USED_FOR_TEMP$CHAT = "1";
	/** 用于群聊的图片 */
	public final static String USED_FOR_BBS$CHAT = "2";
	
	/**
	 * Passed to BitmapHelper.saveBitmapToFile as the compression quality, within the documented
	 * range 0 to 100.
	 */
	private final int COMPRESS_QUALITY = 75;
	/**
	 * Stays null until renameUseMD5 succeeds and the observer in fireOpr stores the bare file name
	 * here.
	 */
	private String processedFileName = null;
	
	@Override
	protected void initViews()
	{
		super.initViews();
		
		setTitle($$(R.string.chat_sendpic_preview_and_send_title));
		
		getFunctionBarLayout().setVisibility(View.VISIBLE);
		// TODO：换变量名字
		getFunctionButton1().setVisibility(View.VISIBLE);
		getFunctionButton1().setText(getString(R.string.chat_sendpic_image_view_sendpic));
		mBtnSavePicToGalery.setVisibility(View.GONE);				
	}

	@Override
	protected void fireOpr()
	{
		// renameUseMD5 calls update synchronously, so by the time decreaseAndRenameSize returns
		// true this field already holds the new name.
		Observer l = new Observer()
		{
			@Override
			public void update(Observable o, Object data)
			{
				processedFileName = (String)data;
			}
		};
		
		// TODO: 是否需要发送图片前显示个提示？
		
		// TODO: 最好能异步处理？
		
		if(!decreaseAndRenameSize(this, mImageDataType, mImageDataSrc, mBmOriginalForView, COMPRESS_QUALITY, l))
		{
			WidgetUtils.showToast(this, $$(R.string.chat_sendpic_preview_and_send_compressfailed),WidgetUtils.ToastType.WARN);
		}
		else
		{
			doSendLogic(this, mExData1, mExData2, processedFileName);
		}
		
		// Runs on both branches, so a failed compression closes the preview after the warning
		// toast.
		finish();
	}
	
	/**
	 * 图片最终文件名字已计算好后，具体的发送逻辑。
	 * 
	 * @param friendIdOrGid 聊天对象id（可能是一个群id或用户id）
	 * @param usedFor 用于什么场景的图片
	 * @param processedFileName 临时文件md5处理后的文件唯一标识名（仅是文件名，不包括路径）
	 */
	public static void doSendLogic(Context context, String friendIdOrGid, String usedFor, String processedFileName)
	{
		// 判断此图片到底用于什么场景
		// TODO: 为写方便，细节随后再添
    	String fp = Protocal.genFingerPrint();
		// The constant is on the left of equals, so a null or unknown usedFor matches no branch
		// and no message is added, though a fingerprint is still generated. The same fingerprint
		// goes to whichever helper is chosen.
		if(USED_FOR_LOVER$CHAT.equals(usedFor))
		{
			ChatDataHelper.addMsgItemToChat_TO_IMAGE(context, friendIdOrGid, processedFileName, fp);
		}
		else if(USED_FOR_TEMP$CHAT.equals(usedFor))
		{
			TChatDataHelper.addMsgItemToChat_TO_IMAGE(context, friendIdOrGid, processedFileName, fp);
		}
		else if(USED_FOR_BBS$CHAT.equals(usedFor))
		{
			GChatDataHelper.addMsgItemToChat_TO_IMAGE(context, friendIdOrGid, processedFileName, fp);
		}
	}
	
	/**
	 * 对图像进行质量压缩，再对压缩后的图像采用MD5的方式进行文件重命名。
	 * 注意：此方法涉及到网络（上传）之前的本地文件处理，所以必须在线程中调用运行才好。
	 * 
	 * @param context 用于在oom时显示toast之用
	 * @param imageDataType 数据来源分类：0表示imageDataSrc是文件路径，1表示imageDataSrc是Uri字符串
	 * @param imageDataSrc 当imageDataType==0时，本参数是要预览的图片的绝对文件路径；当imageDataType==1时是图片的Uri
	 * @param cachedBitmap 要保存的原始Bitmap对象
	 * @param quality 压缩质量(取值范围0~100)
	 * @param observer 如果文件重命名成功，本参数用于通知“重命名后的文件名”
	 * @return true表示文件压缩并重命名成功（并且处理后的新文件名也将通过observer的data参数一并被传回），否则返回false
	 */
	public static boolean decreaseAndRenameSize(Context context, int imageDataType, String imageDataSrc, Bitmap cachedBitmap, int quality, Observer observer)
	{
		// Without a bitmap there is nothing to save, so the source file is left untouched.
		if(cachedBitmap == null)
			return false;
		
		boolean res = false;
		
		// 待保存压缩Bitmap的目标文件
		File savedPath = null;
		try
		{
			// Any type other than 0 or 1 only logs a warning, which leaves savedPath null, and the
			// method returns false.
			if(imageDataType == 0)
			{
				savedPath = new File(imageDataSrc);
			}
			else if(imageDataType == 1)
			{
				// If the Uri cannot be resolved to a file, a null result is handled by the null
				// check on savedPath.
				savedPath = UriToFileHelper.uri2File(context, Uri.parse(imageDataSrc));
			}
			else
			{
				Log.w(TAG, "无效的imageDataType="+imageDataType);
			}
			
			if(savedPath != null)
			{
				// The file at the source path is overwritten with the recompressed bitmap before
				// it is renamed, so the hash covers the compressed bytes.
				if(BitmapHelper.saveBitmapToFile(cachedBitmap, quality, savedPath))
				{
					Log.d(TAG, "【SendPic】质量压缩完成，压缩质量为："+quality+", 临时文件保存路径是："+savedPath);
					
					if(renameUseMD5(context, savedPath, observer))
					{
						Log.d(TAG, "【SendPic】要发送的图片重命名完成.");
						res = true;
					}
					else
					{
						Log.e(TAG, "【SendPic】要发送的图片重命名失败！");
					}
				}
				else
				{
					Log.w(TAG, "【SendPic】质量压缩失败！！！压缩质量为："+quality+", 将要保存路径是："+savedPath);
				}
			}
			else
			{
				Log.e(TAG, "【SendPic】质量压缩时，压缩完成后将要保存的路径居然是null ？！savedPath="+savedPath);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG , "【SendPic】降低图片质量的过程中出错了！", e);
		}

		return res;
	}
	
	/**
	 * 修改图片文件名为当前文件内容的md5方式。
	 * 注意：此方法涉及到网络（上传）之前的本地文件处理，所以必须在线程中调用运行才好。
	 * 
	 * @param context 用于在oom时显示toast之用
	 * @param sourcePath 要重命名的图片文件
	 * @param observer 重命名成功后用于通知新的文件名
	 * @return true表示重命名成功，否则返回false
	 */
	private static boolean renameUseMD5(Context context, File sourcePath, Observer observer)
	{
		boolean res = false;
		
		File newFile = null;
		try
		{
			// 读取文件内容时可能会内存溢出，所以此处需要增加oom异常处理
			
			// 读取文件以便进行MD5以便准备重命名
			byte[] buf = FileHelper.readFileWithBytes(sourcePath);
			// A null read leaves res false and, unlike an out-of-memory failure, shows no toast.
			if(buf != null)
			{
				// 计算MD5
				String md5 = getTempFileMD5(buf);
				if(md5 != null)
				{
					// 按MD5方式重命名
					String newPicName = SendImageHelper.constructImageFileName(md5);
					
					try
					{
						// The renamed file goes to the send directory, where the upload and the chat row read it.
						newFile = new File(SendImageHelper.getSendPicSavedDirHasSlash(context)+newPicName);
						// The result of mkdirs is ignored, and a directory that already exists is
						// fine.
						newFile.getParentFile().mkdirs();
						// Only a file that got its MD5 name is sent.
						if(!sourcePath.renameTo(newFile))
							return false;
						
						// A null observer is allowed, and the rename still counts as success.
						if(observer != null)
							observer.update(null, newFile.getName());
						res = true;
					}
					catch (Exception e)
					{
						Log.e(TAG, "【SendPic】将临时文件"+sourcePath+"重命名失败了，上传将不能继续！", e);
					}
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			res = false;
			
			// 告诉用户发生了oom
			WidgetUtils.showToast(context, context.getString(R.string.chat_sendpic_preview_and_send_oom) ,WidgetUtils.ToastType.WARN);
			
			// 记录异常
			Log.e(TAG, "【SendPic】将图片文件数据读取到内存时内存溢出了，上传没有继续！", e);
		}
		catch (Exception e)
		{
			res = false;
			Log.e(TAG, "【SendPic】尝试将图片临时文件数据读取出来时出错了，"+e.getMessage()+"，上传将不能继续！", e);
		}
		finally
		{
			// 如果因为过程中的某一步骤失败了，这里要把生成的新的sdcard上的用于
			// 上传用的新文件删除掉
			if(newFile != null && !res)
			{
				try
				{
					newFile.delete();
				}
				catch (Exception e)
				{}
			}
		}
		
		return res;
	}
	
	/**
	 * Returns null on any exception, and renameUseMD5 treats that as a failed rename.
	 */
	private static String getTempFileMD5(byte[] fileBytes)
	{
		String res = null;
		// 读取md5
		try
		{
			res = FileHelper.getFileMD5(fileBytes);
		}
		catch (Exception e)
		{
			Log.w(TAG, "【SendPic】计算MD5码时出错了，"+e.getMessage(), e);
		}
		
		return res;
	}
}
