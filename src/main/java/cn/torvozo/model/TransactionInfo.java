/*
 * Bill entry filled from a JSON object by formatAttr, which copies flag, billAmount and billTime
 * into the fields, each in its own try block. It also has two helpers that turn a flag into an
 * income or expense label.
 */
package cn.torvozo.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionInfo {
	private String time;
	private String money;
	private String flag;
	public void formatAttr(JSONObject data) {
		try{
			if(!data.isNull("flag")){
				this.flag = data.getString("flag");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("billAmount")){
				this.money = data.getString("billAmount");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("billTime")){
				this.time = data.getString("billTime");
			}
		}catch (JSONException e) {}
	}
	
	/**
	 * Uses its argument. "0" is income and every other value, including null, is treated as
	 * expense.
	 */
	public String getFlagText(String flag){
		return "0".equals(flag)?"入账":"出账";
	}
	
	public String getTime() {
		return time;
	}
	
	public void setTime(String time) {
		this.time = time;
	}
	
	public String getMoney() {
		return money;
	}
	
	public void setMoney(String money) {
		this.money = money;
	}

	public String getFlag() {
		return flag;
	}
	/**
	 * Uses the stored flag. "0" and "1" get labels, and any other value, including null, is
	 * returned unchanged.
	 */
	public String getFlagStr() {
		return "0".equals(flag)?"入账":"1".equals(flag)?"出账":flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}
	
}
