package cn.torvozo.model;

import java.io.Serializable;

/**
 * A product for sale: a row of the product lists, filled by the callers through the public
 * fields, and the product handed to the edit screen. The accessors reach the same fields; the
 * product id is the uuid.
 */
public class BusinessInfo implements Serializable {
	public String uuid;
	public String name;
	public String amount;
	public String area;
	public String saleprice;
	public String url;			// path of the first image
	public String unit;
	public String releaseTime;
	public String addr;
	public String typeName;

	private String description;
	private String contact;
	private String phoneNumber;
	private String[] urls;

	public String getProductId() {
		return uuid;
	}

	public void setProductId(String productId) {
		this.uuid = productId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getSaleprice() {
		return saleprice;
	}

	public void setSaleprice(String saleprice) {
		this.saleprice = saleprice;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getTypeName() {
		return typeName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/**
	 * Paths of the product images, relative to the file address; null when none were set.
	 */
	public String[] getUrls() {
		return urls;
	}

	public void setUrls(String[] urls) {
		this.urls = urls;
	}
}
