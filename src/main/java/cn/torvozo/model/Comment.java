package cn.torvozo.model;

/**
 * Plain data holder with public fields only and no accessors or parsing.
 */
public class Comment {
	public String objectId;		//评论对象的名字
	public String assessTime;	//评论的时间
	public String content;		//评论的内容

}
