/*
 * Image view that overlays crop rectangles on a zoomable picture and lets touches move or resize
 * them. Each pan and zoom of the picture is replayed onto every area's matrix so the boxes stay
 * attached to the image, and layout re-syncs them the same way. A touch that lands on an area
 * makes it active until the finger lifts; the view then zooms so that area fills about 60% of the
 * view and pans it back inside. The view expects to be hosted by DealCropActivity and ignores
 * touches once that activity has started saving.
 */
package com.talsatec.mtll.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.talsatec.mtll.activity.view.crop.CropArea;
import com.talsatec.mtll.activity.view.crop.CropMode;
import com.talsatec.mtll.activity.view.crop.ImageViewTouchBase;

import java.util.ArrayList;

class CropImageView extends ImageViewTouchBase {
	
	/**
	 * All crop areas drawn and kept in sync; activeArea is the one being dragged, dragHandle its
	 * getHit value, and lastX/lastY the previous touch point used for deltas.
	 */
	ArrayList cropAreas;
	CropArea activeArea;
	int dragHandle;
	float lastX, lastY;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		cropAreas = new ArrayList();
		activeArea = null;
	}

	// Makes sure that the given CropArea is within the bounds of the ImageView.
	private void keepInBounds(CropArea crop) {
		// Pans the picture by the distance an edge of the area sticks out; when both left and
		// right (or top and bottom) stick out, left and top win. For example, drawRect.left -30
		// with getLeft() 0 gives a pan of +30 on x.
		Rect r = crop.drawRect;
		int panDeltaX1 = Math.max(0, getLeft() - r.left);
		int panDeltaX2 = Math.min(0, getRight() - r.right);
		int panDeltaY1 = Math.max(0, getTop() - r.top);
		int panDeltaY2 = Math.min(0, getBottom() - r.bottom);

		int panDeltaX = panDeltaX1 != 0 ? panDeltaX1 : panDeltaX2;
		int panDeltaY = panDeltaY1 != 0 ? panDeltaY1 : panDeltaY2;

		if (panDeltaX != 0 || panDeltaY != 0) {
			panBy(panDeltaX, panDeltaY);
		}
	}

	// Zooms so that the given crop area takes up approximately 60% of the screen.
	private void zoomToFit(CropArea crop) {
		Rect r = crop.drawRect;
		float rectPercentOfViewWidth = r.width(); 
		float rectPercentOfViewHeight = r.height();
		
		float targetPercent = 0.6f;
		float currentZoom = getScale();

		//	Compute the amount we should zoom
		float newZoom = Math.min((getWidth() / rectPercentOfViewWidth) * targetPercent, (getHeight() / rectPercentOfViewHeight) * targetPercent);
		newZoom *= currentZoom;
		newZoom = Math.max(1, newZoom);

		//	Don't zoom-in if we're already close
		float percentDiff = Math.abs(newZoom - currentZoom) / newZoom;
		if (percentDiff > 0.1) {
			// cropRect is in image coordinates, so its centre is mapped through the image matrix
			// to view coordinates before zooming about it.
			float[] mid = new float[] {crop.cropRect.centerX(), crop.cropRect.centerY()};
			Matrix m = getImageMatrix();
			m.mapPoints(mid);
			zoomTo(newZoom, mid[0], mid[1]);
		}
		
		//	Make sure the crop area is within the imageview's bounds
		keepInBounds(crop);				
	}	
	
	@Override
	protected final void postTranslate(float dx, float dy) {
		super.postTranslate(dx, dy);
		// A translation is added onto each area's own matrix, while applyZoom copies the whole
		// image matrix.
		for (int i = 0; i < cropAreas.size(); i++) {
			CropArea crop = (CropArea) cropAreas.get(i);
			crop.matrix.postTranslate(dx, dy);
			crop.updateBounds();
		}		
	}

	@Override
	protected final void applyZoom(float scale, float centerX, float centerY) {
		super.applyZoom(scale, centerX, centerY);
		for (int i = 0; i < cropAreas.size(); i++) {
			CropArea crop = (CropArea) cropAreas.get(i);
			crop.matrix.set(getImageMatrix());
			crop.updateBounds();
		}
	}

	// Adds cropping rectangle to the ArrayList of all rectangles
	public final void addCropArea(CropArea crop) {
		cropAreas.add(crop);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		for (int i = 0; i < cropAreas.size(); i++) {
			CropArea crop = (CropArea) cropAreas.get(i);
			crop.draw(canvas);			
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Areas are re-synced only once a bitmap is shown; a focused area is also zoomed to fit.
		if (displayedBitmap.getBitmap() != null) {
			for (int i = 0; i < cropAreas.size(); i++) {
				CropArea crop = (CropArea) cropAreas.get(i);
				crop.matrix.set(getImageMatrix());
				crop.updateBounds();
				if (crop.focused) {
					zoomToFit(crop);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// During a save the touch is neither handled nor consumed.
		boolean state = (!((DealCropActivity)getContext()).cropStarted);
		if (state) {
			switch (event.getAction()) {
	
				case MotionEvent.ACTION_DOWN:				
					// See if the user pressed near the cropping area's boundaries
					for (int i = 0; i < cropAreas.size(); i++) {
						CropArea crop = (CropArea) cropAreas.get(i);
						int dragHandle = crop.getHit(event.getX(), event.getY());
						// Any hit value other than 1 grabs the area, and the first area hit wins;
						// 32 selects moving, any other value resizing.
						if (dragHandle != 1) {
							this.dragHandle = dragHandle;
							activeArea = crop;
							lastX = event.getX();
							lastY = event.getY();
							activeArea.setMode(dragHandle == 32 ? CropMode.Move : CropMode.Grow);							
							break;
						}
					}
					break;					
							
				case MotionEvent.ACTION_UP:
	
					if (activeArea != null) {
						zoomToFit(activeArea);
						activeArea.setMode(CropMode.None);
					}
					activeArea = null;
	
					break;

				// Change either the size of the cropping rectangle, or move it depending on where the user touched it.
				case MotionEvent.ACTION_MOVE:
					
					if (activeArea != null) {
						float tdx = event.getX() - lastX;
						float tdy = event.getY() - lastY;
	
						activeArea.handleMotion(dragHandle, tdx, tdy);
										
						lastX = event.getX();
						lastY = event.getY();
						keepInBounds(activeArea);
					}
					
					break;
			}

			// After the area handling, the picture is re-centred when a touch ends, and during a
			// move only while at zoom 1.
			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					center();
					break;
				case MotionEvent.ACTION_MOVE:
					if (getScale() == 1) {
						center();
					}
					break;
			}
		}
		
		return state;
	}	
}
