/*
 * Loads images into ImageViews through xUtils BitmapUtils, but only for URLs that end in a common
 * image extension. Each displayImage call sets the shared display config to RGB_565 with the
 * screen size as the decode limit. It then either starts an asynchronous load whose callback sets
 * the bitmap as a drawable, or sets the loading placeholder as the view's background.
 */
package cn.torvozo.utlis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import cn.caltanex.tfb.R;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.SimpleBitmapLoadCallBack;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageLoader {

	public static final int stub_id = R.drawable.preview_pic_loading;
	
	
	BitmapUtils bitmapUtils = null;
	private Map<ImageView, String> imageViews= Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	BitmapDisplayConfig bigPicDisplayConfig ;

	public ImageLoader(Context context){
		bitmapUtils = new BitmapUtils(context);
		bigPicDisplayConfig = new BitmapDisplayConfig();
	}
	
	public  void displayImage(String url,Context c,ImageView image){
		 	// bigPicDisplayConfig is one object reused by all calls, so these settings apply to
		 	// every load through this loader.
		 	bigPicDisplayConfig.setBitmapConfig(Bitmap.Config.RGB_565);
			bigPicDisplayConfig.setBitmapMaxSize(BitmapCommonUtils.getScreenSize(c));
			// matches needs the whole URL to fit and (?i) ignores case, so "x/a.Png" loads while
			// "x/a.png?w=1" falls to the placeholder branch.
			String reg = "(?i).+?\\.(jpg|gif|bmp|png|JPG|GIF|BMP|PNG|JPEG|jpeg)";
			if (url.matches(reg)) {
				BitmapLoadCallBack<ImageView> back = new SimpleBitmapLoadCallBack<ImageView>(){
					@Override
					public void onLoadStarted(ImageView container, String uri,
							BitmapDisplayConfig config) {
						super.onLoadStarted(container, uri, config);
					}
					@Override
					public void onLoadCompleted(ImageView container, String uri,
							Bitmap bitmap, BitmapDisplayConfig config,
							BitmapLoadFrom from) {
						super.onLoadCompleted(container, uri, bitmap, config, from);
					    Drawable drawable = new BitmapDrawable(bitmap);
					    // The view's image is cleared before the new drawable is set.
					    container.setImageBitmap(null);
					    container.setImageDrawable(drawable);
					}
					
				};
				bitmapUtils.display(image, url, bigPicDisplayConfig,back);
			}else{
				image.setBackgroundResource(R.drawable.preview_pic_loading);
			}
	}
}
