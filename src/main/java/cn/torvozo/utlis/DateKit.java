package cn.torvozo.utlis;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateKit {
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

	/**
	 * Turns a "yyyy-MM-dd HH:mm:ss" time into how long ago it was: 刚刚, N分钟前, N小时前 or N天前
	 * within 30 days. Older and future times give their date; text that does not parse comes
	 * back unchanged.
	 */
	public String friendlyFormat(String time) {
		Date date;
		try {
			date = format.parse(time);
		} catch (ParseException e) {
			return time;
		}
		long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
		if (minutes < 0 || minutes >= 30 * 24 * 60) {
			return time.length() >= 10 ? time.substring(0, 10) : time;
		}
		if (minutes < 1) {
			return "刚刚";
		}
		if (minutes < 60) {
			return minutes + "分钟前";
		}
		if (minutes < 24 * 60) {
			return minutes / 60 + "小时前";
		}
		return minutes / (24 * 60) + "天前";
	}
}
