/*
 * Serializable order record that formatAttr fills from a JSON object, creating the seller and
 * buyer UserInfo objects only when their keys appear and appending ProductInfo entries from a
 * "trade" array and from flat product keys. Each key is read in its own try block, so one bad
 * value skips only its own field. The order of those blocks matters because later keys can
 * overwrite phone numbers set by earlier ones. getOrderStatusStr and getPayFlagText turn stored
 * codes into Chinese display labels.
 */
package cn.torvozo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfo implements Serializable{
	private String orderId;
	/**
	 * Starts empty and is never cleared by formatAttr, so calling it twice on one order adds the
	 * products again.
	 */
	private List<ProductInfo> productList = new ArrayList<ProductInfo>();
	private String createTime;
	private UserInfo seller;
	private UserInfo buyer;
	private String amount;
	private String orderStatus;
	private String logistics;
	private String logisticssingleNumber;
	private String payment;
	private String payFlag;			//付款标识:1-保证金,2-全款,3-余款
	private String cancelTime;		//取消时间
	private String cancelUser;		//取消用户
	private String cancelReason;	//取消原因
	private String businessSn;
	private String receivingWay;
	
	public String getReceivingWay() {
		return receivingWay;
	}

	public void setReceivingWay(String receivingWay) {
		this.receivingWay = receivingWay;
	}

	public String getBusinessSn() {
		return businessSn;
	}

	public void setBusinessSn(String businessSn) {
		this.businessSn = businessSn;
	}

	public String getPayFlag() {
		return payFlag;
	}

	public void setPayFlag(String payFlag) {
		this.payFlag = payFlag;
	}

	public String getCancelTime() {
		return cancelTime;
	}

	public void setCancelTime(String cancelTime) {
		this.cancelTime = cancelTime;
	}

	public String getCancelReason() {
		return cancelReason;
	}

	public void setCancelReason(String cancelReason) {
		this.cancelReason = cancelReason;
	}

	public String getCancelUser() {
		return cancelUser;
	}

	public void setCancelUser(String cancelUser) {
		this.cancelUser = cancelUser;
	}
	
	

	public String getPayment() {
		return payment;
	}

	/**
	 * Reads its argument, not the payFlag field. "1", "2" and "3" map to the three labels, and any
	 * other value, including null, gives null.
	 */
	public String getPayFlagText(String payFlag){
		String text = null;
		if("1".equals(payFlag)){
			text = "保证金";
		}else if("2".equals(payFlag)){
			text = "全款";
		}else if("3".equals(payFlag)){
			text = "余款";
		}
		return text;
	}
	
	/**
	 * Each key is read only when present and not JSON null, so fields the object lacks keep their
	 * old values.
	 */
	public void formatAttr(JSONObject data) {
		try{
			if(!data.isNull("uuid")){
				this.orderId = data.getString("uuid");
			}
		}catch (JSONException e) {}
		// The seller is created by whichever of the seller keys comes first, and later keys fill
		// the same object.
		try{
			if(!data.isNull("sellerId")){
				if(this.seller == null){
					this.seller = new UserInfo();
				}
				this.seller.setUserId(data.getString("sellerId"));
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("sellerName")){
				if(this.seller == null){
					this.seller = new UserInfo();
				}
				this.seller.setUserName(data.getString("sellerName"));
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("sellerPhone")){
				if(this.seller == null){
					this.seller = new UserInfo();
				}
				this.seller.setPhoneNum(data.getString("sellerPhone"));
			}
		}catch (JSONException e) {}
		// "phone" goes to the seller if any seller key created one above, otherwise to the buyer.
		// For example, with sellerId and phone present, phone overwrites sellerPhone. Without
		// seller keys, a later receiverPhone overwrites this buyer phone.
		try{
			if(!data.isNull("phone")&&this.seller != null){
				this.seller.setPhoneNum(data.getString("phone"));
			}else if(!data.isNull("phone")){
				if(this.buyer == null){
					this.buyer = new UserInfo();
				}
				this.buyer.setPhoneNum(data.getString("phone"));
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("payFlag")){
				this.payFlag = data.getString("payFlag");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("payment")){
				this.payment = data.getString("payment");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("receiver")){
				if(this.buyer == null){
					this.buyer = new UserInfo();
				}
				this.buyer.setUserName(data.getString("receiver"));
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("receiverPhone")){
				if(this.buyer == null){
					this.buyer = new UserInfo();
				}
				this.buyer.setPhoneNum(data.getString("receiverPhone"));
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("receiverAdd")){
				if(this.buyer == null){
					this.buyer = new UserInfo();
				}
				this.buyer.setAddr(data.getString("receiverAdd"));
			}
		}catch (JSONException e) {}
		// Each trade element is handed to ProductInfo.formatAttr and appended. A JSONException
		// partway through stops the loop but keeps the products already added.
		try{
			ProductInfo product = null;
			if(!data.isNull("trade")){
				JSONArray array = data.getJSONArray("trade");
				// The list can be null here if setProducts was given null, so it is created again.
				if(productList==null){
					productList = new ArrayList<ProductInfo>();
				}
				for(int i=0;i<array.length();i++){
					JSONObject obj = (JSONObject) array.get(i);
					product = new ProductInfo();
					product.formatAttr(obj);
					this.productList.add(product);
				}
			}
		}catch (JSONException e) {}
		// a single product may also be given by flat fields
		try{
			// One product is built from whichever flat keys exist and added after those in
			// "trade". If none of these keys is present, nothing is added.
			ProductInfo product = null;
			if(!data.isNull("productName")){
				if(product==null){
					product = new ProductInfo();
				}
				product.setName(data.getString("productName"));
			}
			// Has its own try, so a bad productId does not stop the keys that follow. A
			// JSONException on any other flat key skips the remaining keys, and the partly built
			// product is not added.
			try{
				if(!data.isNull("productId")){
					if(product==null){
						product = new ProductInfo();
					}
					product.setId(data.getString("productId"));
				}
			}catch (JSONException e) {}
			if(!data.isNull("salePrice")){
				if(product==null){
					product = new ProductInfo();
				}
				product.setPrice(data.getString("salePrice"));
			}
			if(!data.isNull("img")){
				if(product==null){
					product = new ProductInfo();
				}
				// The single image string is wrapped in a one-element array because the product
				// stores images as an array.
				String[] images = new String[1];
				images[0] = data.getString("img");
				product.setImages(images);
			}
			if(!data.isNull("unit")){
				if(product==null){
					product = new ProductInfo();
				}
				product.setUnit(data.getString("unit"));
			}
			if(product!=null){
				if(productList==null){
					productList = new ArrayList<ProductInfo>();
				}
				this.productList.add(product);
			}
		}catch (JSONException e) {}
		
		try{
			if(!data.isNull("createTime")){
				this.createTime = data.getString("createTime");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("amount")){
				this.amount = data.getString("amount");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("orderStatus")){
				this.orderStatus = data.getString("orderStatus");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("cancelTime")){
				this.cancelTime = data.getString("cancelTime");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("cancelReason")){
				this.cancelReason = data.getString("cancelReason");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("cancelUser")){
				this.cancelUser = data.getString("cancelUser");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("logistics")){
				this.logistics = data.getString("logistics");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("logisticssinglenumber")){
				this.logisticssingleNumber = data.getString("logisticssinglenumber");
			}
		}catch (JSONException e) {}
		try{
			if(!data.isNull("receivingWay")){
				this.receivingWay = data.getString("receivingWay");
			}
		}catch (JSONException e) {}
	}
	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getOrderStatus() {
		return orderStatus;
	}

	/**
	 * Unknown codes are returned unchanged and null gives null. "03" depends on receivingWay: "1"
	 * gives the offline-trade label and anything else gives shipped. "02" and "20" share a label,
	 * as do "10" and "40".
	 */
	public String getOrderStatusStr() {
		String status = orderStatus;
		if("00".equals(orderStatus)){
			status = "等待买家付款";
		}else if("01".equals(orderStatus)){
			status = "已付部分款";
		}else if("02".equals(orderStatus)){
			status = "等待卖家发货";
		}else if("03".equals(orderStatus)){
			if("1".equals(receivingWay)){
				status = "线下交易";
			}else{
				status = "卖家已发货";
			}
		}else if("04".equals(orderStatus)){
			status = "订单已取消";
		}else if("05".equals(orderStatus)){
			status = "等待买家评价";
		}else if("06".equals(orderStatus)){
			status = "订单结束";
		}else if("09".equals(orderStatus)){
			status = "交易关闭";
		}else if("10".equals(orderStatus)){
			status = "银行扣款处理中";
		}else if("20".equals(orderStatus)){
			status = "等待卖家发货";
		}else if("30".equals(orderStatus)){
			status = "付款失败";
		}else if("40".equals(orderStatus)){
			status = "银行扣款处理中";
		}else if("99".equals(orderStatus)){
			status = "付款异常";
		}
		return status;
	}

	public void setOrderStatus(String orderStatus) {
		this.orderStatus = orderStatus;
	}

	/**
	 * Returns the list itself, so changes made by the caller change this order.
	 */
	public List<ProductInfo> getProducts() {
		return productList;
	}

	public void setProducts(List<ProductInfo> products) {
		this.productList = products;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	/**
	 * Returns the same payment field as getPayment.
	 */
	public String getPpayment() {
		return payment;
	}

	public void setPayment(String payment) {
		this.payment = payment;
	}

	public UserInfo getSeller() {
		return seller;
	}

	public void setSeller(UserInfo seller) {
		this.seller = seller;
	}

	public UserInfo getBuyer() {
		return buyer;
	}

	public void setBuyer(UserInfo buyer) {
		this.buyer = buyer;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getLogistics() {
		return logistics;
	}

	public void setLogistics(String logistics) {
		this.logistics = logistics;
	}

	public String getLogisticssingleNumber() {
		return logisticssingleNumber;
	}

	public void setLogisticssingleNumber(String logisticssingleNumber) {
		this.logisticssingleNumber = logisticssingleNumber;
	}
	
	
	
}
