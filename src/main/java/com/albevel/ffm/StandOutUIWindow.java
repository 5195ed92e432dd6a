/*
 * Builds one floating window view from the standout_window layout, lets the service fill its body,
 * and turns touches into moves, corner resizes, two-finger pinch resizes, focus changes and
 * raising to the front. Each gesture writes new geometry into the window's own
 * StandOutLayoutParams. applyLayout then clamps it and passes it to the service's updateWindow,
 * which reaches the WindowManager only while the view is attached. The move, resize and pinch code
 * share the start fields, so only one gesture's start values are kept at a time.
 */
package com.albevel.ffm;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The window view: a title bar (icon, title, hide and close buttons) above the body that the
 * service's createAndAttachView fills, and a resize handle in the corner. It moves, resizes and
 * comes to the front by touch, as its flags allow.
 */
public class StandOutUIWindow extends FrameLayout {
    /**
     * Swapped in by setFocused, so a change shows at the next focus change unless
     * FLAG_WINDOW_FOCUS_INDICATOR_DISABLE is set.
     */
    public int frameResId = R.drawable.standout_body_blue_light;
    public int focusResId = R.drawable.standout_body_blue_light_focused;
    /**
     * Read once from getFlags in the constructor; the hide button's visibility and the body
     * listener set up there are not redone if this changes later.
     */
    public int flags;
    public View attachedView;
    /**
     * Fixed for the window's life; a later show with another type keeps this one.
     */
    public final int id;
    public final int type;

    // on screen (not hidden), and focused
    boolean shown = false;
    boolean focused = false;

    private final StandOutWindow mService;
    private final RelativeLayout mContent;
    private final int mMinSize;
    /**
     * Display size for the edge limits, read in the constructor and changed only through
     * Editor.commit.
     */
    private int mDisplayWidth;
    private int mDisplayHeight;

    // where a move, resize or pinch started
    private float mDownX;
    private float mDownY;
    private float mDownSpan;
    private int mStartX;
    private int mStartY;
    private int mStartWidth;
    private int mStartHeight;
    /**
     * Set from the moment a second finger lands until the gesture ends; while it is set,
     * dispatchTouchEvent consumes every event itself.
     */
    private boolean mPinching = false;
    /**
     * Queued with post, so it runs only after the dispatch that queued it has returned.
     */
    private final Runnable mBringToFront = new Runnable() {
        @Override
        public void run() {
            mService.bringWindowToFront(StandOutUIWindow.this);
        }
    };

