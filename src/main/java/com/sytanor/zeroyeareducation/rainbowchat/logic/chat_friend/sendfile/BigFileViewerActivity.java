/*
 * Shows one chat file's icon, name and size, and drives a single button that opens, downloads,
 * pauses or resumes it through the app-wide BigFileDownloadManager. initDataFromIntent parses the
 * intent and initViews validates it. initFileStatusForUI then picks the starting button state from
 * the local file's length and the manager's current task. The observer built in initObservers is
 * handed to the manager in onResume and removed in onPause, and its callbacks only touch the views
 * when the manager's current task carries this file's md5. A file counts as complete only when its
 * length on disk equals the expected length.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendfile;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.bigfile.BigFileDownloadManager;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.bigfile.BigFileDownloadManager.BigFileDownloadObserver;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.bigfile.BigFileDownloadManager.FileStatus;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.eva.android.DataLoadableActivity;
import com.eva.android.OpenFileUtil;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.file.FileHelper;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;

import java.io.File;
import java.util.ArrayList;

/**
 * 大文件查看和下载Activity。
 */
public class BigFileViewerActivity extends DataLoadableActivity {
    private static final String TAG = BigFileViewerActivity.class.getSimpleName();
    
    // 本文件是否是一个需要下载的（远程）文件
	private boolean canDownload = false;
	// 本地文件的文件名，当文件还没有完整下载期间此文件名代表最终的文件名，可用于UI展示
	private String fileName;
	// 文件的大小（单位：字节）
	private long fileLength;
	// 本地文件存放的目录路径
	private String fileDir;
	// 如果是一个需要下载的文件，则这里指定这个文件的md5值
	private String fileMd5;
	
	private ImageView mViewFileIcon = null;
	private TextView mViewFileName = null;
	private TextView mViewFileSize = null;
	private ProgressBar mDownloadProgress = null;
	private Button mBtnOpr = null;
	private TextView mViewHint = null;
	
	/**
	 * Built by initObservers; it stays null if initViews finishes early on bad parameters.
	 */
	private BigFileDownloadObserver downloadObserver = null;
	
	@Override
	protected void onResume() {
		super.onResume();

		// Set on every resume, so callbacks from a download that went on while this screen was
		// hidden update the views again.
		MainApplication.getInstance(this).getBigFileDownloadManager().setDownloadObserver(downloadObserver);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Cleared on pause so download callbacks stop touching the views of a screen that is not
		// in front.
		MainApplication.getInstance(this).getBigFileDownloadManager().setDownloadObserver(null);
	}
	
    @Override
	protected void initDataFromIntent() {
    	// List positions are fixed: 0 name, 1 directory, 2 md5, 3 length as Long, 4 download flag
    	// as Boolean; a null at 3 or 4 fails on unboxing.
    	ArrayList<Object> parsedIntentData = IntentFactory.parseBigFileViewerIntent(this.getIntent());
		// Only the last path segment is kept, so "a/b/report.pdf" becomes "report.pdf" and the
		// file sits directly in fileDir.
		this.fileName = toPlainFileName((String)parsedIntentData.get(0));
		this.fileDir = (String)parsedIntentData.get(1);
		this.fileMd5 = (String)parsedIntentData.get(2);
		this.fileLength = (Long)parsedIntentData.get(3);
		this.canDownload = (Boolean)parsedIntentData.get(4);
		Log.w(TAG, "【文件查看】Intent传进来的参数：fileName="+fileName
				+", fileDir="+fileDir
				+", fileMd5="+fileMd5
				+", fileLen="+fileLength+"");
		
		// A negative length is clamped to 0, which checkInitParams then rejects just like a real
		// 0.
		if(this.fileLength < 0)
			this.fileLength = 0;
	}
    
