/*
 * Lazily creates one shared instance that maps each group id to its ProhibitSpeechChecker, so
 * every caller asking for the same group shares one send count and prohibit state. getChecker
 * creates a checker on first request; clear drops them all, so later requests start from fresh
 * counters.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.impl;

import java.util.HashMap;

/** 群禁言检查器管理类
 * <p>
 * 一个群对应一个ProhibitSpeechChecker对象。
 * <p>
 *  <b>注意：</b>本类是非线程安全的。
 * 
 */
public class ProhibitSpeechCheckerProvider
{
	private static ProhibitSpeechCheckerProvider instance = null;
	/** key：群，value：该群对象的群禁言检查器实例. */
	private HashMap<String, ProhibitSpeechChecker> checkerList = new HashMap<String, ProhibitSpeechChecker>();
	
	public static ProhibitSpeechCheckerProvider getInstance()
	{
		if(instance == null)
			instance = new ProhibitSpeechCheckerProvider();
		return instance;
	}
	
	/** 本方法用于取得以群id为 key标识的群的群禁言检查器对象（不存在时新建）.
	 * 
	 * @param key 群id
	 */
	public ProhibitSpeechChecker getChecker(String key)
	{
		ProhibitSpeechChecker checker = checkerList.get(key);
		if(checker == null)
		{
			// The "群"+key tag only labels this checker's log lines.
			checker = new ProhibitSpeechChecker("群"+key);
			checkerList.put(key, checker);
		}
		return checker;
	}
	
	/** 本方法用于释放本管理类中所有“群禁言检查器”对象的引用。
	 */
	public void clear()
	{
		checkerList.clear();
	}

	
}
