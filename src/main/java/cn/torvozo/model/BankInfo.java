package cn.torvozo.model;

import java.io.Serializable;

import cn.torvozo.utlis.JsonUtil;

import org.json.JSONObject;

/**
 * A bound bank card (pc/findAccts.html "accts") or a bank branch (buy/bankNoQuery.html
 * "bankList"); the bank list of city.db fills it through the setters. formatAttr reads the keys
 * bankNo (the bank's code, → bankId), payAcct (card number), status ("1" usable), bankName and
 * bankCode (the branch code).
 */
public class BankInfo implements Serializable{
	private String bankId;
	private String bankName;
	private String bankCode;
	private String cardNumber;
	private String status;
	private boolean checked;

	public void formatAttr(JSONObject data) {
		this.bankId = JsonUtil.getString(data, "bankNo");
		this.cardNumber = JsonUtil.getString(data, "payAcct");
		this.status = JsonUtil.getString(data, "status");
		this.bankName = JsonUtil.getString(data, "bankName");
		this.bankCode = JsonUtil.getString(data, "bankCode");
	}
	public String getBankId() {
		return bankId;
	}
	public String getBankName() {
		return bankName;
	}
	public void setBankName(String bankName) {
		this.bankName = bankName;
	}
	public String getBankCode() {
		return bankCode;
	}
	public void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}
	public String getCardNumber() {
		return cardNumber;
	}
	/**
	 * The card number with all but its last four digits hidden.
	 */
	public String getCardNumberStr() {
		if(cardNumber == null || cardNumber.length() <= 4){
			return cardNumber;
		}
		return "**** **** **** " + cardNumber.substring(cardNumber.length() - 4);
	}
	public String getStatus() {
		return status;
	}
	public String getStatusStr() {
		return "1".equals(status) ? "正常" : "不可用";
	}
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
