/*
 * Lets the user enter a search keyword or pick one from a history list, then opens ShopingActivity
 * with that keyword and the incoming type extra. The history is read from the users table of a
 * local SQLite database. onCreate binds the views and listeners first and opens the database last
 * in init, so db is used only from callbacks that run later. The text watcher swaps the field's
 * icons and shows or hides the history as the field turns empty or non-empty.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cn.torvozo.adapter.SearchAdapter;
import cn.torvozo.utlis.MySQLiteHelper;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends Activity {
	private ImageView btn_return;
	private Button btn_search;
	private ListView lv_history;
	private EditText edit_search;
	private Drawable mIconSearchDefault;
	private Drawable mIconSearchClear;
	SQLiteDatabase db;
	/**
	 * Keywords now shown in the history list, in the order the query returned them; its size also
	 * marks the footer position.
	 */
	List<String> list;
	MySQLiteHelper myHelper;
	SearchAdapter historyAdapter;
	/**
	 * Read from the launching intent and passed unchanged to ShopingActivity; it is null when the
	 * extra is absent.
	 */
	private String type;
	View mClearView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		findViews();
		setViewListeners();
		init();
	}

	private void findViews() {
		this.btn_return = (ImageView) this.findViewById(R.id.btn_search_return);
		this.btn_search = (Button) this.findViewById(R.id.btn_search);
		this.lv_history = (ListView) this.findViewById(R.id.lv_search_history);
		this.edit_search = (EditText) this.findViewById(R.id.edit_search);
		mClearView = LayoutInflater.from(this).inflate(
				R.layout.bottom_clear_view, null);
		Resources res = getResources();
		this.mIconSearchDefault = res.getDrawable(R.drawable.txt_search_default);
		this.mIconSearchClear = res.getDrawable(R.drawable.txt_search_clear);
		this.edit_search.addTextChangedListener(this.tbxSearch_TextChanged);
		this.edit_search.setOnTouchListener(this.txtSearch_OnTouch);
	}

	private void setViewListeners() {
		this.btn_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyword = edit_search.getText().toString();
				// Blank or whitespace-only input is rejected with a toast; the untrimmed text is
				// what gets stored and sent, so "  shoes" keeps its leading spaces.
				if (keyword.trim().equals("")) {
					Toast.makeText(SearchActivity.this, "搜索内容不能为空！",
							Toast.LENGTH_LONG).show();
				} else {
					// The row is written before the next screen starts; the first argument fills
					// pycode with a fixed value.
					insert("aa", keyword, db);
					Intent intent = new Intent(SearchActivity.this,
							ShopingActivity.class);
					intent.putExtra("keyword", keyword);
					intent.putExtra("type", type);
					startActivity(intent);
					finish();
				}
			}
		});
		this.lv_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the footer (clear view) sits right after the last history entry
				if (position == list.size()) {
					// A null where clause removes every row of the table, then the whole list view
					// is hidden.
					db.delete("users", null, null);
					lv_history.setVisibility(View.GONE);
				} else {
					String keyword = list.get(position);
					Intent intent = new Intent(SearchActivity.this,
							ShopingActivity.class);
					intent.putExtra("keyword", keyword);
					intent.putExtra("type", type);
					startActivity(intent);
					finish();
				}
			}
		});
	}
	// tapping near the right edge clears the text
	private View.OnTouchListener txtSearch_OnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean isDeal = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    int curX = (int) event.getX();
                    // Clears only on a finger lift in the rightmost 38 pixels of the view and only
                    // when there is text; in a 500-pixel-wide field, x must exceed 462.
                    if (curX > v.getWidth() - 38
                            && !TextUtils.isEmpty(edit_search.getText())) {
                        edit_search.setText("");
                        // The lift is passed to the EditText while its input type is TYPE_NULL,
                        // then the cached type is put back, so the field's own touch handling
                        // still runs for this event.
                        int cacheInputType = edit_search.getInputType();
                        edit_search.setInputType(InputType.TYPE_NULL);
                        edit_search.onTouchEvent(event);
                        edit_search.setInputType(cacheInputType);
                        isDeal = true;
                    }
                    break;
            }
            return isDeal;
        }
    };
    private TextWatcher tbxSearch_TextChanged = new TextWatcher() {
        // Whether the field was empty at the last change; it starts true because the field starts
        // empty, so only a change between empty and non-empty redoes the icon and list work.
        private boolean isnull = true;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s)) {
                if (!isnull) {
                    edit_search.setCompoundDrawablesWithIntrinsicBounds(null,
                            null, null, null);
		            // Re-queries so the list reflects keywords inserted or cleared since the
		            // adapter was last built; with no history it stays hidden.
		            list = queryHistory();
                    lv_history.setVisibility(list.size() > 0 ? View.VISIBLE : View.GONE);
		        	historyAdapter = new SearchAdapter(SearchActivity.this, null, 2,list);
		        	lv_history.setAdapter(historyAdapter);
		            edit_search.setCompoundDrawablesWithIntrinsicBounds(
                            mIconSearchDefault, null, null, null);
                    isnull = true;
                }
            } else {
                // On the first character the clear icon moves to the right side, where the touch
                // listener checks for taps, and the history is hidden while typing.
                if (isnull) {
                    edit_search.setCompoundDrawablesWithIntrinsicBounds(null,
                            null, mIconSearchClear, null);
                    isnull = false;
                    lv_history.setVisibility(android.view.View.GONE);
                }
            }

        }
    };
	
	private void init(){
		type = getIntent().getStringExtra("type");
		myHelper = new MySQLiteHelper(this, "users.db", null, 1);
		db = myHelper.getWritableDatabase();
		list = queryHistory();
		// An empty history keeps the list, and with it the footer, hidden.
		if(list.size()<=0){
			lv_history.setVisibility(View.GONE);
		}
		historyAdapter = new SearchAdapter(SearchActivity.this, null, 2,list);
		// The footer is added before setAdapter, which older ListView versions require.
		lv_history.addFooterView(mClearView);
		lv_history.setAdapter(historyAdapter);
	}

	/*
	 * 新增一条记录
	 */
	void insert(String pycode, String username, SQLiteDatabase db) {
		// Values are bound through placeholders, not concatenated, so quotes in a keyword are
		// stored as typed.
		db.execSQL("insert into users(pycode,username) values(?,?)",
				new Object[] { pycode, username });
	}

	/*
	 * 查询所有记录
	 */
	public List<String> queryHistory() {
		List<String> list = new ArrayList<String>();
		String name;
		Cursor result = db.rawQuery("select username from users", null);
		// On an empty result moveToFirst fails and isAfterLast is already true, so the loop never
		// runs and an empty list is returned.
		result.moveToFirst();
		while (!result.isAfterLast()) {
			name = result.getString(0);
			list.add(name);
			result.moveToNext();
		}
		result.close();
		return list;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		db.close();
		myHelper.close();
	}
}
