package com.talsatec.mtll.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.talsatec.mtll.activity.DealWordsActivity;

/**
 * ImageView whose drawing and touch handling are delegated to the WordsRenderer.
 */
public class DealWordsImageView extends ImageView
{
  private Context context;

  public WordsRenderer renderer = new WordsRenderer(this);
  private DealWordsActivity activity;

  public DealWordsImageView(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
    this.context = paramContext;
  }

  public final void setBitmap(Bitmap paramBitmap)
  {
    this.renderer.setBitmap(paramBitmap);
  }

  public final void setActivity(DealWordsActivity paramDealWordsActivity)
  {
    this.activity = paramDealWordsActivity;
  }

  /**
   * Packs the text style into a Bundle, hands it to the renderer, and then requests a redraw.
   */
  public final void showBubble(String text, int color, int bubbleId, int alignType, String typefacePath)
  {
    Bundle localBundle = new Bundle();
    localBundle.putString("text", text);
    localBundle.putInt("color", color);
    localBundle.putInt("bubble_id", bubbleId);
    localBundle.putInt("align_type", alignType);
    localBundle.putString("typeface_path", typefacePath);
    this.renderer.setWords(this.context, localBundle);
    invalidate();
    System.gc();
  }

  public final Bitmap renderBitmap(Bitmap paramBitmap)
  {
    return this.renderer.compose(paramBitmap);
  }

  protected void onDraw(Canvas paramCanvas)
  {
    super.onDraw(paramCanvas);
    if (this.renderer != null)
    	this.renderer.draw(paramCanvas, true);
  }

  /**
   * setActivity must be called before the first touch, since the activity call sits outside the
   * try. Renderer exceptions are swallowed, and the event is always consumed.
   */
  public boolean onTouchEvent(MotionEvent paramMotionEvent)
  {
    this.activity.resetPanels();
    try
    {
      this.renderer.handleTouch(paramMotionEvent);
      return true;
    }
    catch (Exception localException)
    {
    }
    return true;
  }
}
