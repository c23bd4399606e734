package cn.torvozo.choisecity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.torvozo.model.BankInfo;
import cn.torvozo.model.KuaiDi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Read-only queries on the bundled city.db: tables cities (one row per city with its province),
 * districts (city, district), banks (id, name, code) and couriers (name). Each query opens and
 * closes the file.
 */
public class CityDB {
	private static final String CITY_COLUMNS = "province, city, firstPY, allPY, allFristPY";
	private String path;

	public CityDB(Context context, String path) {
		this.path = path;
	}

	private SQLiteDatabase open() {
		return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
	}

	/**
	 * Every city in table order. Hot cities are marked "0" here too, because the list is grouped
	 * by letter and the chooser shows the hot ones separately.
	 */
	public List<City> getAllCity() {
		return queryCities("select " + CITY_COLUMNS + " from cities order by rowid", null, "0");
	}

	/** The hot cities, marked "1". */
	public List<City> getAllHotCity() {
		return queryCities("select " + CITY_COLUMNS + " from cities where hotcity = ? order by rowid", new String[] { "1" }, "1");
	}

	/** One City per province, with only the province set, in table order. */
	public List<City> getallprivce() {
		return queryCities("select province, null, null, null, null from cities group by province order by min(rowid)", null, null);
	}

	/**
	 * The children of a region, read through getCity(): the districts of a city when it has any
	 * (so 重庆 gives its districts), else the cities of the province of that name.
	 */
	public List<City> getselect(String name) {
		String[] args = { name };
		List<City> list = queryCities("select city, district, null, null, null from districts where city = ? order by rowid", args, null);
		return list.isEmpty() ? queryCities("select " + CITY_COLUMNS + " from cities where province = ? order by rowid", args, "0") : list;
	}

	public List<BankInfo> getallbank() {
		List<BankInfo> list = new ArrayList<BankInfo>();
		SQLiteDatabase db = open();
		Cursor c = db.rawQuery("select name, code from banks order by id", null);
		while (c.moveToNext()) {
			BankInfo bank = new BankInfo();
			bank.setBankName(c.getString(0));
			bank.setBankCode(c.getString(1));
			list.add(bank);
		}
		c.close();
		db.close();
		return list;
	}

	/** Bank name by bank code, the code a card was bound with. */
	public Map<String, String> getallmapbank() {
		Map<String, String> map = new HashMap<String, String>();
		for (BankInfo bank : getallbank()) {
			map.put(bank.getBankCode(), bank.getBankName());
		}
		return map;
	}

	public List<KuaiDi> getkd() {
		List<KuaiDi> list = new ArrayList<KuaiDi>();
		SQLiteDatabase db = open();
		Cursor c = db.rawQuery("select name from couriers order by rowid", null);
		while (c.moveToNext()) {
			KuaiDi kd = new KuaiDi();
			kd.setKdname(c.getString(0));
			list.add(kd);
		}
		c.close();
		db.close();
		return list;
	}

	private List<City> queryCities(String sql, String[] args, String hotcity) {
		List<City> list = new ArrayList<City>();
		SQLiteDatabase db = open();
		Cursor c = db.rawQuery(sql, args);
		while (c.moveToNext()) {
			City city = new City();
			city.setProvince(c.getString(0));
			city.setCity(c.getString(1));
			city.setFirstPY(c.getString(2));
			city.setAllPY(c.getString(3));
			city.setAllFristPY(c.getString(4));
			city.setHotcity(hotcity);
			list.add(city);
		}
		c.close();
		db.close();
		return list;
	}
}
