package cn.torvozo.utlis;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

public class JsonUtil {

	/**
	 * JSON object text of the map; null values become JSON null.
	 */
	public static String jsonmap(Map<String, String> map) {
		return new JSONObject(map).toString();
	}

	/**
	 * JSON array text holding one object per map.
	 */
	public static String jsonList(List<Map<String, String>> list) {
		JSONArray array = new JSONArray();
		for (Map<String, String> map : list) {
			array.put(new JSONObject(map));
		}
		return array.toString();
	}

	/**
	 * The value of key as text; null when the key is missing or null.
	 */
	public static String getString(JSONObject data, String key) {
		return data.isNull(key) ? null : data.optString(key);
	}
}
