package cn.torvozo.model;

import java.io.Serializable;

import org.json.JSONException;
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
		try{
			if(!data.isNull("content")){
				this.content = data.getString("content");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("userName")){
				this.userName = data.getString("userName");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("assessTime")){
				this.date = data.getString("assessTime");
			}
		}catch (JSONException e) {}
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
