package cn.torvozo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product, buy request or merchant row of a server list. formatAttr reads the keys uuid, name,
 * salePrice, amount, unit, area, img (path of the first image), releaseTime, distance (km),
 * longitude, phoneNumber, rating and evaluations (array of EvaluationInfo objects).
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
	private String longitude;
	private String phoneNum;
	private String rating;
	private List<EvaluationInfo> evaluations = new ArrayList<EvaluationInfo>();

	/**
	 * Each key is copied only when present and non-null; an unreadable value is skipped.
	 */
	public void formatAttr(JSONObject data) {
		try{
			if(!data.isNull("uuid")){
				this.id = data.getString("uuid");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("name")){
				this.name = data.getString("name");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("salePrice")){
				this.price = data.getString("salePrice");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("amount")){
				this.amount = data.getString("amount");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("unit")){
				this.unit = data.getString("unit");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("area")){
				this.area = data.getString("area");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("img")){
				this.images = new String[]{data.getString("img")};
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("releaseTime")){
				this.releaseTime = data.getString("releaseTime");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("distance")){
				this.distance = data.getString("distance");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("longitude")){
				this.longitude = data.getString("longitude");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("phoneNumber")){
				this.phoneNum = data.getString("phoneNumber");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("rating")){
				this.rating = data.getString("rating");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("evaluations")){
				JSONArray array = data.getJSONArray("evaluations");
				for(int i=0;i<array.length();i++){
					EvaluationInfo evaluation = new EvaluationInfo();
					evaluation.formatAttr(array.getJSONObject(i));
					this.evaluations.add(evaluation);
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
	public String getLongitude() {
		return longitude;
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
