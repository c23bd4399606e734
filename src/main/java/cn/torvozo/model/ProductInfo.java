/*
 * Turns one JSON object from a server list into a flat record. formatAttr copies the scalar keys
 * through JsonUtil.getString, wraps the single image path in a one-element array, and builds an
 * EvaluationInfo for each element of evaluations. All values stay text, price, distance and rating
 * included, so callers must parse them. Call formatAttr once per instance, because every call
 * appends to the same evaluations list.
 */
package cn.torvozo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import cn.torvozo.utlis.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product, buy request or merchant row of a server list. formatAttr reads the keys uuid, name,
 * salePrice, amount, unit, area, img (path of the first image), releaseTime, distance (km),
 * phoneNumber, rating and evaluations (array of EvaluationInfo objects).
 */
public class ProductInfo implements Serializable{
	private String id;
	private String name;
	private String price;
	private String amount;
	private String unit;
	private String area;
	private String[] images;
	private String releaseTime;
	private String distance;
	private String phoneNum;
	private String rating;
	/**
	 * Starts empty rather than null, so callers can iterate it without a null check when the key
	 * is absent. getEvaluations returns this same list, not a copy.
	 */
	private List<EvaluationInfo> evaluations = new ArrayList<EvaluationInfo>();

	/**
	 * A key that is missing or null leaves its field null.
	 */
	public void formatAttr(JSONObject data) {
		this.id = JsonUtil.getString(data, "uuid");
		this.name = JsonUtil.getString(data, "name");
		this.price = JsonUtil.getString(data, "salePrice");
		this.amount = JsonUtil.getString(data, "amount");
		this.unit = JsonUtil.getString(data, "unit");
		this.area = JsonUtil.getString(data, "area");
		// Tested on its own because the field is an array: if img is missing or null, images keeps
		// its earlier value, which is null on a fresh object.
		if(!data.isNull("img")){
			this.images = new String[]{JsonUtil.getString(data, "img")};
		}
		this.releaseTime = JsonUtil.getString(data, "releaseTime");
		this.distance = JsonUtil.getString(data, "distance");
		this.phoneNum = JsonUtil.getString(data, "phoneNumber");
		this.rating = JsonUtil.getString(data, "rating");
		// A missing or non-array evaluations key, or an element that is not an object, throws
		// JSONException, and that exception is swallowed. Evaluations added before a bad element
		// stay in the list.
		try{
			JSONArray array = data.getJSONArray("evaluations");
			for(int i=0;i<array.length();i++){
				EvaluationInfo evaluation = new EvaluationInfo();
				evaluation.formatAttr(array.getJSONObject(i));
				this.evaluations.add(evaluation);
			}
		}catch (JSONException e) {}
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getAmount() {
		return amount;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public String getArea() {
		return area;
	}
	public String[] getImages() {
		return images;
	}
	public void setImages(String[] images) {
		this.images = images;
	}
	public String getReleaseTime() {
		return releaseTime;
	}
	public String getDistance() {
		return distance;
	}
	public String getPhoneNum() {
		return phoneNum;
	}
	public String getRating() {
		return rating;
	}
	public List<EvaluationInfo> getEvaluations() {
		return evaluations;
	}
}
