// Stand-in for the SwipeLayout library's SwipeLayout: a FrameLayout whose last child (the surface)
// slides left, by a horizontal drag or close(), to show the child before it (the bottom view, laid
// out under the surface at the right edge).
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Only a surface sliding left over a bottom view laid under it at the right edge is handled here,
 * whereas the library also offers other drag edges and a pull-out show mode.
 */
public class SwipeLayout extends FrameLayout {
    private enum Status {CLOSE, MIDDLE, OPEN}

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> mListeners = new ArrayList<>();
    private final int mTouchSlop;
    private boolean mSwipeEnabled = true;
    private boolean mClickToClose;
    // Surface offset in pixels: 0 closed, -(bottom view width) open.
    private int mOffset;
    private boolean mDragging;
    private float mDownX, mDownY;
    private int mDownOffset;
    private VelocityTracker mVelocityTracker;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addSwipeListener(SwipeListener listener) {
        mListeners.add(listener);
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    // When open, a tap on the surface closes the layout.
    public void setClickToClose(boolean clickToClose) {
        mClickToClose = clickToClose;
    }

    /**
     * The surface jumps to closed at once in this stub; the library's close() animates it there.
     */
    public void close() {
        setOffset(0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View bottomView = getBottomView();
        if (bottomView != null) {
            int r = right - left - getPaddingRight();
            bottomView.layout(r - bottomView.getMeasuredWidth(), getPaddingTop(),
                    r, getPaddingTop() + bottomView.getMeasuredHeight());
            bottomView.setVisibility(mOffset == 0 ? INVISIBLE : VISIBLE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mSwipeEnabled || getSurfaceView() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                track(ev);
                return mDragging || startDragIfSwiped(ev);
            case MotionEvent.ACTION_UP:
                // A tap on the open surface closes it instead of reaching the surface's children.
                if (!mDragging && mClickToClose && mOffset != 0 && ev.getX() < getWidth() + mOffset) {
                    close();
                    return true;
                }
                return mDragging;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                return false;
            default:
                return mDragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mSwipeEnabled || getSurfaceView() == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                super.onTouchEvent(ev);
                // Keeps the gesture so that a drag can start here.
                return true;
            case MotionEvent.ACTION_MOVE:
                track(ev);
                if (!mDragging && startDragIfSwiped(ev)) {
                    // The gesture is a swipe now, not a press on this view.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mDragging) {
                    int max = getBottomView() == null ? 0 : getBottomView().getWidth();
                    setOffset(Math.max(-max, Math.min(0, mDownOffset + (int) (ev.getX() - mDownX))));
                } else {
                    super.onTouchEvent(ev);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                track(ev);
                if (mDragging) {
                    release(ev.getActionMasked() == MotionEvent.ACTION_UP);
                    return true;
                }
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && mClickToClose && mOffset != 0) {
                    close();
                } else {
                    super.onTouchEvent(ev);
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private void startTracking(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mDownOffset = mOffset;
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(ev);
    }

    private void track(MotionEvent ev) {
        if (mVelocityTracker != null) {
            mVelocityTracker.addMovement(ev);
        }
    }

    // A move wider than the touch slop and more sideways than vertical starts a drag.
    private boolean startDragIfSwiped(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            mDragging = true;
            mDownX = ev.getX();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return mDragging;
    }

    // Ends a drag: a fling or a drag past half the bottom view's width decides open or closed.
    private void release(boolean up) {
        mDragging = false;
        float xvel = 0;
        float yvel = 0;
        if (mVelocityTracker != null) {
            mVelocityTracker.computeCurrentVelocity(1000);
            xvel = mVelocityTracker.getXVelocity();
            yvel = mVelocityTracker.getYVelocity();
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        for (SwipeListener l : new ArrayList<>(mListeners)) {
            l.onHandRelease(this, xvel, yvel);
        }
        int max = getBottomView() == null ? 0 : getBottomView().getWidth();
        int minFling = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
        boolean open;
        if (up && Math.abs(xvel) > minFling) {
            open = xvel < 0;
        } else {
            open = up && -mOffset > max / 2;
        }
        // Opening or closing after a release also snaps without the settling animation the library
        // runs.
        setOffset(open ? -max : 0);
    }

    private void setOffset(int offset) {
        if (offset == mOffset) {
            return;
        }
        Status before = getStatus();
        mOffset = offset;
        getSurfaceView().setTranslationX(offset);
        getBottomView().setVisibility(offset == 0 ? INVISIBLE : VISIBLE);
        Status after = getStatus();
        for (SwipeListener l : new ArrayList<>(mListeners)) {
            if (before == Status.CLOSE) {
                l.onStartOpen(this);
            } else if (before == Status.OPEN) {
                l.onStartClose(this);
            }
            l.onUpdate(this, offset, 0);
            if (after == Status.OPEN && before != Status.OPEN) {
                l.onOpen(this);
            } else if (after == Status.CLOSE && before != Status.CLOSE) {
                l.onClose(this);
            }
        }
    }

    private Status getStatus() {
        View bottom = getBottomView();
        if (mOffset == 0) {
            return Status.CLOSE;
        }
        return bottom != null && -mOffset >= bottom.getWidth() ? Status.OPEN : Status.MIDDLE;
    }

    private View getSurfaceView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private View getBottomView() {
        return getChildCount() > 1 ? getChildAt(getChildCount() - 2) : null;
    }
}
