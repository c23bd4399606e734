/*
 * Shows the image paths passed in the data extra as a grid and returns the ones the user ticks.
 * The count is capped so that, together with the images the caller already holds, there are at
 * most six.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.torvozo.adapter.ChildAdapter;
import cn.torvozo.dialog.TishiDialogButton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ShowImageActivity extends Activity {

	private GridView mGridView;
	private ChildAdapter adapter;
	private List<String> list;
	private ImageView btnReturn;
	private TextView wanc;
	/**
	 * Number of images the caller already holds, read from the nowpicnumner extra, or 0 if it is
	 * absent.
	 */
	private int nowpicnumner = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.show_image_activity);
		mGridView = (GridView) findViewById(R.id.child_grid);

		list = getIntent().getStringArrayListExtra("data");
		nowpicnumner=getIntent().getIntExtra("nowpicnumner",0);
		btnReturn = (ImageView) findViewById(R.id.btn_return);
		btnReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		wanc = (TextView) findViewById(R.id.wanc);
		adapter = new ChildAdapter(this, list, mGridView);
		mGridView.setAdapter(adapter);
		wanc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 Intent intent = new Intent();  
			     List<String> listimg=getusercheckImg();
			     // For example, with 4 already held, ticking 3 gives 7 and shows the dialog
			     // without closing; ticking 2 gives 6 and returns them.
			     if(nowpicnumner+listimg.size()>6){
			    	 TishiDialogButton ts=new TishiDialogButton(ShowImageActivity.this,"最多选择6张图片");
			    	 ts.show();
			     }else{
			     // The cast holds because getusercheckImg builds an ArrayList.
			     intent.putExtra("listimg", (Serializable)listimg); 
			     setResult(2, intent);
			     finish();
			     }
			}
		});
	}

	@Override
	public void onBackPressed() {

		// Back only reports the count; finishing without setResult gives the caller
		// RESULT_CANCELED.
		Toast.makeText(this, "选中 " + adapter.getSelectItems().size() + " item",
				Toast.LENGTH_LONG).show();
		super.onBackPressed();
	}

	private List<String> getusercheckImg() {
		List<String> listcheck = new ArrayList<String>();
		List<Integer> listpoit = adapter.getSelectItems();
		// Maps each selected grid position back to its path in list, keeping the order
		// getSelectItems returns.
		for (int i = 0; i < listpoit.size(); i++) {
			listcheck.add(list.get(listpoit.get(i)));
		}
		return listcheck;
	}

}
