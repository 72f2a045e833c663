/*
 * Listens for adapter swaps on a ViewPager and, when that pager is the one stored in the
 * TabLayout's O field, passes the new adapter and the autoRefresh flag to the layout's j method.
 */
package unnamed;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public final class TabAdapterChangeListener implements ViewPager.OnAdapterChangeListener {
    /**
     * Read on each change, so setting it affects later adapter swaps.
     */
    public boolean autoRefresh;

    public final TabLayout tabLayout;

    public TabAdapterChangeListener(TabLayout tabLayout) {
        this.tabLayout = tabLayout;
    }

    @Override
    public final void onAdapterChanged(
            ViewPager viewPager,
            PagerAdapter oldAdapter,
            PagerAdapter newAdapter) {
        TabLayout tabLayout = this.tabLayout;
        // Changes reported by any other pager are ignored.
        if (tabLayout.O == viewPager) {
            tabLayout.j(newAdapter, autoRefresh);
        }
    }
}
