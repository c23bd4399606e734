package cn.torvozo.model;

import java.io.Serializable;

import cn.torvozo.utlis.JsonUtil;

import org.json.JSONObject;

/**
 * One buyer's evaluation of a product. formatAttr reads the keys content, userName and
 * assessTime.
 */
public class EvaluationInfo implements Serializable{
	private String content;
	private String userName;
	private String date;

	public void formatAttr(JSONObject data) {
		this.content = JsonUtil.getString(data, "content");
		this.userName = JsonUtil.getString(data, "userName");
		this.date = JsonUtil.getString(data, "assessTime");
	}
	public String getContent() {
		return content;
	}
	public String getUserName() {
		return userName;
	}
	public String getDate() {
		return date;
	}
}
