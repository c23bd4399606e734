package cn.caltanex.tfb;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import cn.torvozo.services.CheckServices;

/**
 * Tab host: 1 首页 (ShopingFm), 2 求购 (BuyFm), 3 发布 (PostFm), 4 我的 (SetFm). All four fragments
 * stay added and are shown or hidden, so each resumes together with this activity.
 */
public class MainActivity extends FragmentActivity {
	/** The tab on show (1..4). PostFm and SetFm act in onResume only while it names them. */
	public static int nownumber = 1;
	private int[] tabIds = { R.id.main_rb_home, R.id.main_rb_buy, R.id.main_rb_post, R.id.main_rb_my };
	private Fragment[] fragments = new Fragment[4];
	private RadioGroup rgTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// ShopingFm comes first: it writes the default "city" that BuyFm reads.
		Fragment[] created = { new ShopingFm(), new BuyFm(), new PostFm(), new SetFm() };
		for (int i = 0; i < 4; i++) {
			fragments[i] = fm.findFragmentByTag("tab" + i);
			if (fragments[i] == null) {
				fragments[i] = created[i];
				ft.add(R.id.main_content, fragments[i], "tab" + i);
			}
			ft.hide(fragments[i]);
		}
		ft.commit();
		rgTab = (RadioGroup) findViewById(R.id.main_rg_tab);
		rgTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int i = 0; i < 4; i++) {
					if (tabIds[i] == checkedId && nownumber != i + 1) {
						showTab(i + 1);
					}
				}
			}
		});
		startService(new Intent(this, CheckServices.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// LoginActivity sets nownumber to 1 when the user backs out of it.
		showTab(nownumber);
	}

	private void showTab(int number) {
		nownumber = number;
		rgTab.check(tabIds[number - 1]);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < 4; i++) {
			if (i == number - 1) {
				ft.show(fragments[i]);
			} else {
				ft.hide(fragments[i]);
			}
		}
		ft.commit();
		// A tab picked while the fragments are resumed does not resume them again.
		if (fragments[number - 1].isResumed()) {
			fragments[number - 1].onResume();
		}
	}
}
