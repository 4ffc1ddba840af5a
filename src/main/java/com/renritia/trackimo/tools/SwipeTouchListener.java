package com.renritia.trackimo.tools;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Lets a view be swiped sideways. A swipe further than a third of the view's width leaves the
 * view slid out and calls swipeSuccess; a shorter one puts it back and calls swipeCancel. The end
 * positions are set at once, without animation. The view's children (a card's checkbox) take the
 * touches that land on them, so they report to this listener too: they keep a tap, and a sideways
 * drag started on them swipes the view.
 */
public class SwipeTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(Object token);

        void swipeSuccess(View view, Object token);

        void swipeCancel(View view, Object token);
    }

    private final View mView;
    private final Object mToken;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;

    private boolean mTracking = false;
    private boolean mSwiping = false;
    private float mDownX;
    private float mDownY;

    public SwipeTouchListener(View view, Object token, DismissCallbacks callbacks) {
        mView = view;
        mToken = token;
        mCallbacks = callbacks;
        mSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ((ViewGroup) view).getChildAt(i).setOnTouchListener(this);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates, because the view moves under the finger.
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mSwiping = false;
                mTracking = mCallbacks.canDismiss(mToken);
                // A child gets the press too, so a tap on it still counts as its click.
                return mTracking && v == mView;

            case MotionEvent.ACTION_MOVE: {
                if (!mTracking) {
                    return false;
                }
                float deltaX = event.getRawX() - mDownX;
                float deltaY = event.getRawY() - mDownY;
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaX) > Math.abs(deltaY)) {
                    mSwiping = true;
                    // Keep a scrolling parent from taking the gesture over.
                    if (mView.getParent() != null) {
                        mView.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    // The child's press ends: the drag is a swipe, not a click.
                    if (v != mView) {
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        v.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                if (mSwiping) {
                    mView.setTranslationX(deltaX);
                    mView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / Math.max(1, mView.getWidth())));
                }
                return mSwiping || v == mView;
            }

            case MotionEvent.ACTION_UP: {
                if (!mTracking) {
                    return false;
                }
                mTracking = false;
                float deltaX = event.getRawX() - mDownX;
                boolean swiped = mSwiping;
                mSwiping = false;
                if (swiped && Math.abs(deltaX) > mView.getWidth() / 3f) {
                    mView.setTranslationX(deltaX > 0 ? mView.getWidth() : -mView.getWidth());
                    mView.setAlpha(0f);
                    mCallbacks.swipeSuccess(mView, mToken);
                } else {
                    springBack();
                }
                return swiped || v == mView;
            }

            case MotionEvent.ACTION_CANCEL:
                if (!mTracking) {
                    return false;
                }
                mTracking = false;
                mSwiping = false;
                springBack();
                return v == mView;
        }
        return false;
    }

    private void springBack() {
        mView.setTranslationX(0);
        mView.setAlpha(1f);
        mCallbacks.swipeCancel(mView, mToken);
    }
}
