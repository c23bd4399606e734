/*
 * Serializable holder for a business listing, with seven public string fields, each with a
 * matching getter and setter, plus a private collection flag and area string. All values are kept
 * as given and never parsed or checked.
 */
package cn.torvozo.model;

import java.io.Serializable;

public class Business implements Serializable {
	/**
	 * These fields are public, so callers may read or write them directly without the accessors
	 * below.
	 */
	public String businessid;
	public String businessbuyname;
	public String businessaddr;
	/**
	 * Kept as a string, so any sorting or arithmetic on distance has to parse it first.
	 */
	public String businessdistance;
	public String businessname;
	public String businesscontact;
	public String businessphone;
	
	/**
	 * Defaults to false; its getter is isCollection and its setter is setCollection, following the
	 * boolean naming pattern.
	 */
	private boolean isCollection;
	/**
	 * Unlike the fields above, area can only be reached through getArea and setArea.
	 */
	private String area;

	public String getBusinessid() {
		return businessid;
	}

	public void setBusinessid(String businessid) {
		this.businessid = businessid;
	}

	public String getBusinessbuyname() {
		return businessbuyname;
	}

	public void setBusinessbuyname(String businessbuyname) {
		this.businessbuyname = businessbuyname;
	}

	public String getBusinessaddr() {
		return businessaddr;
	}

	public void setBusinessaddr(String businessaddr) {
		this.businessaddr = businessaddr;
	}

	public String getBusinessdistance() {
		return businessdistance;
	}

	public void setBusinessdistance(String businessdistance) {
		this.businessdistance = businessdistance;
	}

	public String getBusinessname() {
		return businessname;
	}

	public void setBusinessname(String businessname) {
		this.businessname = businessname;
	}

	public String getBusinesscontact() {
		return businesscontact;
	}

	public void setBusinesscontact(String businesscontact) {
		this.businesscontact = businesscontact;
	}
	

	public String getBusinessphone() {
		return businessphone;
	}

	public void setBusinessphone(String businessphone) {
		this.businessphone = businessphone;
	}

	public boolean isCollection() {
		return isCollection;
	}

	public void setCollection(boolean isCollection) {
		this.isCollection = isCollection;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

}
