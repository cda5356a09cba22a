/*
 * Keeps a list of graphics and draws the first numGraphicsEnabled of them on this view's canvas.
 * Preview size, facing and the view's size are pushed into the graphics when the list is replaced,
 * the camera info changes or the view resizes, and a redraw is then posted. One lock guards the
 * list and camera fields and is shared with onDraw.
 */
package org.tordanor.tordanor.ui.repeatexercise.fragment.photo.face;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ok.Graphic;

public class GraphicOverlay extends View {

  private final Object lock = new Object();
  private int previewWidth;
  private int previewHeight;
  private final List<Graphic> graphics = new ArrayList<>();

  public static int DEFAULT_FACING = 1;
  private int facing = DEFAULT_FACING;
  private int numGraphicsEnabled = 0;

  public GraphicOverlay(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private void updateAllGraphics() {
    for (Graphic graphic : graphics) {
      setInfoToGraphic(graphic);
    }
  }

  private void setInfoToGraphic(Graphic graphic) {
    // The last argument is true only when facing equals DEFAULT_FACING (1 unless reassigned); for
    // example, facing 0 passes false.
    graphic.setCameraInfo(previewWidth, previewHeight, getWidth(), getHeight(), facing == DEFAULT_FACING);
  }

  public void clear() {
    synchronized (lock) {
      graphics.clear();
    }
    // Called outside the lock; postInvalidate schedules onDraw and may be called off the UI
    // thread.
    postInvalidate();
  }

  public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
    // With no graphics, the info is only kept, for the graphics that set() adds later.
    if (this.graphics == null || this.graphics.isEmpty()) {
      this.previewWidth = previewWidth;
      this.previewHeight = previewHeight;
      this.facing = facing;
    } else {
      // Unchanged info leaves the graphics alone and posts no redraw.
      if (this.previewWidth != previewWidth || this.previewHeight != previewHeight || this.facing != facing) {
        synchronized (lock) {
          this.previewWidth = previewWidth;
          this.previewHeight = previewHeight;
          this.facing = facing;
          updateAllGraphics();
        }
        postInvalidate();
      }
    }
  }

  public int getNumGraphicsEnabled() {
    return numGraphicsEnabled;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    synchronized (lock) {
      // The count can exceed the list size, since setNumGraphicsEnabled accepts any value, so the
      // size check skips missing entries. A count of 5 with 3 graphics draws 3, and zero or a
      // negative count draws nothing.
      for(int i=0; i < numGraphicsEnabled; i++){
        if(graphics.size()>i) graphics.get(i).draw(canvas);
      }
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    synchronized (lock) {
      // A new size changes getWidth and getHeight, so every graphic gets the new values.
      updateAllGraphics();
    }
  }

  public void set(Collection<? extends Graphic> graphicList) {
    synchronized (lock) {
      graphics.clear();
      graphics.addAll(graphicList);
      updateAllGraphics();
    }
    // Replacing the list enables all new graphics, undoing any earlier lower count.
    numGraphicsEnabled= graphicList.size();
    postInvalidate();
  }

  public void setNumGraphicsEnabled(int numGraphicsEnabled){
    this.numGraphicsEnabled =numGraphicsEnabled;
    postInvalidate();
  }
}
