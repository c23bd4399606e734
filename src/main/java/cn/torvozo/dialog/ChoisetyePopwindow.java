/*
 * Shows a full-screen popup, anchored to the bottom, with two linked scroll pickers for choosing a
 * parent product type and one of its child types, and reports the choice to the Singleton message
 * listener. Type data lives in two static lists shared by every instance. If both lists already
 * hold data, the constructor fills the pickers straight from them; otherwise it starts the gettype
 * task, which fetches, decodes and parses the types, refills the lists and then the pickers. Each
 * getchild call rebuilds nowlistchildsnptype alongside the child picker rows, so a picker position
 * indexes straight into it.
 */
package cn.torvozo.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.torvozo.listener.Singleton;
import cn.torvozo.model.TypeInfo;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.HttpUtil;
import cn.torvozo.utlis.ScrollerNumberPicker;
import cn.caltanex.tfb.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 产品类型弹出框
 * 
 */
public class ChoisetyePopwindow {
	/**
	 * Must be an Activity: the constructor casts it to reach the window manager, and the error
	 * dialogs are built on it.
	 */
	private Context context;

	/**
	 * Runs parallel to the child picker's current rows, including the leading 全部 entry, and is
	 * replaced on every getchild call.
	 */
	List<TypeInfo> nowlistchildsnptype = new ArrayList<TypeInfo>();

	/**
	 * Static cache kept across instances, so a later popup skips the fetch. Parents are kept in
	 * server order; children are stored flat, each with a puid pointing at a parent uuid.
	 */
	static List<TypeInfo> listparentype = new ArrayList<TypeInfo>();
	static List<TypeInfo> listchildsnptype = new ArrayList<TypeInfo>();
	/**
	 * Loading indicator, hidden once picker data is available.
	 */
	LinearLayout jdtlayout;
	// 弹出框
	private PopupWindow pop;

	// 父级和子级选项卡
	ScrollerNumberPicker parentsnp;
	ScrollerNumberPicker childsnp;

	TishiDialogButton tsdia;

