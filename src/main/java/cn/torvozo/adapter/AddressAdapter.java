/*
 * Feeds a list view of saved addresses, one row per Addressinfo, showing the name in bold with the
 * area, then the full address. A check image appears only on rows whose uuid matches the uuid
 * given at construction.
 */
package cn.torvozo.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torvozo.model.Addressinfo;
import cn.caltanex.tfb.R;

import java.util.List;

public class AddressAdapter extends BaseAdapter{
	private List<Addressinfo> list;
	private Context mcontext;
	/**
	 * Id of the chosen address, compared with each row's getUuid in getView.
	 */
	private String uuid;
	public AddressAdapter(Context context, List<Addressinfo> list,String uuid) {
		this.mcontext = context;
		this.list = list;
		this.uuid=uuid;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}
	
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Recycled rows are reused as they are, so views are looked up on every call and the check
		// image is set both ways so no reused row keeps an old mark.
		if (convertView == null) {
			convertView = LayoutInflater.from(mcontext).inflate(R.layout.address_item, null);
		}
		TextView area=(TextView) convertView.findViewById(R.id.area);
		TextView addrs=(TextView) convertView.findViewById(R.id.addrs);
		ImageView checkimg=(ImageView) convertView.findViewById(R.id.checkimg);
		Addressinfo ai=list.get(position);
		area.setText(Html.fromHtml("<font color='black'> <B>"+ai.getName()+"</B>  "+ai.getArea()+"</font>"));
		addrs.setText(ai.getAddress());
		if(ai.getUuid().equals(uuid)){
			checkimg.setVisibility(View.VISIBLE);
		}else{
			checkimg.setVisibility(View.GONE);
		}
		return convertView;
	}

	
}
