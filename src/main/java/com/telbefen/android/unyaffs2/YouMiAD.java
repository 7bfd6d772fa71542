/*
 * Constants for an ad service: an app id and secret, an interval of 35, and a testing flag left
 * off.
 */
package com.telbefen.android.unyaffs2;

/**
 * <p>有米广告配置信息</p>
 */
public interface YouMiAD {
	String YouMiId       = "YOUMI_APP_ID";
	String YouMiPassword = "YOUMI_APP_SECRET";
	int YouMiAdInterval  = 35;
	
	/**
	 * 是否处于测试状态，true-处于测试状态；false-处于发布状态
	 */
	boolean isYouMiTesting = false;
}