	public ChoisetyePopwindow(Context mcontext) {
		this.context = mcontext;
		View view = LayoutInflater.from(context).inflate(R.layout.choisetypepopwindow, null);
		// 获取屏幕的宽和高
		WindowManager wm = ((Activity) context).getWindowManager();
		int mScreenWidth = wm.getDefaultDisplay().getWidth();
		int mScreenHeight = wm.getDefaultDisplay().getHeight();
		// 实例化popwindow
		pop = new PopupWindow(view, mScreenWidth, mScreenHeight);
		pop.setTouchable(true);
		pop.setOutsideTouchable(true);
		// 添加渐变效果
		pop.setAnimationStyle(R.style.popuStyle);
		// 父级和子级选项卡
		parentsnp = (ScrollerNumberPicker) view.findViewById(R.id.parent);
		childsnp = (ScrollerNumberPicker) view.findViewById(R.id.child);
		jdtlayout = (LinearLayout) view.findViewById(R.id.jdtlayout);
		// Both lists must hold data; if there are parents but no children at all, the fetch runs
		// again.
		if (listparentype.size() > 0 && listchildsnptype.size() > 0) {
			jdtlayout.setVisibility(View.GONE);
			parentsnp.setData(getparen());
			parentsnp.setDefault(0);
			childsnp.setData(getchild(listparentype.get(0).getUuid()));
			childsnp.setDefault(0);
		} else {
			gettype gy = new gettype();
			gy.execute();
		}

		parentsnp.setOnSelectListener(new ScrollerNumberPicker.OnSelectListener() {
			public void selecting(int id, String text) {
			}

			public void endSelect(int id, String text) {
				// Reloads the children for the newly chosen parent and resets the selection to row
				// 0, which is 全部.
				childsnp.setData(getchild(listparentype.get(parentsnp.getSelected()).getUuid()));
				childsnp.setDefault(0);
			}
		});

		RelativeLayout popcaramelayout = (RelativeLayout) view.findViewById(R.id.popcaramelayout);
		popcaramelayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});

		TextView qd = (TextView) view.findViewById(R.id.qd);
		qd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// When nothing is loaded, the listener receives empty names and null ids.
				String parname = "";
				String parid = null;
				String chilname = "";
				String chilid = null;
				if (listparentype.size() > 0) {
					parname = listparentype.get(parentsnp.getSelected()).getName();
					parid = listparentype.get(parentsnp.getSelected()).getUuid();
				}
				// With 全部 selected, chilname is 全部 and chilid is the empty string.
				if (nowlistchildsnptype.size() > 0) {
					chilname = nowlistchildsnptype.get(childsnp.getSelected()).getName();
					chilid = nowlistchildsnptype.get(childsnp.getSelected()).getUuid();
				}
				if (Singleton.getInstance().getMessage() != null) {
					// Code 4 marks this message as a type selection for the listener.
					Singleton.getInstance().getMessage().sendmsg("4", parname, parid, chilname, chilid);
				}

				pop.dismiss();
			}
		});

		TextView qx = (TextView) view.findViewById(R.id.qx);
		qx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});

	}

	public void show(View showview) {
		pop.showAtLocation(showview, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * The popup is shown first, then both pickers are positioned by name, and a name that is not
	 * found selects row 0. listparentype must not be empty here, or get fails.
	 */
	public void show(View showview, String parent, String child) {
		pop.showAtLocation(showview, Gravity.BOTTOM, 0, 0);
		parentsnp.setDefault(getparentinx(parent));
		int nowparinx = parentsnp.getSelected();
		childsnp.setData(getchild(listparentype.get(nowparinx).getUuid()));
		childsnp.setDefault(getchildinx(child));
	}

	private ArrayList<String> getparen() {
		ArrayList<String> paren = new ArrayList<String>();
		for (TypeInfo lt : listparentype) {
			paren.add(lt.getName());
		}
		return paren;
	}

	/**
	 * Example: if the children with puid P are x and y, getchild(P) returns [全部, x, y] and
	 * nowlistchildsnptype holds the matching TypeInfo objects, where 全部 has an empty puid and
	 * uuid. 全部 is added inside the loop, so an empty child cache yields an empty list.
	 */
	private ArrayList<String> getchild(String uuid) {
		nowlistchildsnptype = new ArrayList<TypeInfo>();
		ArrayList<String> child = new ArrayList<String>();
		for (int i = 0; i < listchildsnptype.size(); i++) {
			TypeInfo ti = listchildsnptype.get(i);
			if (i == 0) {
				TypeInfo tiqb = new TypeInfo();
				tiqb.setName("全部");
				tiqb.setPuid("");
				tiqb.setUuid("");
				nowlistchildsnptype.add(tiqb);
				child.add("全部");
			}
			if (ti.getPuid().equals(uuid)) {
				child.add(ti.getName());
				nowlistchildsnptype.add(ti);
			}

		}

		return child;
	}

	/**
	 * Returns the first index whose name matches, or 0 when none does. getchildinx works the same
	 * way over nowlistchildsnptype, so it must run after getchild.
	 */
	private int getparentinx(String parent) {
		int inx = 0;
		for (int i = 0; i < listparentype.size(); i++) {
			if (listparentype.get(i).getName().equals(parent)) {
				inx = i;
				break;
			}
		}
		return inx;
	}

	private int getchildinx(String child) {
		int inx = 0;
		for (int i = 0; i < nowlistchildsnptype.size(); i++) {
			if (nowlistchildsnptype.get(i).getName().equals(child)) {
				inx = i;
				break;
			}
		}
		return inx;
	}

	class gettype extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			Map<String, String> map = new HashMap<String, String>();

			String result = null;
			try {
				result = HttpUtil.sendPostMapData(DefaultConfigs.ServiceAddress + "app/findProductype.html", DefaultConfigs.get(map));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (result == null) {
				tsdia = new TishiDialogButton(context, "无法连接服务器");
				tsdia.show();
			} else {
				try {
					JSONObject json = new JSONObject(result.toString());
					// Any other code leaves the lists and the loading indicator unchanged.
					if (json.getInt("code") == 1) {
						// The key and cipherText fields are joined, Base64-decoded and parsed as a
						// JSON array of parents, each carrying a childs array.
						String steuser = json.getString("key") + json.getString("cipherText");
						// Base64 解码得到明文
						byte[] decode = Base64.decode(steuser, Base64.DEFAULT);
						String decstr = new String(decode);
						JSONArray jsonres = new JSONArray(decstr);
						// Another popup's fetch may have filled the shared lists already.
						listparentype.clear();
						listchildsnptype.clear();
						for (int i = 0; i < jsonres.length(); i++) {
							JSONObject jsonp = jsonres.getJSONObject(i);
							TypeInfo ti = new TypeInfo();
							ti.setName(jsonp.getString("name"));
							ti.setPuid(jsonp.getString("puid"));
							ti.setUuid(jsonp.getString("uuid"));
							listparentype.add(ti);
							// A parent whose childs array is missing or malformed is still kept,
							// with no children added.
							try {
								JSONArray jsoncarry = jsonp.getJSONArray("childs");
								for (int q = 0; q < jsoncarry.length(); q++) {
									TypeInfo tic = new TypeInfo();
									JSONObject jsonc = jsoncarry.getJSONObject(q);
									tic.setName(jsonc.getString("name"));
									tic.setPuid(jsonc.getString("puid"));
									tic.setUuid(jsonc.getString("uuid"));
									listchildsnptype.add(tic);
								}

							} catch (Exception e) {

							}

						}
						jdtlayout.setVisibility(View.GONE);
						parentsnp.setData(getparen());
						parentsnp.setDefault(0);
						// Selects the first parent; an empty response array makes get(0) throw,
						// which leads to the error dialog.
						childsnp.setData(getchild(listparentype.get(0).getUuid()));
						childsnp.setDefault(0);

					}
				} catch (Exception e) {
					// Any JSON or parsing failure in the steps above ends here.
					tsdia = new TishiDialogButton(context, "出错了！！！");
					tsdia.show();
				}
			}

		}

	}

}
