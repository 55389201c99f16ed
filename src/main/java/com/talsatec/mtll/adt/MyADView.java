/*
 * Shows a banner from a file. A gif is decoded as a Movie and drawn frame by frame in onDraw, a
 * jpg becomes the background, and a gif with zero duration goes to a TabSelectTask child. Any
 * failure while loading falls back to the file as a bitmap background. Touches go to a
 * GestureDetector built on the first touch.
 */
package com.talsatec.mtll.adt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.talsatec.mtll.util.BitmapUtils;

import java.io.FileInputStream;

public class MyADView extends LinearLayout{

	private Movie movie;

	MyADViewListener listener;

	private float scaleX = 0;
	private float scaleY = 0;
	private long startTime;

	private LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	
	public final void setListener(MyADViewListener listener){
		this.listener = listener;
	}
	
	public MyADView(Context context) {
		super(context);
	}

	public MyADView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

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
					TabSelectTask textView = new TabSelectTask(this.getContext());

					textView.setPath(file);
					// The child gets the listener set at this moment, so setListener has to come
					// before loadImage.
					textView.setListener(listener);

					addView(textView, layoutParams);
					return;
				}
			} else if(file.endsWith("jpg")){
				// jpg直接显示在后方
				setBackgroundDrawable(new BitmapDrawable(BitmapUtils.decodeFile(file)));
			}
		} catch(Exception e){
			// 出错时按位图显示
			e.printStackTrace();
			setBackgroundDrawable(new BitmapDrawable(BitmapUtils.decodeFile(file)));
			return;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		long now = SystemClock.uptimeMillis();

		// The clock starts at the first draw, so the animation begins at time 0 when it is first
		// shown.
		if (startTime == 0) {
			startTime = now;
		}

		if(null != movie){

			int dur = movie.duration();

			// Elapsed time wraps by the duration: 2350 ms elapsed with a 1000 ms movie shows time
			// 350.
			int relTime = (int)((now - startTime) % dur);
			movie.setTime(relTime);

			// A draw before layout sees width 0, leaving the scale at 0 so it is worked out again
			// on the next frame; once nonzero it stays. A 480-wide view and a 240-wide movie give
			// 2.0.
			if(scaleX == 0){
				scaleX = ((float)this.getWidth()) / movie.width();
			}
			if(scaleY == 0){
				scaleY = ((float)this.getHeight()) / movie.height();
			}
			canvas.scale(scaleX, scaleY);        
			movie.draw(canvas, 0 ,0);

			invalidate();
		}
		
		super.onDraw(canvas);
	}

	private GestureDetector gestureDetector;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(null == gestureDetector){
			gestureDetector = new GestureDetector(getContext(), new MyADViewGestureListener(MyADView.this));
		}
		return gestureDetector.onTouchEvent(event);
	}

}