    public StandOutUIWindow(final StandOutWindow service, final int id, final int type) {
        super(service);
        mService = service;
        this.id = id;
        this.type = type;
        // Read before inflating, because the hide button and the body listener below depend on it.
        flags = service.getFlags(id, type);

        // With attachToRoot true, the layout root becomes child 0 of this FrameLayout, the child
        // that the service animates on show and hide.
        LayoutInflater.from(service).inflate(R.layout.standout_window, this, true);
        mContent = findViewById(R.id.content);
        ((TextView) findViewById(R.id.title)).setText(service.getWindowName(id, type));
        ((ImageView) findViewById(R.id.window_icon)).setImageResource(service.getWindowIcon(id, type));

        View hide = findViewById(R.id.window_hide);
        // GONE rather than INVISIBLE, so the button takes no room in the title bar.
        hide.setVisibility(isSet(StandOutFlags.FLAG_WINDOW_HIDE_ENABLE) ? VISIBLE : GONE);
        hide.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a HIDE intent, so the hide goes through onStartCommand and the service's
                // onHide can still refuse it.
                StandOutWindow.hide(mService, mService.getClass(), id);
            }
        });
        findViewById(R.id.window_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                StandOutWindow.close(mService, mService.getClass(), id);
            }
        });

        // the title bar always moves the window, the body only when the flag says so
        findViewById(R.id.window_titlebar).setOnTouchListener(moveListener);
        FrameLayout body = findViewById(R.id.window_body);
        if (isSet(StandOutFlags.FLAG_BODY_MOVE_ENABLE)) body.setOnTouchListener(moveListener);
        findViewById(R.id.window_corner).setOnTouchListener(resizeListener);

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        mDisplayWidth = metrics.widthPixels;
        mDisplayHeight = metrics.heightPixels;
        // At density 2.0 this is 192 px; applyLayout never lets the width or height go below it.
        mMinSize = (int) (96 * metrics.density);

        attachedView = service.createAndAttachView(id, type, body);
    }

    @Override
    public StandOutWindow.StandOutLayoutParams getLayoutParams() {
        // showWindow sets a StandOutLayoutParams from getParams before the view is laid out or
        // added, so the cast holds after that.
        return (StandOutWindow.StandOutLayoutParams) super.getLayoutParams();
    }

    public Editor edit() {
        return new Editor();
    }

    /**
     * Changes that apply on commit, e.g. the display size after a rotation.
     */
    public class Editor {
        /**
         * Starts from the current size, so a commit with no setter call keeps the size and only
         * reapplies the layout.
         */
        private int mWidth = mDisplayWidth;
        private int mHeight = mDisplayHeight;

        public Editor setDisplaySize(int width, int height) {
            mWidth = width;
            mHeight = height;
            return this;
        }

        public void commit() {
            // Storing the size before applyLayout makes the edge limits clamp against it, e.g.
            // after a rotation swaps width and height.
            mDisplayWidth = mWidth;
            mDisplayHeight = mHeight;
            applyLayout();
        }
    }

    private boolean isSet(int flag) {
        return StandOutUtils.isSet(flags, flag);
    }

    void setFocused(boolean focus) {
        focused = focus;
        if (!isSet(StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE))
            mContent.setBackgroundResource(focus ? focusResId : frameResId);

        // a focused window takes keys and the keyboard
        StandOutWindow.StandOutLayoutParams params = getLayoutParams();
        // Clearing FLAG_NOT_FOCUSABLE lets this window take keys, and setting it gives them back
        // to what lies below; the change reaches the screen only through updateWindow.
        if (focus) params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        else params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mService.updateWindow(this);
    }

    // keeps the size above the minimum and, with edge limits, the window inside the display
    void applyLayout() {
        StandOutWindow.StandOutLayoutParams params = getLayoutParams();
        // Example: display 1080x1920, minimum 192, x=100, width=1200, with edge limits on: x
        // becomes max(0, min(100, -120)) = 0, then width becomes min(1200, 1080 - 0) = 1080.
        params.width = Math.max(params.width, mMinSize);
        params.height = Math.max(params.height, mMinSize);
        if (isSet(StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE)) {
            // Position is clamped first, against the size already raised to the minimum; a window
            // wider than the display lands at 0 and the next lines cut it to fit.
            params.x = Math.max(0, Math.min(params.x, mDisplayWidth - params.width));
            params.y = Math.max(0, Math.min(params.y, mDisplayHeight - params.height));
            params.width = Math.min(params.width, mDisplayWidth - params.x);
            params.height = Math.min(params.height, mDisplayHeight - params.y);
        }
        mService.updateWindow(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();

        // a touch elsewhere on the screen
        if (action == MotionEvent.ACTION_OUTSIDE) {
            mService.unfocusWindow(this);
            // Not consumed; these events come because StandOutLayoutParams sets
            // FLAG_WATCH_OUTSIDE_TOUCH.
            return false;
        }

        if (isSet(StandOutFlags.FLAG_WINDOW_BRING_TO_FRONT_ON_TAP)) {
            // Focusing on each down gives the window keys while it is touched; the event still
            // goes on to the views.
            if (action == MotionEvent.ACTION_DOWN) mService.focusWindow(this);
            // a pinch ends below without reaching the views
            if (action == MotionEvent.ACTION_UP && mPinching) post(mBringToFront);
        }

        if (isSet(StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE)) {
            // A pinch starts only when the second finger lands; a third finger does not restart
            // it.
            if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2) {
                StandOutWindow.StandOutLayoutParams params = getLayoutParams();
                mDownSpan = span(event);
                mStartWidth = params.width;
                mStartHeight = params.height;
                mPinching = true;
                // the views inside lose the gesture
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
            if (mPinching) {
                // The span check keeps a zero start distance out of the division; with only one
                // finger left, moves are swallowed but do not resize.
                if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() >= 2 && mDownSpan > 0) {
                    StandOutWindow.StandOutLayoutParams params = getLayoutParams();
                    // Example: a start span of 200 px and a current span of 300 px give scale 1.5,
                    // so a 400x300 window becomes 600x450 before applyLayout clamps it.
                    float scale = span(event) / mDownSpan;
                    params.width = (int) (mStartWidth * scale);
                    params.height = (int) (mStartHeight * scale);
                    applyLayout();
                    mService.onResize(id, this, this, event);
                }
                // The pinch lasts until the last finger lifts or the gesture is cancelled, not
                // until the second finger lifts.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) mPinching = false;
                return true;
            }
        }

        boolean handled = super.dispatchTouchEvent(event);
        // after the gesture, behind the click the views posted: adding the window again in the
        // middle of the gesture would end it, and removing it before the click would drop it
        if (isSet(StandOutFlags.FLAG_WINDOW_BRING_TO_FRONT_ON_TAP) && action == MotionEvent.ACTION_UP) post(mBringToFront);
        return handled;
    }

    // distance between the first two fingers
    private static float span(MotionEvent event) {
        // Pointers 0 and 1 are the first two; it is only called with at least two down.
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    // drags by screen coordinates, since the window moves under the finger
    private final OnTouchListener moveListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            StandOutWindow.StandOutLayoutParams params = getLayoutParams();
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mStartX = params.x;
                mStartY = params.y;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !mPinching) {
                // Example: the finger moves from raw x 500 to 560 on a window that started at x
                // 40, so x becomes 100.
                params.x = mStartX + (int) (event.getRawX() - mDownX);
                params.y = mStartY + (int) (event.getRawY() - mDownY);
                applyLayout();
                mService.onMove(id, StandOutUIWindow.this, view, event);
            }
            return true;
        }
    };

    /**
     * The top-left corner stays put while the size follows the finger's raw offset since the down.
     */
    private final OnTouchListener resizeListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            StandOutWindow.StandOutLayoutParams params = getLayoutParams();
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mStartWidth = params.width;
                mStartHeight = params.height;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Example: from 400x300, a finger moving 50 px right and 20 px up gives 450x280; a
                // shrink below the minimum is raised back by applyLayout.
                params.width = mStartWidth + (int) (event.getRawX() - mDownX);
                params.height = mStartHeight + (int) (event.getRawY() - mDownY);
                applyLayout();
                mService.onResize(id, StandOutUIWindow.this, view, event);
            }
            return true;
        }
    };
}
