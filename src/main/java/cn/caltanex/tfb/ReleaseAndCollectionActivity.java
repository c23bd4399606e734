/*
 * Shows the user's own postings or favourites as a paged list, depending on the "release" intent
 * extra, and lets the user switch between purchase-request rows and product rows. Each reload path
 * sets pageNo and isGetMore and then calls getData: start-up, pull-to-refresh, the switch button,
 * the load-more footer, and a return from a favourite's detail screen. getData builds the POST
 * parameters and hands them, with an endpoint, to a new MyAsyncTask. The task posts off the main
 * thread, decodes the Base64 payload, appends ProductInfo rows to the shared products list and
 * binds it through one of two adapters chosen by isBuy.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.torvozo.appliction.MyApplication;
import cn.torvozo.dialog.BlockDialog;
import cn.torvozo.dialog.TishiDialogButton;
import cn.torvozo.model.ProductInfo;
import cn.torvozo.utlis.DateKit;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.HttpUtil;
import cn.torvozo.utlis.SharedPreferencesUtil;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseAndCollectionActivity extends Activity {

    /**
     * True for the user's own postings, false for favourites; read once from the "release" extra,
     * which defaults to true, and never changed afterwards.
     */
    private boolean isRelease;
    private TextView txtChangeData; // 切换数据 买 -- 卖
    /**
     * Besides the request parameters, isBuy picks which adapter is bound and which row layout
     * getView inflates.
     */
    private boolean isBuy = true; // 是否为求购数据 true => 求购 ; false => 商品
    /**
     * Created on the first successful page and from then on only cleared and appended to, never
     * replaced, so both adapters hold this same list instance.
     */
    private List<ProductInfo> products;
    private ReLeaseListAdapter mBuyAdapter;
    private ReLeaseListAdapter mSellAdapter;
    /**
     * True only for the load-more footer button. It picks the swipe spinner over the blocking
     * dialog, makes a code-0 reply keep the existing rows, and lets a failed page roll pageNo
     * back.
     */
    private boolean isGetMore;
    private SwipeRefreshLayout mSwipeRefresh;
    private ListView mListView;
    private View listFooter;
    private final int pageSize = 10; // 每页大小
    /**
     * Zero-based page index. The same counter is sent as "pageNo" for postings and as
     * "firstResult" for favourites, always with pageSize 10.
     */
    private int pageNo = 0; // 第N 页
    private BlockDialog bldia;
    private TishiDialogButton tsdia;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_release);
        // Created here but shown only by tasks started with isGetMore false, and dismissed in
        // their onPostExecute.
        bldia = new BlockDialog(this); // 默认显示正在加载中
        isRelease = getIntent().getBooleanExtra("release", true);
        if (!isRelease) {
            TextView txtTitle = (TextView) findViewById(R.id.release_txt_title);
            txtTitle.setText("我的收藏");
        }
        txtChangeData = (TextView) findViewById(R.id.release_txt_btn_change_data);
        txtChangeData.setOnClickListener(mOnclickListener);

        mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        mSwipeRefresh.setColorScheme(R.color.xiala, R.color.xiala, R.color.xiala,
                R.color.xiala);
        // Pull-to-refresh restarts from page 0 with isGetMore false, so the blocking dialog also
        // appears; onPostExecute stops the swipe spinner in that branch for this reason.
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (products != null) {
                    products.clear();
                }
                pageNo = 0;
                isGetMore = false;
                getData();
            }
        });
        mListView = (ListView) findViewById(R.id.swipe_list);
        // The footer is inflated once and added before the first setAdapter call, which older
        // ListView versions require; onPostExecute then only toggles its visibility.
        listFooter = LayoutInflater.from(this).inflate(R.layout.moredata, null);
        Button btnMore = (Button) listFooter.findViewById(R.id.bt_load);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page number is advanced before the request. If no rows come back,
                // onPostExecute subtracts one again, so the next tap retries the same page; for
                // example 0 becomes 1 and then returns to 0 on a null reply.
                pageNo += 1;
                isGetMore = true;
                getData();
            }
        });
        // 设置Footer
        mListView.addFooterView(listFooter);
        getData();
    }

    /**
     * Flips isBuy, relabels the button and reloads from page 0 into the cleared shared list;
     * onPostExecute then binds the adapter that matches the new isBuy.
     */
    private View.OnClickListener mOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.release_txt_btn_change_data:
                if (isBuy) {
                    txtChangeData.setText("商品信息");
                    isBuy = false;
                    if (products != null) {
                        products.clear();
                    }
                    pageNo = 0;
                    isGetMore = false;
                    getData();
                } else {
                    txtChangeData.setText("求购信息");
                    isBuy = true;
                    if (products != null) {
                        products.clear();
                    }
                    pageNo = 0;
                    isGetMore = false;
                    getData();
                }
                break;

            }
        }
    };

    /**
     * The token is read from shared preferences and may be null. Postings use a separate endpoint
     * for request rows and for product rows, and only the product one sends coordinates.
     * Favourites use one endpoint, with proOrBuy "1" for requests or "2" plus coordinates for
     * products. For example, the third page of product favourites sends proOrBuy=2, firstResult=2,
     * maxResult=10.
     */
    private void getData() {
        Map<String, String> map = new HashMap<String, String>();
        String token = SharedPreferencesUtil.getString(this,
                DefaultConfigs.USER_TOKEN, null);
        map.put("token", token);
        if (isRelease) { // 我的发布
            map.put("pageNo", pageNo + "");
            map.put("pageSize", pageSize + "");
            if (isBuy) {
                new MyAsyncTask("buy/release.html").execute(map);
            } else {
                map.put("longitude", MyApplication.lng + "");
                map.put("latitude", MyApplication.lat + "");
                // 查询商家的所有求购信息
                new MyAsyncTask("tfw/searchBuyInfoByUserId.html").execute(map);
            }
        } else { // 我的收藏
            if (isBuy) {
                map.put("proOrBuy", "1");
            } else {
                map.put("proOrBuy", "2");
                map.put("longitude", MyApplication.lng + "");
                map.put("latitude", MyApplication.lat + "");
            }
            map.put("firstResult", pageNo + "");
            map.put("maxResult", pageSize + "");
            new MyAsyncTask("tfw/getProductByUserid.html").execute(map);
        }
    }

    /**
     * A fresh instance is made for every load, since an AsyncTask runs only once. actionUrl is a
     * path appended to DefaultConfigs.ServiceAddress.
     */
    private class MyAsyncTask extends AsyncTask<Map<String, String>, String, String> {

        private String actionUrl;

        public MyAsyncTask(String action) {
            this.actionUrl = action;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isGetMore) {
                mSwipeRefresh.setRefreshing(true);
            } else {
                bldia.show(); // 正在加载了...
            }
            // A pull, a switch or a return from a detail has just cleared products: the list is
            // told at once, not only when a page comes back.
            if (mBuyAdapter != null) {
                mBuyAdapter.notifyDataSetChanged();
            }
            if (mSellAdapter != null) {
                mSellAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected String doInBackground(Map<String, String>... params) {
            // Any exception during the post leaves result null, which onPostExecute reports as a
            // failed connection; the map goes through DefaultConfigs.get before sending.
            String result = null;
            try {
                result = HttpUtil.sendPostMapData(DefaultConfigs.ServiceAddress
                        + actionUrl, DefaultConfigs.get(params[0]));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (isGetMore) {
                mSwipeRefresh.setRefreshing(false); // 刷新完成
            } else {
                bldia.dismiss(); // 加载完成
                mSwipeRefresh.setRefreshing(false); // a pull started the spinner too
            }
            // Returning here also skips the pageNo rollback at the end of this method.
            if (isFinishing()) { // 已返回，不再提示
                return;
            }
            // A load-more that brings no page back gives its page number back.
            boolean loaded = false;
            // Set only after a code-1 reply has been fully parsed and bound; every other outcome
            // leaves it false.
            if (result == null) {
                tsdia = new TishiDialogButton(ReleaseAndCollectionActivity.this, "无法连接服务器");
                tsdia.show();
            } else {
                try {
                    JSONObject json = new JSONObject(result);
                    // code 1 means data, 0 no data, 2 a server error, 3 not logged in; any other
                    // value produces no message and no rows.
                    int code = json.getInt("code");
                    if (code == 1) {
                        // The payload is the "key" and "cipherText" strings joined in that order,
                        // Base64-decoded as a whole, and turned into text with the platform
                        // default charset.
                        String steuser = json.getString("key")
                                + json.getString("cipherText");
                        byte[] decoded = Base64.decode(steuser, Base64.DEFAULT);
                        String decstr = new String(decoded);
                        Log.i("tfb", " 我的收藏 发布：result:" + decstr);
                        JSONArray resarray = null;
                        // Favourites and product postings wrap the array in an object under
                        // "list", while request postings return a bare array. If "list" is absent
                        // or null, decstr stays object text, the JSONArray constructor throws, and
                        // the catch below shows the message.
                        if (!isRelease) { // 我的收藏
                            JSONObject jsonObj = new JSONObject(decstr);
                            if (!(jsonObj.isNull("list"))) {
                                decstr = jsonObj.getString("list");
                            }
                        } else if (isRelease && !isBuy) { // 我的发布 (商品信息)
                            JSONObject jsonObj = new JSONObject(decstr);
                            if (!(jsonObj.isNull("list"))) {
                                decstr = jsonObj.getString("list");
                            }
                        }
                        resarray = new JSONArray(decstr);
                        // Rows are appended, not replaced, so after load-more the list holds every
                        // page fetched since the last reset.
                        if (products == null) {
                            products = new ArrayList<ProductInfo>();
                        }
                        for (int i = 0; i < resarray.length(); i++) {
                            JSONObject resjson = resarray.getJSONObject(i);
                            ProductInfo productInfo = new ProductInfo();
                            productInfo.formatAttr(resjson);
                            products.add(productInfo);
                        }

                        // More rows are assumed to exist only when every page so far came back
                        // full. On pageNo 1 the threshold is (1+1)*10 = 20: 20 rows keep the
                        // footer visible and 15 hide it.
                        if (products.size() < (pageNo + 1) * pageSize) { // 判断是否有更多
                            listFooter.setVisibility(View.GONE);
                        } else {
                            listFooter.setVisibility(View.VISIBLE);
                        }
                        // A newly built adapter already sees the list, so only a reused one needs
                        // notifying. setAdapter is called on every page so that the bound adapter
                        // matches isBuy after a switch.
                        if (isBuy) {
                            if (mBuyAdapter == null) {
                                mBuyAdapter = new ReLeaseListAdapter(products);
                            } else {
                                mBuyAdapter.notifyDataSetChanged();
                            }
                            mListView.setAdapter(mBuyAdapter);
                        } else {
                            if (mSellAdapter == null) {
                                mSellAdapter = new ReLeaseListAdapter(products);
                            } else {
                                mSellAdapter.notifyDataSetChanged();
                            }
                            mListView.setAdapter(mSellAdapter);
                        }
                        loaded = true;
                    } else if (code == 0 && isGetMore) { // no more pages: the rows stay
                        listFooter.setVisibility(View.GONE);
                    } else if (code == 0) {
                        if (products != null) {
                            products.clear();
                            if (mBuyAdapter != null) {
                                mBuyAdapter.notifyDataSetChanged();
                            }
                            if (mSellAdapter != null) {
                                mSellAdapter.notifyDataSetChanged();
                            }
                        }
                        tsdia = new TishiDialogButton(ReleaseAndCollectionActivity.this,
                                "无数据");
                        tsdia.show();
                    } else if (code == 2) { // 系统处理异常
                        tsdia = new TishiDialogButton(ReleaseAndCollectionActivity.this,
                                "系统处理异常");
                        tsdia.show();
                    } else if (code == 3) { // 用户未登录
                        // The login screen is started on top of this activity, which is not
                        // finished and stays underneath.
                        Intent intent = new Intent(ReleaseAndCollectionActivity.this,
                                LoginActivity.class);
                        startActivity(intent);
                    }

                } catch (Exception e) {
                    // Rows appended before a mid-loop parse failure stay in products, but loaded
                    // stays false, so a load-more still rolls pageNo back.
                    tsdia = new TishiDialogButton(ReleaseAndCollectionActivity.this,
                            "异常：" + e.getMessage());
                    tsdia.show();
                    e.printStackTrace();
                }
            }
            // Undoes the increment made by the footer button when the page produced no rows,
            // including when the reply had code 0, 2 or 3 or failed to parse.
            if (isGetMore && !loaded) {
                pageNo -= 1;
            }
        }
    }

    /**
     * Finishes the activity when the return button is pressed; other view ids are ignored.
     */
    public void onAction(View v) {
        switch (v.getId()) {
        case R.id.btn_return:
            finish();
            break;
        }
    }

    /**
     * Keeps a reference to the list it was given rather than a copy, so clearing or appending to
     * products changes what every adapter shows after a notify. Images are decoded as RGB_565 and
     * capped at the screen size.
     */
    private class ReLeaseListAdapter extends BaseAdapter {
        private List<ProductInfo> list;
        BitmapUtils bitmapUtil;
        BitmapDisplayConfig bitmapConfig;

        public ReLeaseListAdapter(List<ProductInfo> data) {
            this.list = data;
            bitmapUtil = new BitmapUtils(ReleaseAndCollectionActivity.this);
            bitmapConfig = new BitmapDisplayConfig();
            bitmapConfig.setBitmapConfig(Bitmap.Config.RGB_565);
            int width = BitmapCommonUtils
                    .getScreenSize(ReleaseAndCollectionActivity.this);
            bitmapConfig.setBitmapMaxSize(width);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * The row layout is chosen from isBuy when a row is inflated; recycled rows reuse their
         * ViewHoder from the tag instead of calling findViewById again.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHoder hoder;
            if (convertView == null) {
                hoder = new ViewHoder();
                if (isBuy) {
                    convertView = LayoutInflater.from(
                            ReleaseAndCollectionActivity.this).inflate(
                            R.layout.my_release_item_buy, null);
                    hoder.img = (ImageView) convertView
                            .findViewById(R.id.myrelease_item_img_product_pic);
                    hoder.money = (TextView) convertView
                            .findViewById(R.id.myrelease_item_txt_prise);
                    hoder.unit = (TextView) convertView
                            .findViewById(R.id.myrelease_item_txt_unit);
                    hoder.number = (TextView) convertView
                            .findViewById(R.id.myrelease_item_txt_number);
                    hoder.date = (TextView) convertView
                            .findViewById(R.id.myrelease_item_txt_date);

                } else { // 商品
                    convertView = LayoutInflater.from(
                            ReleaseAndCollectionActivity.this).inflate(
                            R.layout.my_release_item_sell, null);
                    // In product rows the date holder points at the distance view; img, money,
                    // unit and number stay null, and only the isBuy branches below use them.
                    hoder.date = (TextView) convertView
                            .findViewById(R.id.myrelease_item_txt_distance);
                }
                hoder.name = (TextView) convertView
                        .findViewById(R.id.myrelease_item_txt_product_name);
                hoder.area = (TextView) convertView
                        .findViewById(R.id.myrelease_item_txt_area);
                convertView.setTag(hoder);
            } else {
                hoder = (ViewHoder) convertView.getTag();
            }
            final ProductInfo info = list.get(position);
            hoder.name.setText(info.getName());
            hoder.area.setText(info.getArea());

            // The raw release time is shown first and is replaced by DateKit's friendly form only
            // when it is non-null.
            if (isBuy) { // 求购 （日期 => 求购 ）
                String dateStr = info.getReleaseTime();
                hoder.date.setText(dateStr);
                if (dateStr != null) {
                    DateKit dk = new DateKit();
                    String intervalStr = dk.friendlyFormat(dateStr);
                    hoder.date.setText(intervalStr);
                }
            } else {
                // Product rows show a distance bucket from getDistenceStr in both favourites and
                // postings.
                if (!isRelease) { // 现货收藏 ， （日期 => 距离）
                    hoder.date.setText(getDistenceStr(info.getDistance()));
                } else {
                    hoder.date.setText(getDistenceStr(info.getDistance()));
                }
            }

            if (isBuy) {
                hoder.money.setText(info.getPrice() + " 元");
                hoder.number.setText("数量：" + info.getAmount());
                hoder.unit.setText(" / " + info.getUnit());
                // The placeholder is set before the async load so a recycled row does not keep the
                // previous product's picture. Only the first URL is loaded, prefixed with
                // FileAddress; if the load fails, the placeholder stays.
                hoder.img.setImageResource(R.drawable.preview_pic_loading);
                String[] imageUrls = info.getImages();
                if (imageUrls != null) {
                    String imgUrl = imageUrls[0];
                    bitmapUtil.display(
                            hoder.img,
                            DefaultConfigs.FileAddress + imgUrl,
                            bitmapConfig,
                            new BitmapLoadCallBack<ImageView>() {
                                @Override
                                public void onLoadCompleted(ImageView container,
                                        String uri, Bitmap bitmap,
                                        BitmapDisplayConfig config,
                                        BitmapLoadFrom from) {
                                    if (bitmap != null)
                                        container.setImageBitmap(bitmap);
                                }

                                @Override
                                public void onLoadFailed(ImageView container,
                                        String uri, Drawable drawable) {

                                }
                            });
                }
            }

            // info is captured per binding, so each click opens the row currently shown. Requests
            // open one detail screen with "uuid" and products another with "businessid"; request
            // code 27 is matched in onActivityResult.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    if (isBuy) { // 求购
                        intent = new Intent(ReleaseAndCollectionActivity.this,
                                ShoppingProductDetailsActivity.class);
                        intent.putExtra("uuid", info.getId());
                    } else { // 商品
                        intent = new Intent(ReleaseAndCollectionActivity.this,
                                BuyProductDetailsActivity.class);
                        intent.putExtra("businessid", info.getId());
                    }
                    startActivityForResult(intent, 27);
                }
            });
            return convertView;
        }

        /**
         * 返回距离区间 <1<5<10<20<50<100>100
         */
        private String getDistenceStr(String distence) {
            // The distance is parsed as a float and bucketed with inclusive upper bounds: "1"
            // gives ＜1KM, "3.2" gives ＜5KM, "100" gives ＜100KM and "150" gives ＞100KM. A null
            // string yields "0" and unparseable text yields "-1".
            String s;
            if (distence == null) {
                s = "0";
            } else {
                try {
                    float d = Float.parseFloat(distence);
                    if (d <= 1) {
                        s = "＜1KM";
                    } else if (d <= 5) {
                        s = "＜5KM";
                    } else if (d <= 10) {
                        s = "＜10KM";
                    } else if (d <= 20) {
                        s = "＜20KM";
                    } else if (d <= 50) {
                        s = "＜50KM";
                    } else if (d <= 100) {
                        s = "＜100KM";
                    } else {
                        s = "＞100KM";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    s = "-1";
                }
            }
            return s;
        }

        /**
         * Caches a row's child views; fields that its layout lacks stay null.
         */
        private class ViewHoder {
            TextView name;
            TextView area;
            TextView date;
            TextView unit;
            TextView money;
            TextView number;
            ImageView img;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only favourites reload after a detail screen returns, whatever resultCode is, restarting
        // from page 0 with the blocking dialog; the postings list keeps its rows.
        if (requestCode == 27) {
            if (!isRelease) { // 收藏
                if (products != null) {
                    products.clear();
                }
                pageNo = 0;
                isGetMore = false;
                getData();
            }
        }
    }

}
