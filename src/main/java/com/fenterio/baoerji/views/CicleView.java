/*
 * Draws a ring as a full circle in the first color, overlaid by an arc in the second color that
 * starts at the top and sweeps progress degrees. startCicle runs a background thread that adds one
 * degree per step and repaints until 360. Meanwhile setIswork runs a Timer that counts ticks into
 * numminutes and passes each count to the listener. setProgress sets the arc directly from a time
 * and a mode. Detaching from the window clears iswork, which cancels the timer and ends the
 * stepping loop after its current sleep.
 */
package com.fenterio.baoerji.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.fenterio.baoerji.R;

import java.util.Timer;
import java.util.TimerTask;

public class CicleView extends View {
	private Paint paint;
	private int firstcolor;
	private int secondcolor;
	/**
	 * Stroke width in pixels, also subtracted from half the view width to get the radius.
	 */
	private int ciclewidth;
	// 当前进度
	private float progress;
	private boolean isnext;

	public CicleView(Context context) {
		this(context, null);
	}

	public CicleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CicleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// 获得style定义的属性
		TypedArray tArray = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.customcicleview, defStyle, 0);
		// 拿到自己的属性
		firstcolor = tArray.getColor(
				R.styleable.customcicleview_firstColor, Color.GRAY);
		secondcolor = tArray.getColor(
				R.styleable.customcicleview_secondColor, Color.BLUE);
		// With COMPLEX_UNIT_PX, applyDimension returns 20 unchanged, so the default is 20 pixels.
		ciclewidth = tArray
				.getDimensionPixelSize(
						R.styleable.customcicleview_circleWidth,
						(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
								20, getResources().getDisplayMetrics()));
		tArray.recycle();
		paint = new Paint();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only the width is read, so the ring is centred at (width/2, width/2). For example, width
		// 200 and ciclewidth 20 give centre 100 and radius 80, and the stroke straddles the radius
		// from 70 to 90.
		int centre = getWidth() / 2;
		int radius = centre - ciclewidth;

		paint.setAntiAlias(true);
		paint.setStrokeWidth(ciclewidth);
		paint.setStyle(Paint.Style.STROKE);

		RectF rectF = new RectF(centre - radius, centre - radius, centre
				+ radius, centre + radius);

		paint.setColor(firstcolor); // 设置圆环的颜色
		canvas.drawCircle(centre, centre, radius, paint);
		// 画弧，第一个参数是RectF对象，第二个参数是起始角度（-90度即从圆环顶部开始画起）
		// 第三个参数是绘制角度，第四个参数是false表示不画中心，如果是true，则会画出扇形
		paint.setColor(secondcolor); // 设置圆环的颜色
		// A positive sweep draws clockwise; progress above 360 still draws a full ring.
		canvas.drawArc(rectF, -90, progress, false, paint);
	}

	private boolean iswork;
	private Timer timer;
	private Thread cicle;
	/**
	 * Timer period in milliseconds, one minute by default.
	 */
	private int devider = 60*1000;
	private int numminutes = 0;
	private final int TOTALTIME = 60*60*3;


	// 开始倒计时
	public void startCicle(final int titletime) {
		// 计算每次增加的时间差
		final long speed = titletime / 360;
		// Any titletime below this bound switches ticks to one per second; larger values keep the
		// current devider.
		if(titletime < 648000000 ){
			devider = 1000;
		}
		setIswork(true ,devider);
		cicle = new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop ends once progress reaches 360, because that sets iswork to false, or
				// when a later startCicle has started the thread that moves the ring now.
				while (iswork && cicle == Thread.currentThread()) {
					progress++;
					if (progress >= 360) {
						// The loop still posts this last redraw and sleeps once more before the
						// while check ends it.
						setIswork(false ,devider);
					}
					postInvalidate();
					try {
						Thread.sleep(speed);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			}
		});
		cicle.start();
	}
	

	public boolean getIswork() {
		return iswork;
	}

	/**
	 * Passing false cancels the timer but leaves numminutes as it is, so a later start keeps
	 * counting from there.
	 */
	public void setIswork(boolean iswork ,int devider) {
		this.iswork = iswork;
		// The running timer stops either way; a new one starts while iswork is true.
		if (timer != null) {
			timer.cancel();
		}
		if (this.iswork) {
			this.devider = devider;
			// Each tick adds one to numminutes and reports it, so the listener must be set first.
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Skips a tick that fires after iswork was cleared but before cancel takes
					// effect.
					if (CicleView.this.iswork) {
						numminutes++;
						listener.onchange(numminutes);
					}
				}
			}, devider, devider);
		}
	}

	// 视图随页面销毁时停止计时
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		setIswork(false, devider);
	}

	/**
	 * Mode 1 scales time by 150, mode 3 by 450 and any other mode by 100; time 75 in mode 1 gives
	 * 0.5, so 180 degrees. The result is not clamped.
	 */
	public void setProgress(int time ,int model) {
		double d = 0.0;
		if(model == 1){
			d = (time/150.0);
		}else if(model == 3){
			d = (time/450.0);
		}else{
			d = (time/100.0);
		}
		progress = (float) (360*d);
		postInvalidate();
	}

	private TimeUpdateListener listener;

	public void settimeUpdateListener(TimeUpdateListener listener) {
		this.listener = listener;
	}

	public interface TimeUpdateListener {
		void onchange(int time);
	}
}
