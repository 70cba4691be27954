package com.fenterio.baoerji.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Round menu: the items (an icon over its text) sit on a circle that turns with a drag or a
 * fling. A turn always comes to rest with one item in front (at the top), which shows its "on"
 * icon; then noFling reports that item. A tap on an item reports it to itemClick.
 */
public class CircleMenuLayout extends ViewGroup {
    // Angle of the front place, in degrees on the screen (0 = right, growing clockwise).
    private static final float FRONT = 270;

    private int[] iconsOff;
    private int[] iconsOn;
    // Angle of item 0; item i sits i * 360 / count degrees further clockwise.
    private float angle = FRONT;
    private int front;
    private float downX, downY, lastX, lastY;
    private boolean dragging, stopped;
    private final int slop;
    private VelocityTracker tracker;
    private ValueAnimator anim;
    private OnMenuItemClickListener clickListener;
    private onScrollListener scrollListener;

    public CircleMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuItemIconsAndTexts(int[] iconsOff, String[] texts, int[] iconsOn) {
        this.iconsOff = iconsOff;
        this.iconsOn = iconsOn;
        removeAllViews();
        for (int i = 0; i < texts.length; i++) {
            final int pos = i;
            LinearLayout item = new LinearLayout(getContext());
            item.setOrientation(LinearLayout.VERTICAL);
            item.addView(new ImageView(getContext()), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            TextView text = new TextView(getContext());
            text.setText(texts[i]);
            text.setGravity(Gravity.CENTER);
            item.addView(text);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.itemClick(pos);
                    }
                }
            });
            addView(item);
        }
        front = -1;
        setAngle(angle);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        clickListener = listener;
    }

    public void setOnScorllListener(onScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(size, size);
        int item = MeasureSpec.makeMeasureSpec(size / 4, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(item, item);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int item = getWidth() / 4;
        float radius = (getWidth() - item) / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            double a = Math.toRadians(angle + i * 360f / getChildCount());
            int x = (int) (getWidth() / 2f + radius * Math.cos(a)) - item / 2;
            int y = (int) (getHeight() / 2f + radius * Math.sin(a)) - item / 2;
            getChildAt(i).layout(x, y, x + item, y + item);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return drag(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The down has already passed through onInterceptTouchEvent.
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN) {
            drag(e);
        }
        return true;
    }

    /** Turns the circle with the finger once it has moved past the touch slop; true while it does. */
    private boolean drag(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        if (tracker == null) {
            tracker = VelocityTracker.obtain();
        }
        tracker.addMovement(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch stops a turn that is still going; it comes to rest when the touch ends.
                stopped = anim != null && anim.isRunning();
                if (stopped) {
                    anim.removeAllListeners();
                    anim.cancel();
                }
                downX = x;
                downY = y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                dragging = dragging || Math.hypot(x - downX, y - downY) > slop;
                if (dragging) {
                    setAngle(angle + norm(angleAt(x, y) - angleAt(lastX, lastY)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging || stopped) {
                    // Degrees per second: the finger's speed across the radius, divided by the radius.
                    tracker.computeCurrentVelocity(1000);
                    float dx = x - getWidth() / 2f, dy = y - getHeight() / 2f;
                    double speed = Math.toDegrees((dx * tracker.getYVelocity() - dy * tracker.getXVelocity())
                            / Math.max(1, dx * dx + dy * dy));
                    settle(angle + (float) speed * 0.3f);
                }
                tracker.recycle();
                tracker = null;
                break;
        }
        lastX = x;
        lastY = y;
        return dragging;
    }

    /** Turns on, slowing down, to the place nearest to the given angle where an item is in front. */
    private void settle(float to) {
        final int pos = frontOf(to);
        anim = ValueAnimator.ofFloat(angle, to + norm(FRONT - pos * 360f / getChildCount() - to));
        anim.setDuration(600);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                setAngle((Float) a.getAnimatedValue());
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (scrollListener != null) {
                    scrollListener.noFling(pos);
                }
            }
        });
        anim.start();
    }

    private void setAngle(float a) {
        angle = a;
        int pos = frontOf(a);
        if (pos != front) {
            front = pos;
            for (int i = 0; i < getChildCount(); i++) {
                ImageView icon = (ImageView) ((ViewGroup) getChildAt(i)).getChildAt(0);
                icon.setImageResource(i == pos ? iconsOn[i] : iconsOff[i]);
            }
        }
        requestLayout();
    }

    /** The item nearest to the front when item 0 is at angle a. */
    private int frontOf(float a) {
        int n = getChildCount();
        int pos = Math.round((FRONT - a) * n / 360f) % n;
        return pos < 0 ? pos + n : pos;
    }

    private float angleAt(float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
    }

    /** The angle a brought into -180..180. */
    private static float norm(float a) {
        return a - 360 * Math.round(a / 360);
    }

    public interface OnMenuItemClickListener {
        void itemClick(int pos);
    }

    public interface onScrollListener {
        void noFling(int pos);
    }
}
