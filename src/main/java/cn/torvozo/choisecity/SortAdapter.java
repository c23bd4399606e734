/*
 * Drives the city picker list and its letter index. The first count rows are header rows: row 0 is
 * labelled 当前 and the rows after it up to count are labelled 热门. Later rows get a letter header on
 * the first row of each first-letter group. A row whose hotcity is "2" is waiting for a location;
 * onCityComplete swaps in the located city. Tapping a row hands its city name back to the hosting
 * Activity.
 */
package cn.torvozo.choisecity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.torvozo.appliction.MyApplication;
import cn.caltanex.tfb.R;

import java.util.List;

public class SortAdapter extends BaseAdapter implements SectionIndexer ,MyApplication.EventHandler{
	private List<City> list = null;
	private Context mContext;
	private int  count;
	public SortAdapter(Context mContext, List<City> list,int count) {
		this.mContext = mContext;
		this.list = list;
		this.count=count;
		// Registers as the application-wide handler so onCityComplete reaches this adapter. The
		// most recently constructed adapter replaces any earlier one; ChoisecityActivity drops it
		// when it is destroyed.
		MyApplication.handler= this;
	}
	
	/**
	 * 当ListView数据发生变化时,调用此方法来更新ListView
	 * @param list
	 */
	public void updateListView(List<City> list,int count) {
		this.list = list;
		this.count=count;
		notifyDataSetChanged();
	}

	public int getCount() {
		return this.list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public View getView(final int position, View view, ViewGroup parent) {
		final City city = list.get(position);
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.item, null);
		}
		final TextView tvTitle = (TextView) view.findViewById(R.id.title);
		TextView tvLetter = (TextView) view.findViewById(R.id.catalog);
		final Button locdw = (Button) view.findViewById(R.id.locdw);
		// Header and locate button are hidden first because a recycled row may still show them
		// from another position.
		tvLetter.setVisibility(View.GONE);
		locdw.setVisibility(View.GONE);
		// With count 0 there are no header rows, and every row takes the letter branch.
		if(position==0&&count!=0){
			tvLetter.setVisibility(View.VISIBLE);
			// The locate button shows on row 0 only while no location request is pending.
			if(!city.getHotcity().equals("2")){
				locdw.setVisibility(View.VISIBLE);
			}
			tvLetter.setText("当前");
			
		}else if(position<count){
			tvLetter.setVisibility(View.VISIBLE);
			tvLetter.setText("热门");
		}else{
			//根据position获取分类的首字母的Char ascii值
			int section = getSectionForPosition(position);
			
			//如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
			if(position == getPositionForSection(section)){
				tvLetter.setVisibility(View.VISIBLE);
				tvLetter.setText(city.getFirstPY());
			}else{
				tvLetter.setVisibility(View.GONE);
			}
		}
		if(city.getHotcity().equals("2")){
			 tvTitle.setText("正在等待定位。。。");
		}else{
			 tvTitle.setText(this.list.get(position).getProvince()+"-"+this.list.get(position).getCity());
		}
		locdw.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
						// Marks the row as pending ("2") and starts locating. onCityComplete later
						// replaces row 0 with the result.
						tvTitle.setText("正在等待定位。。。");
					v.setVisibility(View.GONE);
						city.setHotcity("2");
					MyApplication.getInstance().setLocationOption();
			}
		});
	
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 Intent intent = new Intent();  
				 intent.putExtra("cityname", city.getCity());
		            //设置返回数据  
		           
				((Activity)mContext).setResult(2, intent);  
				((Activity)mContext).finish();  
			}
		});

		return view;

	}

	final static class ViewHolder {
		TextView tvLetter;
		TextView tvTitle;
		Button   locdw;

	}


	
	/**
	 * 根据ListView的当前位置获取分类的首字母的Char ascii值
	 */
	public int getSectionForPosition(int position) {
	   // The section is the char code of the first pinyin letter, e.g. "C" gives 67.
	   return list.get(position).getFirstPY().charAt(0);
	}

	/**
	 * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).getFirstPY();
			int hotcity=Integer.parseInt(list.get(i).getHotcity()+"");
			char firstChar = sortStr.toUpperCase().charAt(0);
			// Rows with hotcity 1 are skipped, so a located city sharing the letter cannot take
			// the header from the first "C" row of the sorted part. hotcity must parse as an
			// integer.
			if (firstChar == section&&hotcity!=1) {
				return i;
			}
		}

		return -1;
	}

	public Object[] getSections() {
		return null;
	}

	@Override
	public void onCityComplete() {
		// Row 0 is rebuilt with fixed pinyin and number values and MyApplication's city and
		// province. Its hotcity is "1", so getPositionForSection skips it, and count becomes 2.
		list.remove(0);
		City c=new City();
		c.setAllFristPY("CQ");
		c.setAllPY("CHONGQING");
		c.setCity(MyApplication.city);
		c.setFirstPY("C");
		c.setHotcity("1");
		c.setNumber("110");
		c.setProvince(MyApplication.province);
		list.add(0, c);
		updateListView(list,2);
		
	}

	@Override
	public void onNetChange() {
		
	}
}