    @Override
    protected void initViews() {
        customeTitleBarResId = R.id.big_file_viewer_activity_titleBar;
    	
    	setContentView(R.layout.big_file_viewer_activity);
    	
    	mViewFileIcon = (ImageView)this.findViewById(R.id.big_file_viewer_activity_fileiconView);
    	mViewFileName = (TextView)this.findViewById(R.id.big_file_viewer_activity_filenameView);
    	mViewFileSize = (TextView)this.findViewById(R.id.big_file_viewer_activity_filesizeView);
    	mDownloadProgress = (ProgressBar)this.findViewById(R.id.big_file_viewer_activity_downloadbar);
    	mBtnOpr = (Button)this.findViewById(R.id.big_file_viewer_activity_oprBtn);
    	mViewHint = (TextView)this.findViewById(R.id.big_file_viewer_activity_hintView);
    	
    	// Both start hidden; refreshUI, showDownloadPregress and showHint reveal them only when
    	// the file state calls for it.
    	mDownloadProgress.setVisibility(View.GONE);
    	mViewHint.setVisibility(View.GONE);
    	
    	this.setTitle("文件信息");

    	// 有必要的参数不足时，直接关闭
		if(!checkInitParams())
		{
			// Returning here skips initObservers and initFileStatusForUI, so nothing is registered
			// for an invalid file.
			finish();	
			return;
		}
    	
    	mViewFileIcon.setImageDrawable(this.getResources().getDrawable(BigFileViewerActivity.getFileIconDrawableId(fileName)));
    	mViewFileName.setText(fileName);
    	
    	// The observer is built before initFileStatusForUI sets the first button state from the
    	// views found above.
    	initObservers();
    	initFileStatusForUI();
    }
    
    
    /**
     * 初始化各种监听器。
     */
    @Override
	protected void initListeners() {
    	mBtnOpr.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Files that do not need downloading skip the manager entirely and are opened
				// directly.
				if(canDownload)
				{
					// 管理器中当前在下载的文件的文件状态
					BigFileDownloadManager bfdm = MainApplication.getInstance(BigFileViewerActivity.this).getBigFileDownloadManager();
					
					// 用户点击的正是下载管理器当前的任务
					if(bfdm.isCurrentFile(fileMd5))
					{
						// A complete file on disk wins over whatever status the manager reports,
						// so a finished download opens at once.
						if(isLocalFileCompelte())
						{
							Log.d(TAG, "【文件查看-当前任务】[isFileCompelte=true]initListeners调用中。。");
							doOpen();
						}
						else
						{
							Log.d(TAG, "【文件查看-当前任务】[isFileCompelte=false]initListeners调用中。。（bfdm.getFileStatus()="+bfdm.getFileStatus()+")");
							// The status picks the action: complete opens, downloading pauses, and
							// not complete or paused starts the download again from the current
							// local length.
							switch(bfdm.getFileStatus())
							{
								/** 当前下载任务的状态为：文件已经下载完成。 */
								case FILE_COMPLETE:
									doOpen();
									break;
								/** 当前下载任务的状态为：文件还没下载完成。 */
								case FILE_NOT_COMPLETE:
									doDownload();
									break;
								/** 当前下载任务的状态为：文件正在下载中。 */
								case FILE_DOWNLOADING:
									doPause();
									break;
								/** 当前下载任务的状态为：文件是暂停状态。 */
								case FILE_DOWNLOAD_PAUSE:
									doDownload();
									break;
							}
							
							// Status is read after the action, so the button shows the state that
							// the action produced.
							refreshUI(bfdm.getFileStatus());
						}
					}
					// 用户点击的不是下载管理器当前的任务，则检查本地文件是否已完整，不完整则启动下载逻辑
					else
					{
						// 本地文件是已下载完整状态
						if(isLocalFileCompelte())
						{
							Log.d(TAG, "【文件查看-非当前任务】initListeners调用中，用户可以直接打开文件，因为文件已就绪。");
							doOpen();
						}
						// 本地的文件不完整，则应该重新启动下载逻辑
						else
						{
							Log.d(TAG, "【文件查看-非当前任务】initListeners调用中，用户应是点击 doDownload()了");
							// doDownload may ask for confirmation first if the manager is busy
							// with another file.
							doDownload();
						}
					}
				}
				else
				{
					doOpen();
				}
			}
		});
    }
    
  
    /**
     * 初始化文件下载监听器，用于将UI和下载的当前状态一致处理。
     */
    private void initObservers()
	{
		// Every callback re-checks isCurrentFile because it may concern a file other than the one
		// shown here; those are only logged.
		this.downloadObserver = new BigFileDownloadObserver() 
		{
			// Looked up once when the observer is created and shared by all its callbacks.
			BigFileDownloadManager bfdm = MainApplication.getInstance(BigFileViewerActivity.this).getBigFileDownloadManager();
			
			/**
			 * 开始在后台线程中工作前被调用, just before: doInBackground
			 */
			@Override
			protected void onPreExecute(String dataContentFingerPrint)
			{
				if(bfdm.isCurrentFile(fileMd5))
				{
					Log.d(TAG, "[观察者实现类中-当前任务] onPreExecute被调用了！");
					
					// The button state is refreshed before the bar is shown, so the percentage set
					// next is not hidden again by refreshUI.
					_refreshUI();
					
					// 显示下载进度条
					showDownloadPregress(true);
					// 隐藏状态描述提示信息
					showHint(null);
				}
				else
				{
					Log.d(TAG, "[观察者实现类中-非当前任务] onPreExecute被调用了！");
				}
			}
			
			/**
			 * 执行进度条更新处理
			 */
			@Override
			protected void onProgressUpdate(String dataContentFingerPrint, Integer... progress)
			{
				if(bfdm.isCurrentFile(fileMd5))
				{
					_refreshUI();
					
					// 设置进度条
					mDownloadProgress.setProgress(progress[0]);
					// 显示文件已下载的大小
					showLocalFileSize();
				}
			}
			
			/**
			 * 下载过程出现异常时，执行本方法。
			 */
			@Override
			protected void onPostExecute_onException(String dataContentFingerPrint, Exception e)
			{
				if(bfdm.isCurrentFile(fileMd5))
				{
					Log.d(TAG, "[观察者实现类中-当前任务] onPostExecute_onException被调用了！");

					_refreshUI();
					
					// The hint stays visible until a later showHint call clears it, such as the
					// one in onPreExecute.
					String errorMsg = "文件下载无法继续，请检查您的网络.";
					showHint(errorMsg);
					Log.d(TAG, "【文件查看】文件下载停止了，原因是："+e.getMessage());
				}
				else
				{
					Log.d(TAG, "[观察者实现类中-非当前任务] onPostExecute_onException被调用了！");
				}
			}
			
			/**
			 * 当服务端的数据被回包后，执行本方法。
			 */
			@Override
			protected void onPostExecute_onSucess(String dataContentFingerPrint, String returnValueOfServerSide)
			{
				if(bfdm.isCurrentFile(fileMd5))
				{
					Log.d(TAG, "[观察者实现类中-当前任务] onPostExecute_onSucess被调用了！");
					_refreshUI();
				}
				else
				{
					Log.d(TAG, "[观察者实现类中-非当前任务] onPostExecute_onSucess被调用了！");
				}
			}
			
			@Override
			protected void onCancel(String dataContentFingerPrint)
			{
				if(bfdm.isCurrentFile(fileMd5))
				{
					Log.d(TAG, "[观察者实现类中-当前任务] onCancel被调用了！");
					_refreshUI();
				}
				else
				{
					Log.d(TAG, "[观察者实现类中-非当前任务] onCancel被调用了！");
				}
			}

			@Override
			protected void onPause(String dataContentFingerPrint) 
			{
				if(bfdm.isCurrentFile(fileMd5))
				{
					Log.d(TAG, "[观察者实现类中-当前任务] onPause被调用了！");
					_refreshUI();
				}
				else
				{
					Log.d(TAG, "[观察者实现类中-非当前任务] onPause被调用了！");
				}
			}
			
			// Repeats the isCurrentFile check, so calling it for another file's callback does
			// nothing.
			private void _refreshUI()
			{
				if(bfdm.isCurrentFile(fileMd5))
					refreshUI(bfdm.getFileStatus());
			}
		};
	}
    
	/**
	 * 用于构造进入本界面时的文件状态表现界面。
	 */
	private void initFileStatusForUI()
	{
		// 如果是需要进行下载（即远程文件）
		if(canDownload)
		{   
			File localFile = getLocalFilePath();
			
			// 1 本地文件已经是下载完成状态
			if(isLocalFileCompelte())
			{
				refreshUI(FileStatus.FILE_COMPLETE);
			}
			else
			{
				Log.i(TAG, ""+localFile.getAbsolutePath() +" 未下载完成。。。");
				
				BigFileDownloadManager bfdm = MainApplication.getInstance(this).getBigFileDownloadManager();
				
				// 2 当前要下载的文件是管理器正在工作的下载任务
				if(bfdm.isCurrentFile(fileMd5))
				{
					refreshUI(bfdm.getFileStatus());
					
					// Paused downloads also keep the bar visible with their percentage, matching
					// refreshUI for that status.
					if(bfdm.isDownloading() || bfdm.isPause()) {
						showDownloadPregress(true);
					}
				}
				// 3 管理器当前的任务不是本界面上的文件，这种情况下应显示默认的非下载中状态
				else
				{
					refreshUI(FileStatus.FILE_NOT_COMPLETE);
					
					// A partial file left from an earlier download still shows its percentage,
					// e.g. 30 of 120 bytes shows 25.
					if(getLocalFileCurrentLength() > 0) {
						showDownloadPregress(true);
					}
				}
			}
		}
		// 如果是本地文件
		else
		{
			refreshUI(FileStatus.FILE_COMPLETE);
		}
	}
    /**
     * 有效更新UI。
     * 
     * @param fileStatus 本地的文件当前的状态
     */
    private void refreshUI(FileStatus fileStatus)
	{   
		// Each status sets the button label, colour and bar visibility; the size line is refreshed
		// afterwards in every case.
		switch(fileStatus)
    	{
			/** 文件已经下载完成。 */
			case FILE_COMPLETE:
				mBtnOpr.setText("打开文件");
				mBtnOpr.setBackgroundResource(R.drawable.common_btn_lightgreen_2019);
				mDownloadProgress.setVisibility(View.GONE);
				break;
			/** 文件还没下载完成。 */
			case FILE_NOT_COMPLETE:
				mBtnOpr.setText("下载文件");
				mBtnOpr.setBackgroundResource(R.drawable.common_btn_lightblue_2019);
				mDownloadProgress.setVisibility(View.GONE);
				break;
			/** 文件正在下载中。 */
			case FILE_DOWNLOADING:
				mBtnOpr.setText("暂停下载");
				mBtnOpr.setBackgroundResource(R.drawable.common_btn_lightred_2019);
				mDownloadProgress.setVisibility(View.VISIBLE);
				break;
			/** 文件是暂停状态。 */
			case FILE_DOWNLOAD_PAUSE:
				mBtnOpr.setText("点击继续下载");
				mBtnOpr.setBackgroundResource(R.drawable.common_btn_lightblue_2019);
				mDownloadProgress.setVisibility(View.VISIBLE);
				break;
    	}
		
		showLocalFileSize();
	}
    
    private void showHint(String hintMessage) {
    	// A null or empty message hides the view; the text is set either way so an old message is
    	// replaced.
    	if(!CommonUtils.isStringEmpty(hintMessage, true))
    		mViewHint.setVisibility(View.VISIBLE);
    	else
    		mViewHint.setVisibility(View.GONE);
    	
    	mViewHint.setText(hintMessage);
    }
    
    private void showLocalFileSize() {
		long l = getLocalFileCurrentLength();
		// Both sizes appear only while a partial file exists, e.g. 30 of 120 bytes; a missing file
		// (length 0) or a complete one shows the total alone.
		if(l > 0 && l != fileLength) {
			mViewFileSize.setText(CommonUtils.getConvenientFileSize(l, 2)+"/"+CommonUtils.getConvenientFileSize(fileLength, 2));
		}
		else {
			mViewFileSize.setText(CommonUtils.getConvenientFileSize(fileLength, 2));
		}
    }
    
    
    private File getLocalFilePath() {
    	// Every existence and length check in this class reads through this path.
    	return new File(this.fileDir + File.separator + this.fileName);
    }
    /**
     * 只保留文件名中的最后一段（不含任何目录部分）。
     */
    private static String toPlainFileName(String name) {
    	if(name == null)
    		return null;
    	// File.getName drops everything up to the last separator.
    	return new File(name).getName();
    }
    /**
     * 返回本地已下载文件长度。
     * <p>
     * 注：<b>本地文件不存在也返回0</b>。
     */
    private long getLocalFileCurrentLength() {
    	// Used both as the resume offset for downloads and for the progress percentage.
    	return getLocalFilePath().length();
    }
    /**
     * 判断本地文件是否已就绪（文件长度完整就绪表示文件可直接打开）。
     * 
     * @return true 表示完整，否则文件不存在或不完整
     */
    private boolean isLocalFileCompelte()
	{
		File file = getLocalFilePath();

		// A file longer than expected also counts as incomplete; doDownloadImpl then refuses to
		// resume it.
		if(file != null && file.exists() && file.length() == fileLength) {
    		return true;
		}
    	return false;
	}
    /** 检查Intent传进来的初始化参数。 */
	private boolean checkInitParams()
	{
		// "." and ".." are rejected because, joined to fileDir, they name a directory rather than
		// a file. A positive fileLength also keeps the division in showDownloadPregress from
		// dividing by zero.
		if(CommonUtils.isStringEmpty(fileName) || ".".equals(fileName) || "..".equals(fileName)
				|| CommonUtils.isStringEmpty(fileDir) || fileLength <= 0)
		{
			WidgetUtils.showWithDialog(BigFileViewerActivity.this, "提示", "无效的文件信息参数！");
			
			Log.w(TAG, "【文件查看】fileName="+fileName
					+", fileDir="+fileDir
					+", fileMd5="+fileMd5
					+", fileLen="+fileLength+"");
			
			return false;
		}
		return true;
	}
    /**
     * 显示下载进度。
     */
    private void showDownloadPregress(boolean isDownloading)
	{
		if(isDownloading)
		{
			mDownloadProgress.setVisibility(View.VISIBLE);
			
			long currentDownloadedLength = getLocalFileCurrentLength();
			
			// Worked example: 30 of 120 bytes gives 30*100/120 = 25. The long product keeps large
			// files from overflowing int, and any length at or beyond the total is capped at 100.
			int pregressPercent = currentDownloadedLength >= fileLength?100:(int)(currentDownloadedLength * 100L / fileLength);
			mDownloadProgress.setProgress(pregressPercent);
		}
		else
		{
			mDownloadProgress.setVisibility(View.GONE);
		}
	}
	/**
	 * 开始执行下载。
	 */
	private void doDownload()
	{
		final BigFileDownloadManager bfdm = MainApplication.getInstance(this).getBigFileDownloadManager();
		
		Log.d(TAG, "【文件查看】[doDownload] bfdm="+bfdm+", bfdm.fileStatus="+bfdm.getFileStatus());
		
		bfdm.printDebug();
		
    	// 下载管理器当前没有任务在下载，或者当前任务就是本文件，则直接开始
    	if(bfdm.isCurrentFile(fileMd5) || !bfdm.isDownloading())
    	{
    		doDownloadImpl(bfdm);
    	}
    	// 如果下载管理器中正在后台下载其它文件，则需用户确认后才开始本文件的下载
		else
		{
			Log.d(TAG, "【文件查看】下载管理器中存在未完成的下载任务。。。");

			new AlertDialog.Builder(this)
					.setTitle(R.string.general_prompt)
					.setMessage("\"" + bfdm.getFileName()
									+ "\"正在后台下载中，开始新的下载前需先停止该文件的下载，确认要这样做吗？")
					// 点击"确认"
					.setPositiveButton(R.string.general_yes,new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,int which)
								{
									// 停止后台正在下载的任务
									bfdm.cancelTask(true);
								
									// The new task starts right after the cancel, resuming from
									// this file's own bytes on disk.
									doDownloadImpl(bfdm);
								}
							}).setNegativeButton(R.string.general_no, null).show();
		}
	}
    
    private void doDownloadImpl(BigFileDownloadManager bfdm) {
    	// Invalid parameters show the error dialog here and start nothing.
    	if(checkInitParams())
		{
			if(bfdm != null)
			{
				// 整理传入文件的起点（从哪里开始继续下载）
				long downloadFromPoint = getLocalFileCurrentLength();
				if(downloadFromPoint <= 0)
					downloadFromPoint = 0;
				
				// 如果本地已下载文件比服务端长，说明本地已下载文件属异常状态必须停止
				if(downloadFromPoint > fileLength)
				{
					showHint("下载无法完成，原因是：文件大小异常.");
					Log.w(TAG, "【文件查看】文下载无法完成，原因是：currentLength="+downloadFromPoint+" > fileLength="+fileLength);
					return;
				}
				
				// Resumes from the bytes already on disk; with 40 of 100 present, the task starts
				// at offset 40, and progress then arrives through the observer.
				bfdm.startTask(fileMd5, downloadFromPoint, fileDir, fileName, fileLength);
			}
		}
    }
    
    private void doPause() {
		BigFileDownloadManager bfdm = MainApplication.getInstance(this).getBigFileDownloadManager();
    	
		// 设置本下载为暂停状态
		bfdm.pauseTask();
    	
    	// The button is redrawn from the status after pausing.
    	refreshUI(bfdm.getFileStatus());
    }
    
    /**
     * 调用系统默认打开相应类型文件的功能。
     */
    private void doOpen()
	{
		File srcFile = getLocalFilePath();
		
		if(srcFile.exists())
		{
			// A false result means no app could take the file, which is reported in a dialog.
			boolean openRet = OpenFileUtil.openFile(this, srcFile.getAbsolutePath());
		    if(!openRet)
		    {
		    	WidgetUtils.showWithDialog(BigFileViewerActivity.this, "友情提示", "没有找到可以打开此文件的程序，请安装相关程序后再试！");
		    }
		}
		else
		{
			WidgetUtils.showWithDialog(BigFileViewerActivity.this, "友情提示", "文件不存在，请稍后再试！");
		}
	}
    
    /**
	 * 根据文件名获得此文件类型对应的图标资源id。
	 */
	public static int getFileIconDrawableId(String fileName)
	{
		String ext = FileHelper.getFileExName(fileName);
		// Lowercased so "PDF" and "pdf" match; a null or unlisted extension falls through to the
		// unknown icon.
		ext = ext==null?null:ext.toLowerCase();
		
		if(ext != null)
		{
			if("xls".equals(ext)||"xlsx".equals(ext))
				return R.drawable.file_type_excel_big;
			else if("gif".equals(ext))
				return R.drawable.file_type_gif_big;
			else if("html".equals(ext)||"htm".equals(ext))
				return R.drawable.file_type_html_big;
			else if("jpg".equals(ext)||"jpeg".equals(ext))
				return R.drawable.file_type_jpg_big;
			else if("mp4".equals(ext))
				return R.drawable.file_type_mp4_big;
			else if("pdf".equals(ext))
				return R.drawable.file_type_pdf_big;
			else if("png".equals(ext))
				return R.drawable.file_type_png_big;
			else if("ppt".equals(ext)||"pptx".equals(ext))
				return R.drawable.file_type_ppt_big;
			else if("rar".equals(ext))
				return R.drawable.file_type_rar_big;
			else if("txt".equals(ext))
				return R.drawable.file_type_txt_big;
			else if("apk".equals(ext))
				return R.drawable.file_type_apk_big;
			// 支持word doc和docx两种扩展名
			else if("doc".equals(ext)||"docx".equals(ext))
				return R.drawable.file_type_word_big;
			// 支持zip、7z、gz和tar文件格式的图标
			else if("zip".equals(ext)||"7z".equals(ext)||"gz".equals(ext)||"tar".equals(ext))
				return R.drawable.file_type_zip_big;
		}
		
		return R.drawable.file_type_unknow_big;
	}

	/**
	 * Nothing is loaded from the server here; the file state comes from the intent and the
	 * download manager.
	 */
	@Override
	protected void refreshToView(Object viewObject) {
	}

	@Override
	protected DataFromServer queryData(String... params) {
		return null;
	}
}
