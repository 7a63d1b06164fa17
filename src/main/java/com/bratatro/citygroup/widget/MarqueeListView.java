/*
 * Keeps a ListView scrolling on its own. Attaching records the layout height as the step distance
 * and starts a Runnable that reposts itself every three seconds: it jumps the selection to
 * currentCount, smooth-scrolls one step over a second, then advances the index. isStart gates all
 * of it and is cleared on detach, isMarquee marks a running loop, and isScroll blocks touches
 * while a step animates.
 */
package com.bratatro.citygroup.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

/*这个是跑马灯的listview，定时循环滚动一定距离 */
public class MarqueeListView extends ListView {

    //是否已经开始
    private boolean isMarquee = false;
//  是否正在滚动
    private boolean isScroll = false;
//  是否可以开始
    private boolean isStart = true;
//  当前滚动下标默认是从0开始
    private int currentCount = 0;
//  可以自定义选择保持和item一样的高度
    public int DEFAULT_HEIGHT = 0;

    public MarqueeListView(Context context) {
        super(context);
        init();
    }

    public MarqueeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MarqueeListView(Context context, AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init() {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
//        如果是0的话判断一下是否有距离的值
        if (DEFAULT_HEIGHT == 0) {
            // A height of match_parent or wrap_content is negative, so moveDis later falls back to
            // getHeight().
            DEFAULT_HEIGHT = this.getLayoutParams().height;
        }
        this.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        this.stop();
        super.onDetachedFromWindow();

    }

//  开启滚动
    public void startCarousel() {
        // isMarquee stops setAdapter and attach from each posting a second loop.
        if (!isMarquee && isStart) {
            isMarquee = true;
//          获取adapter
            ListAdapter adapter = this.getAdapter();
            if (adapter != null) {
                int count = adapter.getCount();

                // Resetting isMarquee here lets a later setAdapter call try again with more items.
                if (count <= 2) {
                    isMarquee = false;
                    return;
                }
//              判断是否到最后一个，如果是则重新开始
                if (currentCount < count) {
                    this.post(carouselRun);
                } else {
                    currentCount = 0;
                    this.post(carouselRun);
                }

            } else {
                isMarquee = false;
            }


        }
    }

    public void stopCarousel() {
        if (isMarquee && isStart) {
            isMarquee = false;
            this.removeCallbacks(carouselRun);
        }
    }

    public void start() {
        isStart = true;
        startCarousel();
    }

    public void stop() {
        if (isStart) {
            // stopCarousel only acts while isStart is true, so it must run before isStart is
            // cleared.
            stopCarousel();
            isStart = false;
        }
    }

//  轮播线程
    private Runnable carouselRun = new Runnable() {

        @Override
        public void run() {
            if (isMarquee && isStart) {

                //滚动到指定位置
                MarqueeListView.this.setSelection(currentCount);
                isScroll = true;
//              优先使用设定的高度作为滚动距离
                int moveDis = DEFAULT_HEIGHT > 0 ? DEFAULT_HEIGHT : MarqueeListView.this.getHeight();
                // The divider is added so a step spans it too, e.g. height 200 plus divider 2
                // scrolls 202 pixels.
                MarqueeListView.this.smoothScrollBy(moveDis + getDividerHeight(),
                        1000);
                MarqueeListView.this.postDelayed(scrollRun, 1000);
                // Advances two positions per tick and wraps back to 0 once it reaches the item
                // count.
                currentCount += 2;
                // With 5 items the index goes 0, 2, 4, then 6 wraps to 0.
                if (getAdapter() != null && currentCount >= getAdapter().getCount()) {
                    currentCount = 0;
                }
                //每隔三秒滚动一次
                MarqueeListView.this.postDelayed(carouselRun, 3000);

            }
        }
    };

//  滚动结束后重置滚动状态
    private Runnable scrollRun = new Runnable() {

        @Override
        public void run() {
            MarqueeListView.this.isScroll = false;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (isScroll) {
                return false;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Every drag is swallowed, so the user cannot scroll the list by hand.
            return false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Any new adapter restarts the loop unless one is already running or stop() was called.
        startCarousel();
    }
}
