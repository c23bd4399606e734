/*
 * Binds nearby businesses to list rows, showing each one's buy name, address and a distance band.
 * A ViewHoder kept in the row tag means views are looked up only when a row is inflated.
 */
package cn.torvozo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.torvozo.model.Business;
import cn.torvozo.utlis.ImageLoader;
import cn.caltanex.tfb.R;

import java.util.List;

public class ProductAdapter extends BaseAdapter{
	Context mContext;
	List<Business> mListData;
	ImageLoader imageLoader;
	public ProductAdapter(Context ctx,List<Business> listData){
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

	static class ViewHoder{
		TextView name;
		TextView distance;
		TextView area;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHoder hoder;
		Business info = mListData.get(position);
		if(convertView == null){
			hoder = new ViewHoder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.lv_buyfm_business_list_item, null);
			hoder.name = (TextView)convertView.findViewById(R.id.text_products_name);
			hoder.distance = (TextView)convertView.findViewById(R.id.text_product_distance);
			hoder.area = (TextView)convertView.findViewById(R.id.text_product_addr);
			convertView.setTag(hoder);

					}else{
			hoder =  (ViewHoder) convertView.getTag();
		}
		// Name and address are set on every call so a recycled row shows the business at its
		// current position.
		hoder.name.setText(info.businessbuyname);
		hoder.area.setText(info.businessaddr);
		// businessdistance must be a numeric string in kilometres and lands in the first band it
		// falls below: 1, 5, 20, 50 or 100. For example, "3.2" shows "<5.0km" and "50" shows
		// "<100.0km", while 100 or more shows ">100.0km".
		if(Double.parseDouble(info.businessdistance)<1){
			hoder.distance.setText("<1.0km");
		}else if(Double.parseDouble(info.businessdistance)>=1&&Double.parseDouble(info.businessdistance)<5){
			hoder.distance.setText("<5.0km");
		}else if(Double.parseDouble(info.businessdistance)>=5&&Double.parseDouble(info.businessdistance)<20){
			hoder.distance.setText("<20.0km");
		}else if(Double.parseDouble(info.businessdistance)>=20&&Double.parseDouble(info.businessdistance)<50){
			hoder.distance.setText("<50.0km");
		}else if(Double.parseDouble(info.businessdistance)>=50&&Double.parseDouble(info.businessdistance)<100){
			hoder.distance.setText("<100.0km");
		}else{
			hoder.distance.setText(">100.0km");
		}
		return convertView;
	}

}
