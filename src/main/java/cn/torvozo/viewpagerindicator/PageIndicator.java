package cn.torvozo.viewpagerindicator;

import android.support.v4.view.ViewPager;

/**
 * Extends OnPageChangeListener so an implementation receives the pager's page events itself.
 * Events for another listener must go through setOnPageChangeListener, which forwards them. Use
 * setCurrentItem rather than the pager when the page is set before the first draw.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener{

    /**
     * Bind the indicator to a HackyViewPager.
     *
     * @param hackyViewPager the view pager
     */
    void setViewPager(HackyViewPager hackyViewPager);

    /**
     * Bind the indicator to a HackyViewPager.
     *
     * @param hackyViewPager the view pager
     *
     * @param initialPosition The initial position of the view pager to specify
     *                        when linking it with the indicator.
     */
    void setViewPager(HackyViewPager hackyViewPager, int initialPosition);

    /**
     * <p>Set the current page of both the ViewPager and indicator.</p>
     *
     * <p>This <strong>must</strong> be used if you need to set the page before
     * the views are drawn on screen (e.g., default start page).</p>
     *
     * @param item The page position to select.
     */
    void setCurrentItem(int item);

    /**
     * Set a page change listener which will receive forwarded events.
     *
     * @param listener The page change listener to forward notifications to.
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /**
     * Notify the indicator that the fragment list has changed.
     */
	void notifyDataSetChanged();
}
