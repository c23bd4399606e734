/*
 * Message record filled from a JSON object by formatAttr, which reads each key in its own try
 * block so that a bad value skips only that field. Keys that are missing or JSON null leave the
 * current value in place, so a partial object only updates what it contains.
 */
package cn.torvozo.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageInfo {
	private String id;
	private String content;
	private String time;
	private String isLook;
	private String type;
	/**
	 * Has no setter, so formatAttr is the only code that changes it.
	 */
	private boolean isBuyer;
	public void formatAttr(JSONObject data) {
		try{
			if(!data.isNull("messageid")){
				this.id = data.getString("messageid");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("messagetex")){
				this.content = data.getString("messagetex");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("messagetype")){
				this.type = data.getString("messagetype");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("messagetime")){
				this.time = data.getString("messagetime");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("messageislook")){
				this.isLook = data.getString("messageislook");
			}
		}catch (JSONException e) {}
		// buyOrSell "0" sets isBuyer to true and any other string, such as "1", sets it false; if
		// the key is absent, isBuyer keeps its default of false.
		try{
			if(!data.isNull("buyOrSell")){
				String buyOrSell = data.getString("buyOrSell");
				if("0".equals(buyOrSell)){
					this.isBuyer = true;
				}else{
					this.isBuyer = false;
				}
			}
		}catch (JSONException e) {}
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getIsLook() {
		return isLook;
	}
	public void setIsLook(String isLook) {
		this.isLook = isLook;
	}
	public boolean isBuyer() {
		return isBuyer;
	}
	
	
}
