package cn.torvozo.model;

import java.io.Serializable;

/**
 * The order being confirmed, carried from the product screen: product uuid, seller id, name,
 * first image path, unit, unit price and the quantity.
 */
public class Oderconfim implements Serializable {
	private String uuid;
	private String sellerid;
	private String pname;
	private String imgurl;
	private String unit;
	private float price;
	private int shopnumber;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getSellerid() {
		return sellerid;
	}

	public void setSellerid(String sellerid) {
		this.sellerid = sellerid;
	}

	public String getPname() {
		return pname;
	}

	public void setPname(String pname) {
		this.pname = pname;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public int getShopnumber() {
		return shopnumber;
	}

	public void setShopnumber(int shopnumber) {
		this.shopnumber = shopnumber;
	}
}
