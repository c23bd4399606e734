/*
 * Shows a product list for the chosen city under a header of six category tiles, with
 * pull-to-refresh and a footer button that fetches the next page. onCreateView runs initialize to
 * find views and wire listeners, then init to pick the city from preferences and send the first
 * requests. Every request builds a JSON body, encodes it with EncryptionUtils and splits the
 * result into a one-character key and the rest as cipherText, and every reply is decoded by
 * joining those two fields back. queryType paints the tiles from QUERY_INDEX_TYPE, while
 * searchProduct fills mProductList from QUERY_PRODUCT_LIST. Both of them, plus the reload paths,
 * share mCurrentPageNumber as the next page to request.
 */
package cn.caltanex.tfb;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.torvozo.adapter.BusinessAdapter;
import cn.torvozo.dialog.BlockDialog;
import cn.torvozo.model.BusinessInfo;
import cn.torvozo.utlis.EncryptionUtils;
import cn.torvozo.utlis.ImageLoader;
import cn.torvozo.utlis.SharedPreferencesUtil;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single click listener for the footer button, the search box, the city button and all
 * six tiles, and onClick tells them apart by view id.
 */
public class ShopingFm extends Fragment implements View.OnClickListener {
    private Button btn_city;
    private EditText edit_search;
    ListView mListViews;
    /**
     * Header inflated from view_pager that holds the six tiles; it is not part of the fragment
     * layout, so its children are looked up on it rather than on the root view.
     */
    View mAdvertisingView;
    private RelativeLayout rl_electric;
    private RelativeLayout rl_electronic;
    private RelativeLayout rl_furniture;
    private RelativeLayout rl_metal;
    private RelativeLayout rl_package;
    private RelativeLayout rl_transport;
    private TextView tv_electric;
    private TextView tv_electronic;
    private TextView tv_furniture;
    private TextView tv_metal;
    private TextView tv_package;
    private TextView tv_transport;
    private ImageView iv_electric;
    private ImageView iv_electronic;
    private ImageView iv_furniture;
    private ImageView iv_metal;
    private ImageView iv_package;
    private ImageView iv_transport;
    private Button bt;
    /**
     * Footer inflated from moredata holding the load button bt and the progress bar pg.
     */
    private View moreView;
    int TwoCount;
    int firstCount;
    private ProgressBar pg;
    private SwipeRefreshLayout mSwipeRefresh;
    private BlockDialog bldia;
    BusinessAdapter mProductAdapter;
    List<BusinessInfo> mProductList ;
    /**
     * Next pageNo to send. Each reload path sets it to 0 before building its body, and
     * searchProduct raises it after a reply that clears the list or brings at least one row.
     */
    int mCurrentPageNumber = 0;
    String city;
    /**
     * Parallel arrays filled by queryType, one entry per category in server order; each tile reads
     * one fixed index into them.
     */
    String[] urls;
    String[] typenames;
    String[] uuids;
    String[] colors;
    /**
     * Static, so shared by every instance of this fragment. When it is set to 1, the next onResume
     * reloads the tiles and the first page, then sets it back to 0.
     */
    public static int finishNumber=0;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater
                .inflate(R.layout.shopingfmlayout, container, false);
        initialize(view);
        init();
        setViewListeners();

