/*
 * Image view that overlays a text bubble on its picture through a WordsRenderer. setBitmap and
 * showBubble feed the renderer, onDraw draws the renderer's layer over the image, and renderBitmap
 * asks it to compose a picture. Each touch first tells the owning DealWordsActivity to reset its
 * panels and then goes to the renderer, so setActivity must be called before the first touch.
 */
package com.talsatec.mtll.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.talsatec.mtll.activity.DealWordsActivity;

public class DealWordsImageView extends ImageView
{
  private Context context;

  public WordsRenderer renderer = new WordsRenderer(this);
  private DealWordsActivity activity;

  public DealWordsImageView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.context = context;
  }

  public final void setBitmap(Bitmap bitmap)
  {
    this.renderer.setBitmap(bitmap);
  }

  public final void setActivity(DealWordsActivity activity)
  {
    this.activity = activity;
  }

  public final void showBubble(String text, int color, int bubbleId, int alignType, String typefacePath)
  {
    // The bubble's text, color, bubble id, alignment and typeface path travel to the renderer in
    // one Bundle.
    Bundle bundle = new Bundle();
    bundle.putString("text", text);
    bundle.putInt("color", color);
    bundle.putInt("bubble_id", bubbleId);
    bundle.putInt("align_type", alignType);
    bundle.putString("typeface_path", typefacePath);
    this.renderer.setWords(this.context, bundle);
    // invalidate schedules a redraw so the new bubble appears.
    invalidate();
    System.gc();
  }

  public final Bitmap renderBitmap(Bitmap bitmap)
  {
    return this.renderer.compose(bitmap);
  }

  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    if (this.renderer != null)
    	this.renderer.draw(canvas, true);
  }

  public boolean onTouchEvent(MotionEvent event)
  {
    this.activity.resetPanels();
    try
    {
      this.renderer.handleTouch(event);
      return true;
    }
    catch (Exception e)
    {
    }
    // The touch is reported as handled even when the renderer throws.
    return true;
  }
}
