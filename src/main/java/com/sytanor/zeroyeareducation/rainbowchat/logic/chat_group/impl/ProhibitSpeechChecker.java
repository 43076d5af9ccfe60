/*
 * Rate-limits sending in one group. updateForSend is called on each send and counts messages
 * inside a 6-second window; the third send within it sets prohibit and starts a countdown on a
 * Handler. The countdown reports the remaining seconds once per second through
 * notifyProhobitRemain, then resets the timestamp, counter and flag and calls notifyUnprohibitNow.
 * Notifications go to the optional Observer as an int array {type, value}, where value is -1
 * except for remaining-time notices. isProhibit only reports the flag; updateForSend itself never
 * refuses a send.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.impl;

import android.os.Handler;

import java.util.Observer;

/**
 * 群禁言功能检查器。
 * <p>
 * 本类主要作用是，在用户（群普通成员）发消息时，处于禁言状态时不允许再发消息。
 * <p>
 * <b>注意：</b>本类是非线程安全的。
 * 
 */
public class ProhibitSpeechChecker
{
	/** 表示当前禁言状态 */
	public static final int OBSERVER_NOTIFY_TYPE_PROHIBITNOW = 0;
	/** 表示当前解禁状态 */
	public static final int OBSERVER_NOTIFY_TYPE_UNPROHIBITNOW = 1;
	/** 表示当前自动解禁剩余时间 */
	public static final int OBSERVER_NOTIFY_TYPE_PROHOBITREMAIN = 2;
	
	/** 用户最大允许的发送间隔时间（毫秒数）（超过此间隔时间则“本次”记录发送计数 器清0）.*/
	public static final int TIME_INTERVAL = 6 * 1000;
	/** 自动检测允许的最大发消息数.*/
	public static final int MAX_SEND_COUNT = 3;
	/** 自动解禁倒计时每一步的间隔时间（单位：毫秒）.*/
	public static final int AUTO_PROHIBIT_DELAY_TIME_WITH_MILLISECOND = 1 * 1000;
	/** 被禁言后多长时间后自动解禁的剩余倒计时变量默认值.*/
	public static final int AUTO_PROHIBIT_COUNTER_COUNT = 30;
	
	/** 默认的初始化时间戳变量值（本值代表的是1970-01-01 00:00:00.000）.*/
	private static final int DEFAULT_INIT_TIMESTAMP = 0;

	/** 上次成功让用户发送消息的毫秒时间戳（从 System.currentTimeMillis() 方法返回）*/
	private long lastSendTime = DEFAULT_INIT_TIMESTAMP;
	
	/** 在TIME_INTERVAL时间内的发消息条数累计计数器（达到最大消息数将自动禁言）*/
	private int accumulateCount = 0;
	
	/** 当前是否被禁言状态*/
	private boolean prohibit = false;
	/** 发送者本地被禁言时要通知的观察者对象（通知目标为UI层）*/
	private Observer prohibitObserver = null;
	
	/** 为了区分不同的群，给每一个群都设置一个标识.*/
	private String logTAG = "";
	
	/** 构造方法.
	 * 
	 * @param logTAG 日志中用于区分不同群的标识
	 */
	public ProhibitSpeechChecker(String logTAG)
	{
		this.logTAG = logTAG;
	}
	public Observer getProhibitObserver() {
		return prohibitObserver;
	}
	public void setProhibitObserver(Observer prohibitObserver) {
		this.prohibitObserver = prohibitObserver;
	}
	/**
	 * 当用户发送了一条新消息时，
	 * 请调用本方法更新自动禁言程序的运行时标识数据.
	 */
	public void updateForSend()
	{
		// The window is measured from lastSendTime, which moves only on a first send or after a
		// gap over TIME_INTERVAL, not on every send. For example, sends at 0 s, 5 s and 5.5 s
		// count 1, 2, then prohibit, and a gap of exactly 6000 ms still counts as inside the
		// window. Sends at 0 s and 7 s restart the count at 1, which also clears prohibit even
		// while a countdown runs.
		long now = System.currentTimeMillis();
		System.out.println("[" + logTAG + "]》》【禁言[检查]程序运行中】标识更新[前]，prohibit="+prohibit+", lastSendTime="+this.lastSendTime+", currentTimestamp="+now+", 时间差："+(now - this.lastSendTime)+", accumulateCount="+accumulateCount);
		// 首次发消息时
		if(this.lastSendTime == DEFAULT_INIT_TIMESTAMP)
		{
			// 记录当前的发消息时间戳
			this.lastSendTime = System.currentTimeMillis();
			// 记录第1条消息
			this.accumulateCount = 1;
		}
		else
		{
			// 当前的发消息时间戳到上一次间发消息时间戳的相隔时间
			if((now - this.lastSendTime) > TIME_INTERVAL)
			{
				// 记录当前的发消息时间戳
				this.lastSendTime = System.currentTimeMillis();
				// 重置计数器（为第1条消息做计数准备）
				this.accumulateCount = 1;
				
				// 恢复发送消息功能
				prohibit = false;
			}
			else if((now - this.lastSendTime) <= TIME_INTERVAL)
			{
				// 如果计数器已经达到最大并且可发送消息最大间隔时间仍未过去
				if(this.accumulateCount >= (MAX_SEND_COUNT-1))
				{
					// 通知为禁言状态
					this.notifyProhibitNow();
					// 标识状态为禁言状态
					this.prohibit = true;
					// 设定自动解禁程序任务	 
					this.new DelayedHandler() 
					{
						// Runs about 31 s after prohibition (a 1 s start delay plus 30 ticks).
						// Resetting lastSendTime to the initial value makes the next send count as
						// a first send. Each further call inside the window while the count is at
						// the limit starts another handler and countdown.
						protected void runOver() 
						{
							System.out.println("[" + logTAG + "]【禁言自动解禁程序运行中】已经解禁了（交给界面处理之！）....");
							
							// 更新状态
							// 重置发消息时间戳
							lastSendTime = DEFAULT_INIT_TIMESTAMP;
							// 重置计数器
							accumulateCount = 0;
							
							// 恢复发送消息功能
							prohibit = false;
							
							// 通知为解禁状态
							notifyUnprohibitNow();
						}
					};
				}
				else
				{
					// 记录第(accumulateCount)条消息
					this.accumulateCount = this.accumulateCount + 1;
				}
			}
		}
		System.out.println("[" + logTAG + "]》》【禁言[检查]程序运行中】标识更新[后]，prohibit="+prohibit+", lastSendTime="+this.lastSendTime+", accumulateCount="+accumulateCount);
	}
	
