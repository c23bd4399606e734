/*
 * Serializable user profile filled either by formatAttr from a JSON object or through setters, as
 * OrderInfo does when it builds partial buyer and seller records. formatAttr reads each key in its
 * own try block and only when the key is present and not JSON null, so missing keys keep earlier
 * values. Address and distance are never read from JSON and can only be set through their setters.
 */
package cn.torvozo.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Serializable{
	private String userId;
	private String userName;
	/**
	 * Never set by formatAttr, so it stays null unless setStatus is called.
	 */
	private UserStatus status;
	private String phoneNum;
	private String addr;
	private String distance;
	private String userStar;
	private String headImg;
	private String qqNumber;
	private String eMail;
	private String token;
	private UserType type;
	private String evaluationTime;
	private String evaluationContent;
	
	/**
	 * Package-private, so code outside this package can call getStatus but cannot name the type.
	 */
	enum UserStatus{
		buyer,seller,
	}
	public static enum UserType{
		personal,company
	}
	public void formatAttr(JSONObject data) {
		try{
			// The JSON key "userstart" is the source of userStar.
			if(!data.isNull("userstart")){
				this.userStar = data.getString("userstart");
			}
		}catch (JSONException e) {}
		// "username" wins. "name" is used only when "username" is absent or null.
		try{
			if(!data.isNull("username")){
				this.userName = data.getString("username");
			}else if(!data.isNull("name")){
				this.userName = data.getString("name");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("uuid")){
				this.userId = data.getString("uuid");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("headPortrait")){
				this.headImg = data.getString("headPortrait");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("qqNumber")){
				this.qqNumber = data.getString("qqNumber");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("email")){
				this.eMail = data.getString("email");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("token")){
				this.token = data.getString("token");
			}
		}catch (JSONException e) {}
		try{
			// "1" maps to personal and "2" to company. Any other value leaves type unchanged
			// rather than clearing it.
			if(!data.isNull("type")){
				String type = data.getString("type");
				if("1".equals(type)){
					this.type = UserType.personal;
				}else if("2".equals(type)){
					this.type = UserType.company;
				}
			}
		}catch (JSONException e) {}
		try{
			// The phone number comes from the userCode key. OrderInfo may later overwrite it with
			// setPhoneNum.
			if(!data.isNull("userCode")){
				this.phoneNum = data.getString("userCode");
			}
		}catch (JSONException e) {}
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public UserStatus getStatus() {
		return status;
	}
	public void setStatus(UserStatus status) {
		this.status = status;
	}
	public String getPhoneNum() {
		return phoneNum;
	}
	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}
	
	
	public String getAddr() {
		return addr;
	}
	public void setAddr(String addr) {
		this.addr = addr;
	}
	public String getDistance() {
		return distance;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
	
	
	public String getUserStar() {
		return userStar;
	}
	public void setUserStar(String userStar) {
		this.userStar = userStar;
	}
	public String getHeadImg() {
		return headImg;
	}
	public void setHeadImg(String headImg) {
		this.headImg = headImg;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public UserType getType() {
		return type;
	}
	public void setType(UserType type) {
		this.type = type;
	}
	public String getQqNumber() {
		return qqNumber;
	}
	public void setQqNumber(String qqNumber) {
		this.qqNumber = qqNumber;
	}
	public String geteMail() {
		return eMail;
	}
	public void seteMail(String eMail) {
		this.eMail = eMail;
	}
	
	
}
