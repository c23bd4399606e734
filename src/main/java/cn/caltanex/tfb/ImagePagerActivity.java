/*
 * Works on a private copy of the passed path list, so deletions stay local until they are handed
 * back. An adapter builds one ImageView per page, and a "n/total" counter is kept in step with the
 * pager. The return button, the back key and deleting the last picture all go through back(), so
 * each of these exits gives the caller the edited list with result code 3.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torvozo.viewpagerindicator.HackyViewPager;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.SimpleBitmapLoadCallBack;

import java.util.ArrayList;

/**
 * Full-screen pager over "listimguser" (local paths from PostFm or http URLs from the product
 * detail), opened at "pagerPosition". Unless "deleteimg" is 1, 删除 removes the picture on show;
 * leaving returns result 3 with the list as it now stands.
 */
public class ImagePagerActivity extends Activity {
	private HackyViewPager mPager;
	private TextView txtPage;
	private ArrayList<String> listimguser;
	private BitmapUtils bitmapUtils;
	private BitmapDisplayConfig config;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_pager_activity);
		// A new ArrayList is built from the extra, so the removals below change only this copy.
		listimguser = new ArrayList<String>(getIntent().getStringArrayListExtra("listimguser"));
		bitmapUtils = new BitmapUtils(this);
		// Local files and http URLs alike are decoded no larger than the screen.
		config = new BitmapDisplayConfig();
		config.setBitmapMaxSize(BitmapCommonUtils.getScreenSize(this));
		txtPage = (TextView) findViewById(R.id.image_pager_txt_page);
		if (getIntent().getIntExtra("deleteimg", 0) == 1) {
			findViewById(R.id.image_pager_btn_delete).setVisibility(View.GONE);
		}
		mPager = (HackyViewPager) findViewById(R.id.image_pager_vp);
		mPager.setAdapter(new ImagePagerAdapter());
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPage();
			}
		});
		// The explicit showPage call covers the case where setting the item fires no page change,
		// such as position 0 when the pager is already there.
		mPager.setCurrentItem(getIntent().getIntExtra("pagerPosition", 0));
		showPage();
	}

	private void showPage() {
		// The counter is 1-based: item 0 of 3 pictures shows "1/3".
		txtPage.setText((mPager.getCurrentItem() + 1) + "/" + listimguser.size());
	}

	public void onAction(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			back();
			break;
		case R.id.image_pager_btn_delete:
			// Removes the picture on show. With 3 pictures and item 2 current, the list drops to 2
			// and the pager settles on the last valid page, so the counter reads "2/2".
			listimguser.remove(mPager.getCurrentItem());
			// An emptied list leaves nothing to page through, so the empty list is returned at
			// once.
			if (listimguser.isEmpty()) {
				back();
			} else {
				mPager.getAdapter().notifyDataSetChanged();
				showPage();
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		back();
	}

	private void back() {
		Intent intent = new Intent();
		intent.putStringArrayListExtra("listimguser", listimguser);
		// The caller matches on result code 3 and reads the list under the same key it was sent
		// with.
		setResult(3, intent);
		finish();
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return listimguser.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		// Pages are rebuilt after a delete.
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE for every page makes notifyDataSetChanged destroy and re-create all
			// pages, so no page keeps a picture whose index has shifted.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView img = new ImageView(ImagePagerActivity.this);
			// Each page gets a fresh ImageView, and BitmapUtils loads the path (file or URL) into
			// it asynchronously, capped at screen size by config.
			bitmapUtils.display(img, listimguser.get(position), config, new SimpleBitmapLoadCallBack<ImageView>());
			container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return img;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the same view instantiateItem returned, which isViewFromObject matches by
			// identity.
			container.removeView((View) object);
		}
	}
}
