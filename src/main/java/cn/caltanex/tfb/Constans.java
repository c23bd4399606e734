/*
 * Holds the server base addresses and endpoint URLs the app's requests use, built from
 * DefaultConfigs when the class loads, plus a page size of 10.
 */
package cn.caltanex.tfb;

import cn.torvozo.utlis.DefaultConfigs;

public class Constans {
	/**
	 * IMG_SERVICE2 and SERVICE both copy ServiceAddress; the fields are not final, but the URLs
	 * below keep the values from class load.
	 */
	public static String IMG_SERVICE = DefaultConfigs.FileAddress;
	public static String IMG_SERVICE2 = DefaultConfigs.ServiceAddress;
	public static String SERVICE = DefaultConfigs.ServiceAddress;
	public static int PAGE_COUNT = 10;

	public static String QUERY_INDEX_TYPE = SERVICE + "app/findIndexType.html";
	public static String QUERY_PRODUCT_LIST = SERVICE + "buy/searchproduct.html";// 供求
	public static String QUERY_BUSINESS_LIST = SERVICE + "tfw/searchBuyInfoByjw.html";// 求购

	public static String SEARCH_PRODUCT_Detail_CLASS = SERVICE + "buy/searchproductbyuuid.html";// 产品详情
	public static String SEARCH_BUY_Detail_CLASS = SERVICE + "tfw/searchBuyInfoById.html";// 求购详情
	public static String JOIN_COLLECT = SERVICE + "tfw/myCollection.html";// 收藏
	public static String PRODUCT_SHELF = SERVICE + "sell/descendShelf.html";// 下架
	public static String CANCEL_COLLECT = SERVICE + "tfw/cancelCollection.html";// 删除
	public static String QUERY_TYPE = SERVICE + "app/findProductype.html";
	public static String QUERY_COMMENT = SERVICE + "pc/assessDetails.html"; // 求购列表查看评论
}
