/*
 * Drives the app's launch under Robolectric: MainActivity is built to resumed, the test waits for
 * a dialog to appear and close, then the decor view is walked for text and drawn into a PNG. Tab
 * state is checked two ways, through shown() and through the static MainActivity.nownumber. For
 * the two gated tabs it expects LoginActivity, backs out of it with main stopped and restarted,
 * and expects tab 1 again. waitUntil, click and next are inherited from AppTest.
 */
package cn.caltanex.tfb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The start (README: mvn -B test -Dtest=StartTest): MyApplication, then the launcher MainActivity on tab 1;
 * prints the first screen's visible text and writes target/start.png. Then each tab opens its fragment.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

	/**
	 * Depth-first walk that stops at any view not VISIBLE, so a hidden parent drops all its
	 * children even if they are VISIBLE themselves; empty TextViews add nothing, and Buttons and
	 * EditTexts count because they are TextViews.
	 */
	private static void visibleText(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				visibleText(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/**
	 * Gives the one unhidden fragment, or null when none is unhidden; a second unhidden one fails
	 * the test at once.
	 */
	private static Fragment shown(MainActivity main) {
		Fragment on = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (!f.isHidden()) {
				assertTrue("two tabs on show", on == null);
				on = f;
			}
		}
		return on;
	}

	/** The start: logged out, tabs 3 and 4 open login, and backing out of it shows tab 1 again. */
	@Test
	public void startsOnTabOneAndEachTabOpensItsFragment() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity main = controller.get();
		// The condition stays false until some dialog has been created, so the test waits for a
		// dialog to have appeared and then been dismissed before it reads the screen.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && !d.isShowing();
			}
		});
		View root = main.getWindow().getDecorView();
		StringBuilder text = new StringBuilder();
		visibleText(root, text);
		System.out.println("== first screen ==\n" + text);
		// Needs the decor view laid out, since a zero width or height makes createBitmap throw;
		// NATIVE graphics mode is what makes draw produce real pixels.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The target folder must already exist, which it does under a Maven build, or this throws
		// FileNotFoundException.
		FileOutputStream out = new FileOutputStream(new File("target/start.png"));
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		// nownumber is a static, so a value left by an earlier test in the same process would show
		// here.
		assertEquals(1, MainActivity.nownumber);
		assertTrue(shown(main) instanceof ShopingFm);
		click(main, R.id.main_rb_buy);
		assertTrue(shown(main) instanceof BuyFm);
		assertEquals(2, MainActivity.nownumber);

		// Parallel arrays: index 0 is the post tab and PostFm, index 1 the my tab and SetFm.
		int[] gated = { R.id.main_rb_post, R.id.main_rb_my };
		Class<?>[] fragments = { PostFm.class, SetFm.class };
		for (int i = 0; i < 2; i++) {
			click(main, gated[i]);
			assertTrue(fragments[i].isInstance(shown(main)));
			// Logged out: the tab sends the user to log in; backing out of it returns to tab 1.
			LoginActivity login = next(main, LoginActivity.class);
			// Main is put into the stopped state it would have under login, so that
			// restart().resume() later runs its return path.
			controller.pause().stop();
			// Only ACTION_DOWN is sent, so login has to finish on the key down alone for the next
			// assertion to pass.
			login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(login.isFinishing());
			controller.restart().resume();
			assertTrue(shown(main) instanceof ShopingFm);
			// Fails if main has any started activity still queued, such as login opened a second
			// time on the way back.
			assertFalse("login opened again", shadowOf(main).peekNextStartedActivity() != null);
		}
	}
}