        return view;
    }

    private void init() {
        // With no saved city a default is stored, so later reads and every request body name the
        // same city.
        city = SharedPreferencesUtil.getString(getActivity(), "city", null);
        if (city == null) {
            city = "重庆";
            SharedPreferencesUtil.putString(getActivity(), "city", city);
        }
        btn_city.setText(city);
        // The tile query and the first product query are sent without waiting on each other, each
        // with its own HttpUtils, so their replies may arrive in either order.
        queryType();
        // A view made again starts from page 0, as its list below starts empty.
        mCurrentPageNumber = 0;
        RequestParams params = new RequestParams();
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("pageNo", mCurrentPageNumber);
            json.put("generalizeCityName", city);
            json.put("pageSize", Constans.PAGE_COUNT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The encoded bytes are split so that the first character goes out as key and everything
        // after it as cipherText; replies are rejoined as key + cipherText before decoding.
        String data = json.toString();
        byte[] result = EncryptionUtils.encode(data.getBytes());
        String str = new String(result);
        String key = str.substring(0, 1);
        String cipherText = str.substring(1);

        params.addBodyParameter("id", "A");
        params.addBodyParameter("cipherText", cipherText);
        params.addBodyParameter("key", key);
        // The request is sent before bldia, mProductList and mProductAdapter are assigned. All
        // three must exist by the time the callback runs.
        searchProduct(params, false,true);
        bldia=new BlockDialog(getActivity());
        mProductList = new ArrayList<BusinessInfo>();
        // Header and footer are added before setAdapter, which older ListView versions require.
        mListViews.addHeaderView(mAdvertisingView);
        mListViews.addFooterView(moreView);
        mProductAdapter = new BusinessAdapter(getActivity(),
                mProductList); 
        mListViews.setAdapter(mProductAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 2 carries a city; any other result, such as a cancelled pick, leaves
        // city and list as they were. The city picker is the only activity this fragment starts
        // for a result.
        if (resultCode == 2) {
            // The character 市 is replaced with a space, not removed, so a name ending in it keeps
            // its length and ends in a space, and that value is saved and sent.
            city = data.getStringExtra("cityname").replace('市', ' ');
            SharedPreferencesUtil.putString(getActivity(), "city", city);
            btn_city.setText(city);

            queryType();
            RequestParams params = new RequestParams();
            JSONObject json = null;
            mCurrentPageNumber = 0;
            try {
                json = new JSONObject();

                json.put("pageNo", mCurrentPageNumber);

                json.put("generalizeCityName", city);
                json.put("pageSize", Constans.PAGE_COUNT);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String data1 = json.toString();
            byte[] result = EncryptionUtils.encode(data1.getBytes());
            String str = new String(result);
            String key = str.substring(0, 1);
            String cipherText = str.substring(1);

            params.addBodyParameter("id", "A");
            params.addBodyParameter("cipherText", cipherText);
            params.addBodyParameter("key", key);
            // isClear true makes the reply replace the old city's rows; isShowLoadView true shows
            // the blocking dialog meanwhile.
            searchProduct(params, true,true);

        }
    }

    private void initialize(View v) {
        edit_search = (EditText) v.findViewById(R.id.edit_shopingfm_search);
        mListViews = (ListView) v.findViewById(R.id.lv_shoping_product);
        mAdvertisingView = LayoutInflater.from(getActivity()).inflate(
                R.layout.view_pager, null);
        rl_electric = (RelativeLayout) mAdvertisingView
                .findViewById(R.id.rl_shopingfm_electric);
        rl_electronic = (RelativeLayout) mAdvertisingView
                .findViewById(R.id.rl_shoping_electronic);
        rl_furniture = (RelativeLayout) mAdvertisingView
        .findViewById(R.id.rl_shopingfm_furniture);
        rl_metal = (RelativeLayout) mAdvertisingView
                .findViewById(R.id.rl_shopingfm_metal);
        rl_package = (RelativeLayout) mAdvertisingView
                .findViewById(R.id.rl_shopingfm_package);
        rl_transport = (RelativeLayout) mAdvertisingView
                .findViewById(R.id.rl_shopingfm_transport);
        // Tiles take clicks from the start, before queryType has filled uuids; onClick guards for
        // that.
        rl_electric.setOnClickListener(this);
        rl_electronic.setOnClickListener(this);
        rl_furniture.setOnClickListener(this);
        rl_metal.setOnClickListener(this);
        rl_package.setOnClickListener(this);
        rl_transport.setOnClickListener(this);
        tv_electric = (TextView) mAdvertisingView
        .findViewById(R.id.tv_shopingfm_electric);
        tv_electronic = (TextView) mAdvertisingView
                .findViewById(R.id.tv_shoping_electronic);
        tv_furniture = (TextView) mAdvertisingView
                .findViewById(R.id.tv_shopingfm_furniture);
        tv_metal = (TextView) mAdvertisingView
                .findViewById(R.id.tv_shopingfm_metal);
        tv_package = (TextView) mAdvertisingView
                .findViewById(R.id.tv_shopingfm_package);
        tv_transport = (TextView) mAdvertisingView
                .findViewById(R.id.tv_shopingfm_transport);
        iv_electric = (ImageView) mAdvertisingView
        .findViewById(R.id.iv_shopingfm_electric);
        iv_electronic = (ImageView) mAdvertisingView
                .findViewById(R.id.iv_shoping_electronic);
        iv_furniture = (ImageView) mAdvertisingView
                .findViewById(R.id.iv_shopingfm_furniture);
        iv_metal = (ImageView) mAdvertisingView
                .findViewById(R.id.iv_shopingfm_metal);
        iv_package = (ImageView) mAdvertisingView
                .findViewById(R.id.iv_shopingfm_package);
        iv_transport = (ImageView) mAdvertisingView
                .findViewById(R.id.iv_shopingfm_transport);
        moreView = LayoutInflater.from(getActivity()).inflate(
                R.layout.moredata, null);
        bt = (Button) moreView.findViewById(R.id.bt_load);
        pg = (ProgressBar) moreView.findViewById(R.id.pg);

        btn_city = (Button) v.findViewById(R.id.btn_shopingfm_city);

        mSwipeRefresh = (SwipeRefreshLayout) v
                .findViewById(R.id.swipe_refresh_layout);
        mSwipeRefresh.setColorScheme(R.color.xiala,R.color.xiala,R.color.xiala, R.color.xiala);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // 通知程序加载数据

                queryType();
                // Resetting before the body is built makes the request ask for page 0.
                mCurrentPageNumber = 0;
                RequestParams params = new RequestParams();
                JSONObject json = null;
                try {
                    json = new JSONObject();
                    json.put("pageNo", mCurrentPageNumber);
                    json.put("generalizeCityName", city);
                    json.put("pageSize", Constans.PAGE_COUNT);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String data = json.toString();
                byte[] result = EncryptionUtils.encode(data.getBytes());
                String str = new String(result);
                String key = str.substring(0, 1);
                String cipherText = str.substring(1);

                params.addBodyParameter("id", "A");
                params.addBodyParameter("cipherText", cipherText);
                params.addBodyParameter("key", key);
                // The reply replaces the list; no blocking dialog is shown because the swipe
                // spinner is already visible and searchProduct stops it.
                searchProduct(params, true,false);

            }
        });      
        bt.setOnClickListener(this);
        edit_search.setOnClickListener(this);
        btn_city.setOnClickListener(this);
    }

    /**
     * Posts an encoded empty JSON object, so this request carries no city or page; callers still
     * rerun it on each full reload to refresh the tiles.
     */
    private void queryType() {
        RequestParams params = new RequestParams();
        JSONObject json = new JSONObject();
        String data = json.toString();
        byte[] result = EncryptionUtils.encode(data.getBytes());
        String str = new String(result);
        String key = str.substring(0, 1);
        String cipherText = str.substring(1);

        params.addBodyParameter("id", "A");
        params.addBodyParameter("cipherText", cipherText);
        params.addBodyParameter("key", key);

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, Constans.QUERY_INDEX_TYPE, params,
                new RequestCallBack<Object>() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onLoading(long total, long current,
                            boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo response) {
                        
                        Object resstr = response.result;
                        try {
                            JSONObject json = new JSONObject(resstr.toString());
                            String key = json.getString("key");
                            String cipherText = json.getString("cipherText");
                            String data = key + cipherText;
                            byte[] result = EncryptionUtils.decode(data);
                            String str = new String(result);
                            JSONArray array;
                            try {
                                // The four arrays are assigned before the loop, so a field missing
                                // in one entry leaves the rest of them null and the empty catch
                                // below stops at that point.
                                array = new JSONArray(str);
                                urls = new String[array.length()];
                                typenames=new String[array.length()];
                                uuids=new String[array.length()];
                                colors=new String[array.length()];
                                // A new ImageLoader is made for each reply.
                                ImageLoader imageLoader=new ImageLoader(getActivity());
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject obj = array.optJSONObject(i);
                                    urls[i] = Constans.IMG_SERVICE2
                                            + obj.getString("img")
                                                    .replace("\\", "/");
                                    typenames[i]=obj.getString("name");
                                    uuids[i]=obj.getString("uuid");
                                    colors[i]=obj.getString("color");
                                }
                                // The reply must hold at least six entries, since indexes 0 to 5
                                // are read here; with fewer, the first out-of-range read throws
                                // and the empty catch stops painting. Index 0 is metal, 1
                                // electronic, 2 furniture, 3 electric, 4 package and 5 transport,
                                // the same indexes onClick uses for uuids. A color string
                                // Color.parseColor can't read throws IllegalArgumentException,
                                // leaving the tiles painted so far as they are.
                                rl_electric.setBackgroundColor(Color.parseColor(colors[3]));
                                rl_electronic.setBackgroundColor(Color.parseColor(colors[1]));
                                rl_furniture.setBackgroundColor(Color.parseColor(colors[2]));
                                rl_metal.setBackgroundColor(Color.parseColor(colors[0]));
                                rl_package.setBackgroundColor(Color.parseColor(colors[4]));
                                rl_transport.setBackgroundColor(Color.parseColor(colors[5]));
                                tv_electric.setText(typenames[3]);
                                tv_electronic.setText(typenames[1]);
                                tv_furniture.setText(typenames[2]);
                                tv_metal.setText(typenames[0]);
                                tv_package.setText(typenames[4]);
                                tv_transport.setText(typenames[5]);
                                imageLoader.displayImage(urls[3], getActivity(), iv_electric);
                                imageLoader.displayImage(urls[1], getActivity(), iv_electronic);
                                imageLoader.displayImage(urls[2], getActivity(), iv_furniture);
                                imageLoader.displayImage(urls[0], getActivity(), iv_metal);
                                imageLoader.displayImage(urls[4], getActivity(), iv_package);
                                imageLoader.displayImage(urls[5], getActivity(), iv_transport);
                            } catch (Exception e) {

                            }

                        } catch (Exception e) {

                        }
                    }

                    // On failure the tiles keep whatever a previous reply gave them.
                    @Override
                    public void onFailure(HttpException exception,
                            String message) {

                    }
                });

    }

    private void setViewListeners() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.bt_load:
            // The button is hidden and pg shown while this page is fetched; the swipe spinner is
            // also turned on so searchProduct's callback can stop it.
            bt.setVisibility(View.GONE);
            mSwipeRefresh.setRefreshing(true);
            pg.setVisibility(View.VISIBLE);
            bt.setVisibility(View.GONE);
            RequestParams params = new RequestParams();
            JSONObject json = null;
            try {
                json = new JSONObject();
                // mCurrentPageNumber was already advanced by the previous reply, so this asks for
                // the page after the rows shown.
                json.put("pageNo", mCurrentPageNumber);
                json.put("generalizeCityName", city);
                json.put("pageSize", Constans.PAGE_COUNT);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String data = json.toString();
            byte[] result = EncryptionUtils.encode(data.getBytes());
            String str = new String(result);
            String key = str.substring(0, 1);
            String cipherText = str.substring(1);

            params.addBodyParameter("id", "A");
            params.addBodyParameter("cipherText", cipherText);
            params.addBodyParameter("key", key);
            // Appends without clearing and without the blocking dialog.
            searchProduct(params, false,false);
            // This runs right after the send, before its reply, so it judges the rows and page
            // count from earlier replies. For example, with a page size of 10, a first load of 7
            // rows leaves size 7 and page 1, and 7 - 10 < 0 shows the last-page toast.
            if (mProductList.size()
                    - mCurrentPageNumber * Constans.PAGE_COUNT < 0) {
                Toast.makeText(getActivity(), "当前页已经是最后一页",Toast.LENGTH_LONG).show();
            }
            // The send is asynchronous, so the button and pg are restored right away; only the
            // swipe spinner stays on until the reply or failure arrives.
            bt.setVisibility(View.VISIBLE);
            pg.setVisibility(View.GONE);
            break;
        case R.id.btn_shopingfm_city:
            Intent intent = new Intent(getActivity(), ChoisecityActivity.class);
            // Request code 2 is passed along, but onActivityResult checks only the result code.
            startActivityForResult(intent, 2);
            break;
        case R.id.edit_shopingfm_search:
            Intent it = new Intent(getActivity(), SearchActivity.class);
            startActivity(it);
            break;
        case R.id.rl_shoping_electronic:
            // Until queryType has filled uuids, a tile opens nothing.
            if (uuids == null) break;
            Intent electronicIntent = new Intent(getActivity(),
                    ShopingActivity.class);
            // Index 1 matches the electronic tile painted by queryType.
            electronicIntent.putExtra("type", uuids[1]);
            startActivity(electronicIntent);
            break;
        case R.id.rl_shopingfm_electric:
            if (uuids == null) break;
            Intent electricIntent = new Intent(getActivity(),
                    ShopingActivity.class);
            electricIntent.putExtra("type", uuids[3]);
            startActivity(electricIntent);
            break;
        case R.id.rl_shopingfm_package:
            if (uuids == null) break;
            Intent packageIntent = new Intent(getActivity(),
                    ShopingActivity.class);
            packageIntent.putExtra("type", uuids[4]);
            startActivity(packageIntent);
            break;
        case R.id.rl_shopingfm_transport:
            if (uuids == null) break;
            Intent transportIntent = new Intent(getActivity(),
                    ShopingActivity.class);
            transportIntent.putExtra("type", uuids[5]);
            startActivity(transportIntent);
            break;
        case R.id.rl_shopingfm_metal:
            if (uuids == null) break;
            Intent metalIntent = new Intent(getActivity(),
                    ShopingActivity.class);
            metalIntent.putExtra("type", uuids[0]);
            startActivity(metalIntent);
            break;
        case R.id.rl_shopingfm_furniture:
            if (uuids == null) break;
            Intent furnitureIntent = new Intent(getActivity(),
                    ShopingActivity.class);
            furnitureIntent.putExtra("type", uuids[2]);
            startActivity(furnitureIntent);
            break;
        default:
            break;
        }

    }

    /**
     * Sends one product-list request. isClear makes the reply replace the list instead of
     * appending to it, and isShowLoadView shows bldia from onStart until the reply or failure.
     */
    private void searchProduct(RequestParams params, final boolean isClear,final boolean isShowLoadView) {
     
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, Constans.QUERY_PRODUCT_LIST, params,
                new RequestCallBack<Object>() {

                    @Override
                    public void onStart() {
                    	if(isShowLoadView){
                    		 bldia.show();
                    	}
                       
                    }

                    @Override
                    public void onLoading(long total, long current,
                            boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo response) {
                    	  // Dismissed on every reply, whether or not onStart showed it.
                    	  bldia.dismiss();
                        Object resstr = response.result;
                        try {
                           

                            JSONObject json = new JSONObject(resstr.toString());
                            String key = json.getString("key");
                            String cipherText = json.getString("cipherText");
                            String data = key + cipherText;
                            byte[] result = EncryptionUtils.decode(data);
                            String str = new String(result);
                            JSONArray array = new JSONArray(str);
                            // Page counting, for example: a fresh load asks for page 0 and its
                            // reply sets 1; load-more asks for 1 and a reply with rows sets 2; an
                            // empty append reply keeps 2, so the next press asks for 2 again. The
                            // clearing path raises the count even when the reply is empty.
                            if(isClear){
                            	 mProductList.clear();
                                 mCurrentPageNumber++;
                            }else{
                            	if(array.length()>0){
                            		  mCurrentPageNumber++;
                            	}
                            
                            }
                           
                            
                            // Any missing field throws. Rows added before it stay in
                            // mProductList, and the catch tells the adapter of them.
                            for (int i = 0; i < array.length(); i++) {
                            	JSONObject obj = array.optJSONObject(i);
                                    BusinessInfo product = new BusinessInfo();
                                    product.amount = obj.getString("amount");
                                    product.area = obj.getString("area");
                                    product.name = obj.getString("name");
                                    product.saleprice = obj.getString("salePrice");
                                    product.url = obj.getString("img");
                                    product.uuid = obj.getString("uuid");
                                    product.unit = obj.getString("unit");
                                    product.releaseTime=obj.getString("releaseTime");
                                    mProductList.add(product);
                            }

                            // The adapter reads mProductList directly, so it is notified both here
                            // and in the catch, since rows may have been added either way.
                            mProductAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            mProductAdapter.notifyDataSetChanged();
                        }
                        // Stops the spinner started by a swipe or by the load button.
                        mSwipeRefresh.setRefreshing(false);
                    }

                    @Override
                    public void onFailure(HttpException exception,
                            String message) {
                        // On failure the list and mCurrentPageNumber are left unchanged.
                        bldia.dismiss();
                        mSwipeRefresh.setRefreshing(false);
                    }
                });

    }
    @Override
    public void onResume() {
    	 super.onResume();
    	 // onResume also runs when the fragment is first shown; finishNumber is 0 then, so only
    	 // init loads data.
    	 if (finishNumber==1) {
             queryType();
             final RequestParams params = new RequestParams();
             JSONObject json = null;
             mCurrentPageNumber = 0;
             try {
                 json = new JSONObject();

                 json.put("pageNo", mCurrentPageNumber);
                 json.put("generalizeCityName", city);
                 json.put("pageSize", Constans.PAGE_COUNT);
             } catch (JSONException e) {
                 e.printStackTrace();
             }
             String data = json.toString();
             byte[] result = EncryptionUtils.encode(data.getBytes());
             String str = new String(result);
             String key = str.substring(0, 1);
             String cipherText = str.substring(1);

             params.addBodyParameter("id", "A");
             params.addBodyParameter("cipherText", cipherText);
             params.addBodyParameter("key", key);
             searchProduct(params, true,true);
             // Reset after the reload is sent, so one setting of the flag causes one reload.
             finishNumber=0;
         }
    }
}
