/*
 * Binds product listings to list rows: title, amount, area, price per unit, age in days and a
 * remote image. getView passes the listing's release date and the current time from getNowDate to
 * getDaySub, then shows 今天 for zero days and N天前 otherwise. The image URL is IMG_SERVICE plus the
 * listing path with backslashes turned into slashes, loaded through one ImageLoader that all rows
 * share. Tapping the image or the row opens ShoppingProductDetailsActivity with the listing uuid
 * as the "uuid" extra.
 */
package cn.torvozo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torvozo.model.BusinessInfo;
import cn.torvozo.utlis.DampView;
import cn.torvozo.utlis.ImageLoader;
import cn.caltanex.tfb.Constans;
import cn.caltanex.tfb.R;
import cn.caltanex.tfb.ShoppingProductDetailsActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BusinessAdapter extends BaseAdapter{
	Context mContext;
	List<BusinessInfo> mListData;
	ImageLoader imageLoader;
	public BusinessAdapter(Context ctx,List<BusinessInfo> listData){
		this.mContext = ctx;
		this.mListData = listData;
		imageLoader = new ImageLoader(ctx);
	}
	@Override
	public int getCount() {
		return mListData == null ? 0 : mListData.size();
	}
	@Override
	public Object getItem(int position) {
		return position;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Kept in the row's tag so findViewById runs only when a row is first inflated.
	 */
	static class ViewHoder{
		TextView saleprice;
		TextView title;
		TextView amount;
		TextView area;
		ImageView loadView;
		DampView  dampView;
		TextView releaseTime;
	}
	@SuppressLint("SimpleDateFormat")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHoder hoder;
		final BusinessInfo info = mListData.get(position);
		if(convertView == null){
			hoder = new ViewHoder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.industry_listview_news_list_item, null);
			hoder.saleprice = (TextView)convertView.findViewById(R.id.text_product_sale_price);
			hoder.title = (TextView)convertView.findViewById(R.id.text_products_title);
			hoder.amount =  (TextView) convertView.findViewById(R.id.text_product_amount);
			hoder.area = (TextView) convertView.findViewById(R.id.text_product_area);
			hoder.releaseTime = (TextView) convertView.findViewById(R.id.text_product_releasetime);
			hoder.loadView = (ImageView) convertView.findViewById(R.id.image_news_icon);
			hoder.dampView =(DampView) convertView.findViewById(R.id.dampview);
			hoder.dampView.setImageView(hoder.loadView);
			convertView.setTag(hoder);
		}else{
			hoder =  (ViewHoder) convertView.getTag();
		}
		String startTime  = info.releaseTime;
		// getNowDate adds a time part, but getDaySub parses with "yyyy-MM-dd" and ignores the
		// trailing text. Only the date is compared.
		String endTime = getNowDate();
	    long day=getDaySub(startTime,endTime);
	    String output = day + "";
		hoder.title.setText(info.name);
		
		// A missing unit, or the literal text "null", is cleared on the BusinessInfo object
		// itself, so the price reads e.g. "12元/" rather than "12元/null".
		if(info.unit==null||info.unit.equals("null")){
			  info.unit="";
		}
		
		hoder.amount.setText("数量："+info.amount);
		hoder.area.setText(info.area);
		hoder.saleprice.setText(info.saleprice + "元/"+info.unit);
		// output is the day count as text, so "0" means the release date is today's date.
		if(output.equals("0")){
			output = "今天";
			hoder.releaseTime.setText(output);
		}else {
			hoder.releaseTime.setText(output+"天前");

		}
		

		String url =  Constans.IMG_SERVICE+info.url.replace("\\", "/") ;
		imageLoader.displayImage(url, mContext, hoder.loadView);
		// Listeners are set on every bind, not only on inflate, so a recycled row opens the
		// listing now at its position; info is final so the handlers can capture it.
		hoder.loadView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ShoppingProductDetailsActivity.class);
				intent.putExtra("uuid",info.uuid+"");
				mContext.startActivity(intent);
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ShoppingProductDetailsActivity.class);
				intent.putExtra("uuid",info.uuid+"");
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}
	
	/**
	 * Whole days from beginDateStr to endDateStr, both read as yyyy-MM-dd: the millisecond
	 * difference is divided by 86,400,000 and truncated, so dates three days apart give 3. If
	 * either string fails to parse, the stack trace is printed and 0 is returned, which getView
	 * shows as 今天.
	 */
	public static long getDaySub(String beginDateStr, String endDateStr) {
		long day = 0;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Date beginDate;
		Date endDate;
		try {
			beginDate = format.parse(beginDateStr);
			endDate = format.parse(endDateStr);
			day = (endDate.getTime() - beginDate.getTime())
					/ (24 * 60 * 60 * 1000);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return day;
	}
//当前系统时间
	public String getNowDate() {  
		     String temp_str="";  
		     Date dt = new Date();  
		     //最后的aa表示“上午”或“下午” HH表示24小时制 如果换成hh表示12小时制  
		     SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss aa");  
		     temp_str=sdf.format(dt);  
		     return temp_str;  
	}  
}
