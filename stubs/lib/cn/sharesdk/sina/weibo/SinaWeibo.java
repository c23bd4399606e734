// Stand-in for ShareSDK's SinaWeibo platform (the share service is not served): its name.
package cn.sharesdk.sina.weibo;

public class SinaWeibo {

	public static final String NAME = "SinaWeibo";
}