	/** 当前是否为禁言状态.
	 * 
	 * @return ture表示当前为被禁言状态，否则为可正常发送消息状态
	 */
	public boolean isProhibit()
	{
		// Only reports the flag; callers must check it before sending.
		return this.prohibit;
	}
	
	/** 通知为禁言状态.  */
	private void notifyProhibitNow()
	{
		// The Observer receives null as the Observable and int[]{OBSERVER_NOTIFY_TYPE_PROHIBITNOW,
		// -1}.
		System.out.println("[" + logTAG + "]【禁言[检查]程序运行中】您已被禁言了，禁言自动启动程序马上启动！");		
		
		// 通知
   	if(this.prohibitObserver != null)
   		this.prohibitObserver.update(null, new int[]{ProhibitSpeechChecker.OBSERVER_NOTIFY_TYPE_PROHIBITNOW, -1});
	}
	
	/** 通知为解禁状态.  */
	private void notifyUnprohibitNow()
	{
		// Sent from runOver once the countdown ends, with value -1.
		System.out.println("[" + logTAG + "]【禁言[检查]程序运行中】禁言已经解除了！");		
		
		// 通知
   	if(this.prohibitObserver != null)
   		this.prohibitObserver.update(null, new int[]{ProhibitSpeechChecker.OBSERVER_NOTIFY_TYPE_UNPROHIBITNOW, -1});
	}
	
	/** 通知解禁的倒计时.  */
	protected void notifyProhobitRemain(int remain)
	{
		// Here the value is the seconds remaining, from 29 down to 0.
		System.out.println("[" + logTAG + "]【禁言自动解禁程序运行中】当前解禁倒计时："+remain);		
				
		// 通知
   	if(this.prohibitObserver != null)
   		this.prohibitObserver.update(null, new int[]{ProhibitSpeechChecker.OBSERVER_NOTIFY_TYPE_PROHOBITREMAIN, remain});
	}
	
	/**
	 * 用于处理禁言用户一段时间后自动解禁的异步类。
	 * <p>
	 * 在客户端自动为用户设定解禁任务。
	 */
	private abstract class DelayedHandler extends Handler
	{
		/** 默认倒计数 */
		private int counter = AUTO_PROHIBIT_COUNTER_COUNT;

		/**
		 * Reposts itself on the same Handler each tick. A Handler built with no arguments binds to
		 * the creating thread's Looper, so updateForSend must run on a thread that has one.
		 */
		private Runnable runnable = new Runnable()
		{
			public void run()
			{
				// Starting from 30, there are 30 decrements with notices 29 down to 0; the run
				// after the notice for 0 calls runOver.
				if (counter > 0)
				{
					counter--;
					// 通知相关UI（如果您未注册本观察者，则什么也不会发生）
					notifyProhobitRemain(counter);

					// 隔1秒再检测一次
					postDelayed(this, 1000);
				}
				else
				{
					// 倒计时已经结束，执行解禁
					runOver();
				}
			}
		};

		/** 构造方法：开始运行异步解禁初始任务.  */
		public DelayedHandler()
		{
			// 1秒钟后开始倒计时
			postDelayed(runnable, AUTO_PROHIBIT_DELAY_TIME_WITH_MILLISECOND);
		}

		/** 停止这个异步任务.
		 */
		public void stop()
		{
			// Removing the pending runnable ends the countdown before runOver, so the flag stays
			// set.
			removeCallbacks(runnable);
		}

		/** 当这个异步任务运行结束时被调用，本方法可以被理解为一个抽象的回调方法.  */
		protected abstract void runOver();
	}
}
