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
	private static final String CITY_COLUMNS = "province, city, number, firstPY, allPY, allFristPY";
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
		return queryCities("select " + CITY_COLUMNS + " from cities", null, "0");
	}

	/** The hot cities, marked "1". */
	public List<City> getAllHotCity() {
		return queryCities("select " + CITY_COLUMNS + " from cities where hotcity = ?", new String[] { "1" }, "1");
	}

	/** One City per province, with only the province set, in table order. */
	public List<City> getallprivce() {
		List<City> list = new ArrayList<City>();
		SQLiteDatabase db = open();
		Cursor c = db.rawQuery("select province from cities group by province order by min(rowid)", null);
		while (c.moveToNext()) {
			City city = new City();
			city.setProvince(c.getString(0));
			list.add(city);
		}
		c.close();
		db.close();
		return list;
	}

	/**
	 * The children of a region, read through getCity(): the districts of a city when it has any
	 * (so 重庆 gives its districts), else the cities of the province of that name.
	 */
	public List<City> getselect(String name) {
		List<City> list = new ArrayList<City>();
		SQLiteDatabase db = open();
		Cursor c = db.rawQuery("select district from districts where city = ? order by rowid", new String[] { name });
		while (c.moveToNext()) {
			City city = new City();
			city.setProvince(name);
			city.setCity(c.getString(0));
			list.add(city);
		}
		c.close();
		db.close();
		if (list.isEmpty()) {
			list = queryCities("select " + CITY_COLUMNS + " from cities where province = ?", new String[] { name }, "0");
		}
		return list;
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
		SQLiteDatabase db = open();
		Cursor c = db.rawQuery("select code, name from banks", null);
		while (c.moveToNext()) {
			map.put(c.getString(0), c.getString(1));
		}
		c.close();
		db.close();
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
		Cursor c = db.rawQuery(sql + " order by rowid", args);
		while (c.moveToNext()) {
			City city = new City();
			city.setProvince(c.getString(0));
			city.setCity(c.getString(1));
			city.setNumber(c.getString(2));
			city.setFirstPY(c.getString(3));
			city.setAllPY(c.getString(4));
			city.setAllFristPY(c.getString(5));
			city.setHotcity(hotcity);
			list.add(city);
		}
		c.close();
		db.close();
		return list;
	}
}
