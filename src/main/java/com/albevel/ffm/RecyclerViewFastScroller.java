/*
 * A touch strip that lets a finger drag scroll a RecyclerView directly to a matching position.
 * Each move event's Y, taken relative to the list's top edge and height, becomes a progress from 0
 * to 1, then an adapter position, then a scrollToPosition call. Every touch action, including down
 * and up, is also forwarded to an optional OnFastScrollListener. A Handler sets the strip's alpha
 * for show and hide. setRecyclerView must be called before the first move event.
 */
package com.albevel.ffm;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewFastScroller extends FrameLayout 
{
    public interface OnFastScrollListener 
    {
        void onFastScroll(int action);
    }

    class FastScrollerTouchListener implements OnTouchListener 
    {
        private final RecyclerViewFastScroller mFastScroller;
        public FastScrollerTouchListener(RecyclerViewFastScroller fastScroller)
        {
            mFastScroller = fastScroller;
        }
        /**
         * Always returns true so the strip keeps the gesture and goes on receiving the move events
         * after a down.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) 
        {
            if (event.getAction() == MotionEvent.ACTION_MOVE) 
            {
                float progress = mFastScroller.calculateScrollProgress(event);
                mFastScroller.scrollTo(progress);
            }
            if(mOnFastScrollListener != null)
            {
                mOnFastScrollListener.onFastScroll(event.getAction());
            }
            return true;
        }
    }

    /**
     * Set by setRecyclerView; scrollTo and the Y bounds dereference it without a check.
     */
    private RecyclerView mRecyclerView;
    private final Context mContext;    
    private OnFastScrollListener mOnFastScrollListener;
    private final boolean showIndicator = false;
    private final int barColor = 0x20000000;
    private final int indicatorColor = 0x80808080;
    private final int indicatorHeight = 32;

    private View mBar = null;
    private View mIndicator = null;
    private FadeHandler mHandler;
    private int mAlphaRate;

    public RecyclerViewFastScroller(Context context) 
    {
        this(context, null, 0);
        mHandler = new FadeHandler(this);
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) 
    {
        this(context, attrs, 0);
        mHandler = new FadeHandler(this);
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs, int defStyleAttr) 
    {
        super(context, attrs, defStyleAttr);
        mContext = context;
        setOnTouchListener(new FastScrollerTouchListener(this));
        mHandler = new FadeHandler(this);
    }

    public void setRecyclerView(RecyclerView recyclerView)
    {
        mRecyclerView = recyclerView;
    }

    public void setOnFastScrollListener(OnFastScrollListener onFastScrollListener)
    {
        mOnFastScrollListener = onFastScrollListener;
    }

    /**
     * Needs the list to have an adapter; the position comes from the item count, not from row
     * heights.
     */
    public void scrollTo(float progress) 
    {
        int position = getPositionFromScrollProgress(progress);
        mRecyclerView.scrollToPosition(position);
    }

    private int getPositionFromScrollProgress(float progress) 
    {
        // Worked example: progress 0.5 with 200 items gives position 100. Progress 1 gives the
        // last item.
        int count = mRecyclerView.getAdapter().getItemCount();
        return Math.min(count - 1, (int) (count * progress));
    }

    protected RecyclerView.OnScrollListener mOnScrollListener;

    /**
     * Created once and then reused, so repeated calls hand back the same listener; its callbacks
     * add nothing to the base class.
     */
    public RecyclerView.OnScrollListener getOnScrollListener() 
    {
        if (mOnScrollListener == null) 
        {
            mOnScrollListener = new RecyclerView.OnScrollListener() 
            {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) 
                {
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) 
                {
                    super.onScrollStateChanged(recyclerView, newState);
                }
            };
        }
        return mOnScrollListener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) 
    {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Takes the first child's height as the height of every row and needs a LinearLayoutManager.
     * With no children, a first row of no height, or nothing to scroll, it returns 0.
     */
    public float calculateScrollProgress(RecyclerView recyclerView) 
    {
        int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();

        View firstChild = recyclerView.getChildAt(0);
        if (firstChild == null) return 0;
        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(firstChild);
        int itemHeight = holder.itemView.getHeight();
        if (itemHeight == 0) return 0;

        int rvHeight = recyclerView.getHeight();
        int visibleItemCount = rvHeight / itemHeight;
        int totalItemCount = recyclerView.getAdapter().getItemCount();
        int scrolledItemCount = (totalItemCount - visibleItemCount);
        if (scrolledItemCount <= 0) return 0;
        // With 1000 px of list, 100 px rows and 50 items: 10 rows fit, 40 can scroll, this is 9,
        // and a last fully visible index of 49 gives 40 / 40 = 1.
        int firstVisibleItem = totalItemCount - scrolledItemCount - 1;

        int offset = lastVisibleItem - firstVisibleItem;
        return (float) offset / (float) scrolledItemCount;
    }

    /**
     * The list's top and bottom edges in the parent's coordinates, translation included; they
     * bound both progress conversions.
     */
    public float getMinScrollY() 
    {
        return mRecyclerView.getY();
    }

    public float getMaxScrollY() 
    {
        return mRecyclerView.getY() + mRecyclerView.getHeight();
    }

    public float calculateScrollProgress(MotionEvent event) 
    {
        float minScrollY = getMinScrollY();
        float maxScrollY = getMaxScrollY();
        // the finger's Y in the parent's coordinates, as the list's top and bottom are
        float yPosition = getY() + event.getY();

        // Above or below the list the result is clamped to 0 or 1. Inside it, progress is the
        // distance from the list's top edge over the list's height.
        if (yPosition <= minScrollY) return 0;
        if (yPosition >= maxScrollY) return 1;

        return (yPosition - minScrollY) / (maxScrollY - minScrollY);
    }

    /**
     * The reverse of calculateScrollProgress, clamped to the list: a list at Y 100 and 400 px tall
     * puts progress 0.25 at Y 200.
     */
    public float getYPositionFromScrollProgress(float progress) 
    {
        float minY = getMinScrollY();
        float maxY = getMaxScrollY();
        float yPosition = minY + (maxY - minY) * progress;
        return Math.max(minY, Math.min(yPosition, maxY));
    }

    public void moveIndicatorToPosition(float progress) 
    {
        float yPosition = getYPositionFromScrollProgress(progress);
        mIndicator.setY(yPosition);
    }

    /**
     * Static, holding the scroller explicitly, and reached only through fade.
     */
    private static class FadeHandler extends Handler 
    {
        private final RecyclerViewFastScroller fastScroller;
        FadeHandler(RecyclerViewFastScroller fastScroller)
        {
            this.fastScroller = fastScroller;
        }
        /**
         * Applies the current rate as alpha before stepping it. Reaching 1 for message 1, or 0 for
         * message 0, stops the chain; otherwise pending messages of that kind are dropped and the
         * next step is posted 10 ms later.
         */
        @Override
        public void handleMessage(Message msg) 
        {
            super.handleMessage(msg);            
            fastScroller.setAlpha(fastScroller.mAlphaRate);
            if(msg.what == 1)
            {
                fastScroller.mAlphaRate = (int)(fastScroller.mAlphaRate + (1-fastScroller.mAlphaRate)*0.2);
                if(fastScroller.mAlphaRate > 0.9)
                {
                    fastScroller.mAlphaRate = 1;
                    return;
                }
            }
            if(msg.what == 0)
            {
                fastScroller.mAlphaRate = (int)(fastScroller.mAlphaRate - fastScroller.mAlphaRate*0.2);
                if(fastScroller.mAlphaRate < 0.1)
                {
                    fastScroller.mAlphaRate = 0;
                    return;
                }
            }
            fastScroller.mHandler.removeMessages(msg.what);
            fastScroller.fade(msg.what, 10);
        }
    }
    /**
     * The rate starts at 1, so the first message sets full opacity and stops at once.
     */
    public void show() 
    {
        mAlphaRate = 1;
        fade(1, 0);
    }
    /**
     * Starts at 0, so one second later the first message makes the strip transparent and stops.
     */
    public void hide() 
    {
        mAlphaRate = 0;
        fade(0, 1000);
    }
    /**
     * Posts at uptime plus delay, so a delay of 0 runs as soon as the main queue reaches it.
     */
    public void fade(int what, long delay) 
    {
        mHandler.sendEmptyMessageAtTime(what, SystemClock.uptimeMillis() + delay);
    }
}
