/*
 * Plain data holder for one receiving address: six string fields with no validation, so any of
 * them may be null or empty. Because it is Serializable, a whole instance can be written and read
 * through Java serialization.
 */
package cn.torvozo.model;

import java.io.Serializable;

/**
 * A saved receiving address; uuid identifies it.
 */
public class Addressinfo implements Serializable {
	/**
	 * Null until setUuid is called, because nothing in this class assigns it.
	 */
	private String uuid;
	private String name;
	private String phone;
	private String area;
	private String address;
	private String postalcode;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setPostalcode(String postalcode) {
		this.postalcode = postalcode;
	}
}
