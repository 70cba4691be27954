/*
 * Stacks a picture the user can pan and pinch under an overlay that darkens everything outside a
 * centred square, and clip copies what lies inside the square into a new bitmap. frame() gives the
 * square to both inner views and to clip, so all three use the same rectangle. The picture view's
 * matrix is the one record of pan and zoom: layout sets it to a centred fit that covers the
 * square, gestures post changes to it, and keepCovered corrects every change so no part of the
 * square is left uncovered.
 */
package com.fenterio.baoerji.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * 裁剪头像：可缩放拖动的图片，上面一个正方形裁剪框(左右留 horizontalPadding)，clip() 得到框内的图
 */
public class ClipImageLayout extends RelativeLayout {
    private ClipZoomImageView zoomImageView;
    private ClipBorderView borderView;
    /**
     * In pixels on each side; with the default the square is the layout's width minus 40.
     */
    private int horizontalPadding = 20;

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        zoomImageView = new ClipZoomImageView(context);
        borderView = new ClipBorderView(context);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(zoomImageView, lp);
        // Added second, so the overlay draws above the picture and takes no part in touch handling
        // of the picture beneath.
        addView(borderView, lp);
    }

    public void setHorizontalPadding(int padding) {
        horizontalPadding = padding;
        // Clearing fitted makes the next layout redo the initial fit, which drops the user's pan
        // and zoom.
        zoomImageView.fitted = false;
        zoomImageView.requestLayout();
        // The overlay repaints because the square has changed.
        borderView.invalidate();
    }

    public void setImgBitmap(Bitmap bitmap) {
        zoomImageView.setImageBitmap(bitmap);
        zoomImageView.fitted = false;
        zoomImageView.requestLayout();
    }

    /** 裁剪框的边长 */
    private int side() {
        // For example a width of 1080 with padding 20 gives a 1040-pixel square; it is zero or
        // negative before the first layout.
        return getWidth() - 2 * horizontalPadding;
    }

    /** 裁剪框的位置 */
    private RectF frame() {
        // The square is centred vertically inside the layout.
        float top = (getHeight() - side()) / 2f;
        return new RectF(horizontalPadding, top, horizontalPadding + side(), top + side());
    }

    /**
     * 裁剪框内的图片
     */
    public Bitmap clip() {
        RectF frame = frame();
        // The output is side by side in screen pixels, whatever the source bitmap's resolution. It
        // needs a completed layout, so the side is positive, and a bitmap already set.
        Bitmap bitmap = Bitmap.createBitmap(side(), side(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Moving the origin to the square's corner and then applying the picture's own matrix puts
        // exactly the pixels under the square into the output.
        canvas.translate(-frame.left, -frame.top);
        canvas.concat(zoomImageView.matrix);
        canvas.drawBitmap(zoomImageView.bitmap, 0, 0, null);
        return bitmap;
    }

    /** 可缩放拖动的图片，图片总是盖满裁剪框 */
    private class ClipZoomImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener {
        /**
         * Maps bitmap pixels to view coordinates; the same object is handed to setImageMatrix and
         * read by clip.
         */
        Matrix matrix = new Matrix();
        Bitmap bitmap;
        /**
         * False means the next layout will refit the picture to the square.
         */
        boolean fitted;
        private ScaleGestureDetector scaleDetector;
        private float lastX, lastY;
        private int lastPointers;

        ClipZoomImageView(Context context) {
            super(context);
            setScaleType(ScaleType.MATRIX);
            scaleDetector = new ScaleGestureDetector(context, this);
        }

        @Override
        public void setImageBitmap(Bitmap bm) {
            bitmap = bm;
            super.setImageBitmap(bm);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // A layout with changed bounds also refits, so a resize resets pan and zoom; side()
            // reads the outer layout's width, which this view matches.
            if (bitmap != null && (!fitted || changed) && side() > 0) {
                // 短边等于框边长，居中
                float scale = (float) side() / Math.min(bitmap.getWidth(), bitmap.getHeight());
                matrix.setScale(scale, scale);
                matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2,
                        (getHeight() - bitmap.getHeight() * scale) / 2);
                setImageMatrix(matrix);
                fitted = true;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (bitmap == null) {
                return false;
            }
            // Every event goes to the scale detector first, so a pinch reaches onScale while the
            // same events also pan.
            scaleDetector.onTouchEvent(event);
            float x = 0, y = 0;
            int count = event.getPointerCount();
            // Panning follows the average of all pointers, so a two-finger drag moves the picture
            // too.
            for (int i = 0; i < count; i++) {
                x += event.getX(i) / count;
                y += event.getY(i) / count;
            }
            // A move is applied only if the pointer count matches the previous event, since adding
            // or lifting a finger makes the average jump; the event after such a change only
            // records the new position.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && count == lastPointers) {
                matrix.postTranslate(x - lastX, y - lastY);
                keepCovered();
            }
            lastX = x;
            lastY = y;
            lastPointers = event.getActionMasked() == MotionEvent.ACTION_UP ? 0 : count;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Scales around the pinch focus, so the point between the fingers stays put.
            matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                    detector.getFocusX(), detector.getFocusY());
            keepCovered();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }

        /** 不让图片比框小，也不让框露出图片外 */
        private void keepCovered() {
            RectF frame = frame();
            RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            matrix.mapRect(rect);
            // The frame is square, so its width is also its height.
            float min = Math.min(rect.width(), rect.height());
            if (min < frame.width()) {
                // If the shorter side is 900 in a 1040 square, s is about 1.16, scaled about the
                // square's centre.
                float s = frame.width() / min;
                matrix.postScale(s, s, frame.centerX(), frame.centerY());
                // The edges are mapped again because the extra scale moved them.
                rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                matrix.mapRect(rect);
            }
            // Each axis moves by at most one gap: with rect.left at 60 and frame.left at 20, dx is
            // -40. The scale step above makes the picture at least as wide as the square, so both
            // edges cannot be inside at once.
            float dx = rect.left > frame.left ? frame.left - rect.left
                    : rect.right < frame.right ? frame.right - rect.right : 0;
            float dy = rect.top > frame.top ? frame.top - rect.top
                    : rect.bottom < frame.bottom ? frame.bottom - rect.bottom : 0;
            matrix.postTranslate(dx, dy);
            setImageMatrix(matrix);
        }
    }

    /** 框外半透明遮罩和白色边框 */
    private class ClipBorderView extends View {
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ClipBorderView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Read on every draw, so the overlay follows size and padding changes.
            RectF f = frame();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xAA000000);
            // The top and bottom bands span the full width, and the side bands only the square's
            // height, so no area is darkened twice.
            canvas.drawRect(0, 0, getWidth(), f.top, paint);
            canvas.drawRect(0, f.bottom, getWidth(), getHeight(), paint);
            canvas.drawRect(0, f.top, f.left, f.bottom, paint);
            canvas.drawRect(f.right, f.top, getWidth(), f.bottom, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(Color.WHITE);
            // A 2-pixel stroke centred on the square's edge.
            canvas.drawRect(f, paint);
        }
    }
}
