/*
 * Draws the same kind of banner as a layout. A jpg, or any file that fails to load, is shown in a
 * child ImageView that is created on first need, reused, and cropped to fill. A gif with a
 * duration is drawn in onDraw, looping with elapsed time and scaled to the view. A gif with zero
 * duration is shown as a still in a ShowKeyboardDelayTask child. Taps on the layout reach the
 * listener through MyADViewMtllGestureListener.
 */
package com.talsatec.mtll.adt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talsatec.mtll.util.BitmapUtils;

import java.io.FileInputStream;

public class MyADViewMtll extends LinearLayout{

	private Movie movie;

	MyADViewMtllListener listener;

	private float scaleX = 0;
	private float scaleY = 0;
	private long startTime;

	private LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	
	public final void setListener(MyADViewMtllListener listener){
		this.listener = listener;
	}
	
	public MyADViewMtll(Context context) {
		super(context);
	}

	public MyADViewMtll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	ImageView imageView;
	
	public final void loadImage(String file) {
		try{

			// 判断文件类型，如果是gif就通过下面加载如果是jpg就用下面
			if(file.endsWith("gif")){
				FileInputStream is = new FileInputStream(file);
				movie = Movie.decodeStream(is);
				// A layout skips onDraw unless told to draw, and the movie is drawn there.
				setWillNotDraw(false);
				if(movie.duration() == 0){
					// 无法按动画播放
					movie = null;

					// 改用单独的视图显示
					ShowKeyboardDelayTask textView = new ShowKeyboardDelayTask(this.getContext());

					textView.setPath(file);
					// This child keeps the listener passed now, while the gesture listener reads
					// the field at each tap.
					textView.setListener(listener);

					addView(textView, layoutParams);
		    		
					return;
				}
			} else if(file.endsWith("jpg")){
				// Created once and reused, so a second loadImage replaces the picture instead of
				// adding another view.
				if(null == imageView){
					imageView = new ImageView(this.getContext());
					addView(imageView, layoutParams);
				}

				imageView.setBackgroundColor(Color.TRANSPARENT);
				imageView.setImageDrawable(new BitmapDrawable(BitmapUtils.decodeFile(file)));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		} catch(Exception e){
			// 出错时按位图显示
			e.printStackTrace();

			if(null == imageView){
				imageView = new ImageView(this.getContext());
				addView(imageView, layoutParams);
			}

			imageView.setBackgroundColor(Color.TRANSPARENT);
			imageView.setImageDrawable(new BitmapDrawable(BitmapUtils.decodeFile(file)));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			return;
		}
	}

	
	
	@Override
	protected void onDraw(Canvas canvas) {
		long now = SystemClock.uptimeMillis();

		if (startTime == 0) {
			startTime = now;
		}

		if(null != movie){

			int dur = movie.duration();

			// Wraps elapsed time by the movie length: 2350 ms with a 1000 ms movie gives 350. A
			// zero-length movie never gets here, since loadImage clears it.
			int relTime = (int)((now - startTime) % dur);
			movie.setTime(relTime);

			// A zero scale from a draw before layout is worked out again on the next frame; once
			// nonzero it stays, even if the view is later resized.
			if(scaleX == 0){
				scaleX = ((float)this.getWidth()) / movie.width();
			}
			if(scaleY == 0){
				scaleY = ((float)this.getHeight()) / movie.height();
			}
			canvas.scale(scaleX, scaleY);        
			movie.draw(canvas, 0 ,0);

			// Asking for another draw keeps the gif moving for as long as the movie is set.
			invalidate();
		}
		
		super.onDraw(canvas);
	}

	private GestureDetector gestureDetector;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(null == gestureDetector){
			gestureDetector = new GestureDetector(getContext(), new MyADViewMtllGestureListener(MyADViewMtll.this));
		}
		return gestureDetector.onTouchEvent(event);
	}

	/** A tap on the banner goes to its listener. */
	static class MyADViewMtllGestureListener extends GestureDetector.SimpleOnGestureListener {
		private final MyADViewMtll view;

		MyADViewMtllGestureListener(MyADViewMtll view) {
			this.view = view;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// The listener field is read at tap time, so a listener set after loading still
			// applies.
			if (view.listener != null)
				view.listener.onClick();
			return true;
		}
	}

	/** A gif that cannot be animated, shown as its first frame; a tap goes to the listener. */
	static class ShowKeyboardDelayTask extends ImageView {
		ShowKeyboardDelayTask(Context context) {
			super(context);
			setScaleType(ScaleType.CENTER_CROP);
		}

		void setPath(String path) {
			setImageBitmap(BitmapUtils.decodeFile(path));
		}

		/**
		 * Captures this listener; a null one makes clicks do nothing.
		 */
		void setListener(final MyADViewMtllListener listener) {
			setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (listener != null)
						listener.onClick();
				}
			});
		}
	}
}
