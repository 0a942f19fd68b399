// Replacement for the ConvenientBanner library (com.jushou8.cbanner): shows one page per item (built by the
// creator's Holder) at a time, with indicator dots at the bottom, and turns to the next page every ms while
// a(ms) is active. No swiping and no page transition effects.
package com.jushou8.cbanner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ConvenientBanner extends FrameLayout {

    public enum Transformer {
        DefaultTransformer
    }

    private final FrameLayout pageFrame;
    private final LinearLayout indicator;
    private final List<View> pages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int[] indicatorImages;
    private int current;
    private boolean turning;
    private long interval;

    private final Runnable turnTask = new Runnable() {
        @Override
        public void run() {
            if (turning) {
                if (pages.size() > 0) {
                    showPage((current + 1) % pages.size());
                }
                handler.postDelayed(this, interval);
            }
        }
    };

    public ConvenientBanner(Context context) {
        this(context, null);
    }

    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pageFrame = new FrameLayout(context);
        addView(pageFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new LinearLayout(context);
        indicator.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = dp(8);
        addView(indicator, lp);
    }

    /**
     * One page per item of datas, each from a new holder of the creator. A null list gives no pages.
     */
    @SuppressWarnings("unchecked")
    public ConvenientBanner a(d creator, List datas) {
        pageFrame.removeAllViews();
        pages.clear();
        if (datas != null) {
            for (int i = 0; i < datas.size(); i++) {
                Holder<Object> holder = (Holder<Object>) creator.b();
                View page = holder.createView(getContext());
                holder.updateUI(getContext(), i, datas.get(i));
                pageFrame.addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                pages.add(page);
            }
        }
        buildIndicator();
        showPage(0);
        return this;
    }

    /**
     * The indicator images: [0] for other pages, [1] for the page shown.
     */
    public ConvenientBanner a(int[] indicatorImages) {
        this.indicatorImages = indicatorImages;
        buildIndicator();
        showPage(current);
        return this;
    }

    public ConvenientBanner a(Transformer transformer) {
        return this;
    }

    /**
     * Starts turning to the next page every ms.
     */
    public ConvenientBanner a(long ms) {
        interval = ms;
        turning = true;
        handler.removeCallbacks(turnTask);
        handler.postDelayed(turnTask, ms);
        return this;
    }

    public void b() {
        turning = false;
        handler.removeCallbacks(turnTask);
    }

    public boolean a() {
        return turning;
    }

    private void buildIndicator() {
        indicator.removeAllViews();
        if (indicatorImages == null || pages.size() < 2) {
            return;
        }
        for (int i = 0; i < pages.size(); i++) {
            ImageView dot = new ImageView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = dp(4);
            lp.rightMargin = dp(4);
            indicator.addView(dot, lp);
        }
    }

    private void showPage(int index) {
        current = index < pages.size() ? index : 0;
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).setVisibility(i == current ? VISIBLE : GONE);
        }
        for (int i = 0; i < indicator.getChildCount(); i++) {
            ((ImageView) indicator.getChildAt(i)).setImageResource(
                    indicatorImages[i == current ? 1 : 0]);
        }
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
