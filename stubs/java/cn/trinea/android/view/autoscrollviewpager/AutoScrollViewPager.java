// Stand-in for cn.trinea's AutoScrollViewPager (android-auto-scroll-view-pager): not served by any
// reachable registry. A ViewPager that moves to the next page on a timer and cycles back to 0.
package cn.trinea.android.view.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Scrolling goes on while touched, unlike trinea's pager, which pauses it.
 */
public class AutoScrollViewPager extends ViewPager {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int delay;

    private final Runnable scroll = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            if (count > 0) {
                setCurrentItem((getCurrentItem() + 1) % count);
            }
            handler.postDelayed(this, delay);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAutoScroll(int delayMillis) {
        delay = delayMillis;
        handler.removeCallbacks(scroll);
        handler.postDelayed(scroll, delay);
    }

    public void stopAutoScroll() {
        handler.removeCallbacks(scroll);
    }
}
