/*
 * Shows a full-screen popup at the bottom of the screen with three linked pickers for year (2012
 * to 2029), month (1 to 12) and day, and sends the chosen date to the Singleton listener. The
 * constructor preselects the date given as three strings and falls back to today if any of them
 * fails to parse. The year and month listeners rebuild the day column through getday so it always
 * has the right length for the chosen month and year, and they keep the current day where it still
 * fits. On qd the date is shown in a toast, month and day are zero-padded, and the date is sent.
 * listyear must stay as filled by getyear, because the listeners map picker indexes back to years
 * through it.
 */
package cn.torvozo.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.torvozo.listener.Singleton;
import cn.torvozo.utlis.ScrollerNumberPicker;
import cn.caltanex.tfb.R;

import java.util.ArrayList;
import java.util.Calendar;

public class ChoiseTimePopwindow {
	private Context context;
	private PopupWindow pop;
	private String yeartime;
	private String monthtime;
	private String daytime;
	/**
	 * Each list is replaced by its getter, so they always hold the latest rows handed to a picker.
	 */
	private ArrayList<String> listyear = new ArrayList<String>();
	private ArrayList<String> mothlist = new ArrayList<String>();
	private ArrayList<String> daylist = new ArrayList<String>();

	public ChoiseTimePopwindow(Context mcontext, String myeartime,
			String mmonthtime, String mdaytime) {
		context = mcontext;
		yeartime = myeartime;
		monthtime = mmonthtime;
		daytime = mdaytime;
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View view = layoutInflater.inflate(R.layout.choisetimepopwindow, null);
		WindowManager wm = ((Activity) context)
				.getWindowManager();
		int mScreenWidth = wm.getDefaultDisplay().getWidth();
		int mScreenHeight = wm.getDefaultDisplay().getHeight();
		pop = new PopupWindow(view, mScreenWidth, mScreenHeight);
		pop.setTouchable(true);
		pop.setOutsideTouchable(true);
		pop.setAnimationStyle(R.style.popuStyle);
		final ScrollerNumberPicker yearsnp = (ScrollerNumberPicker) view
				.findViewById(R.id.year);
		final ScrollerNumberPicker monthsnp = (ScrollerNumberPicker) view
				.findViewById(R.id.month);
		final ScrollerNumberPicker daysnp = (ScrollerNumberPicker) view
				.findViewById(R.id.day);

		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based. Adding 1 gives 1 to 12, the form getday's cases expect.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);

		yearsnp.setData(this.getyear());
		monthsnp.setData(this.getmoth());
		// The day column is first sized for today's month, then for the given month when the
		// strings parse; the listeners below resize it when the month or year changes.
		daysnp.setData(this.getday(year, month));
		try {
			// getyearint maps, for example, "2015" to row 3 (2015 minus 2012). A year outside 2012
			// to 2029 falls back to row 0.
			yearsnp.setDefault(this.getyearint(Integer.parseInt(yeartime)));
			// Month "3" becomes row 2 and day "5" becomes row 4. Any parse failure jumps to the
			// catch, which resets all three columns to today.
			monthsnp.setDefault(Integer.parseInt(monthtime) - 1);
			daysnp.setData(this.getday(Integer.parseInt(yeartime), Integer.parseInt(monthtime)));
			daysnp.setDefault(Integer.parseInt(daytime) - 1);
		} catch (Exception e) {
			yearsnp.setDefault(this.getyearint(year));
			monthsnp.setDefault(month - 1);
			daysnp.setData(this.getday(year, month));
			daysnp.setDefault(day - 1);

		}
		yearsnp.setOnSelectListener(new ScrollerNumberPicker.OnSelectListener() {
			@Override
			public void endSelect(int id, String text) {
				// Row 1 is February. Only February's length depends on the year, so for any other
				// month a year change leaves the day column alone.
				int monthinx = monthsnp.getSelected();
				if (monthinx == 1) {
					int dayinx = daysnp.getSelected();
					ArrayList<String> mlist = ChoiseTimePopwindow.this.getday(
							Integer.parseInt(listyear.get(id)), 2);
					daysnp.setData(mlist);
					// Keeps the day in range. For example, day 29 (row 28) in February 2016
					// becomes row 27 (day 28) when the year changes to 2017, because only 28 rows
					// remain.
					if (dayinx >= mlist.size()) {
						daysnp.setDefault(mlist.size() - 1);
					} else {
						daysnp.setDefault(dayinx);
					}
				}
			}

			@Override
			public void selecting(int id, String text) {
			}
		});
		monthsnp.setOnSelectListener(new ScrollerNumberPicker.OnSelectListener() {

			@Override
			public void endSelect(int id, String text) {
				// The month row is 0 to 11. The else branch passes month + 1, so row 3 (April)
				// rebuilds 30 days and a selected 31 moves back to 30.
				int month = monthsnp.getSelected();
				if (month == 1) {
					int dayinx = daysnp.getSelected();
					ArrayList<String> mlist = ChoiseTimePopwindow.this.getday(
							Integer.parseInt(listyear.get(yearsnp.getSelected())), 2);
					daysnp.setData(mlist);
					if (dayinx >= mlist.size()) {
						daysnp.setDefault(mlist.size() - 1);
					} else {
						daysnp.setDefault(dayinx);
					}
				} else {
					int dayinx = daysnp.getSelected();
					ArrayList<String> mlist = ChoiseTimePopwindow.this.getday(
							Integer.parseInt(listyear.get(yearsnp.getSelected())), month + 1);
					daysnp.setData(mlist);
					if (dayinx >= mlist.size()) {
						daysnp.setDefault(mlist.size() - 1);
					} else {
						daysnp.setDefault(dayinx);
					}
				}
			}

			@Override
			public void selecting(int id, String text) {
			}

		});
		RelativeLayout popcaramelayout = (RelativeLayout) view
				.findViewById(R.id.popcaramelayout);
		popcaramelayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		TextView qd = (TextView) view.findViewById(R.id.qd);
		qd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the text shown in each column, not the row indexes.
				String yearstr = yearsnp.getSelectedText();
				String monthstr = monthsnp.getSelectedText();
				String daystr = daysnp.getSelectedText();
				Toast.makeText(context, yearstr + "-" + monthstr + "-" + daystr,
						Toast.LENGTH_LONG).show();
				if (Singleton.getInstance().getMessage() != null) {
					// Padding happens after the toast, so the toast shows "2016-3-5" while the
					// listener receives "2016", "03", "05".
					if (Integer.parseInt(monthstr) < 10) {
						monthstr = "0" + monthstr;
					}
					if (Integer.parseInt(daystr) < 10) {
						daystr = "0" + daystr;
					}
					Singleton.getInstance().getMessage()
							.sendmsg("2", yearstr, monthstr, daystr);
				}
				pop.dismiss();
			}
		});
		TextView qx = (TextView) view.findViewById(R.id.qx);
		qx.setOnClickListener(new OnClickListener() {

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
	 * Builds the 18 years 2012 to 2029 as strings and resets listyear to them.
	 */
	private ArrayList<String> getyear() {
		listyear = new ArrayList<String>();
		for (int i = 2012; i < 2030; i++) {
			listyear.add(i + "");
		}
		return listyear;
	}

	/**
	 * Finds the row of the first string equal to year. It returns 0 when there is no match.
	 */
	private int getyearint(int year) {
		int yeatinx = 0;
		for (int i = 0; i < listyear.size(); i++) {
			if (listyear.get(i).equals(year + "")) {
				yeatinx = i;
				break;
			}
		}
		return yeatinx;
	}

	private ArrayList<String> getmoth() {
		mothlist = new ArrayList<String>();
		for (int i = 1; i < 13; i++) {
			mothlist.add(i + "");
		}
		return mothlist;
	}

	/**
	 * Months 1, 3, 5, 7, 8, 10 and 12 get 31 days, and 4, 6, 9 and 11 get 30. Every other value,
	 * including 2, takes the default branch and gets judgeDay(year) days.
	 */
	private ArrayList<String> getday(int year, int month) {
		daylist = new ArrayList<String>();
		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			for (int i = 1; i < 32; i++) {
				daylist.add(i + "");
			}
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			for (int i = 1; i < 31; i++) {
				daylist.add(i + "");
			}
			break;
		default:
			// February: length depends on leap year
			int maxday = judgeDay(year);
			for (int i = 1; i < (maxday + 1); i++) {
				daylist.add(i + "");
			}
			break;
		}
		return daylist;

	}

	/**
	 * Stepping back one day from March 1 gives February's last day: 29 for 2016, 28 for 2013.
	 */
	public int judgeDay(int year) {
		Calendar c = Calendar.getInstance();
		// Calendar.MARCH is month index 2. Only the date is set, and add rolls the date back over
		// the month boundary.
		c.set(year, Calendar.MARCH, 1);
		c.add(Calendar.DATE, -1);
		return c.get(Calendar.DATE);
	}
}
