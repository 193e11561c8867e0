package com.ralnevan.android.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.widget.ImageView;

/**
 * Shows one frame of a thumb image: kind 1 is the thumb up, kind 0 the thumb down; frame 0 is the
 * unselected state and frame 1 the selected one. The frames are plain placeholders, one solid
 * shape each: a triangle pointing up or down, grey when unselected, green (up) or red (down) when
 * selected.
 */
class PixelFrameView extends ImageView {

  private static final int SIZE_DP = 32;

  private int frame;

  PixelFrameView(Context context, int kind, int frame) {
    super(context);
    showFrame(kind, frame);
  }

  int getFrame() {
    return frame;
  }

  void showFrame(int kind, int frame) {
    this.frame = frame;

    Path path = new Path();
    if (kind == 1) {
      path.moveTo(SIZE_DP / 2f, 0);
      path.lineTo(SIZE_DP, SIZE_DP);
      path.lineTo(0, SIZE_DP);
    } else {
      path.moveTo(0, 0);
      path.lineTo(SIZE_DP, 0);
      path.lineTo(SIZE_DP / 2f, SIZE_DP);
    }
    path.close();

    ShapeDrawable drawable = new ShapeDrawable(new PathShape(path, SIZE_DP, SIZE_DP));
    int color = Color.GRAY;
    if (frame == 1) {
      color = kind == 1 ? Color.rgb(0x2E, 0x9E, 0x3A) : Color.rgb(0xD0, 0x30, 0x30);
    }
    drawable.getPaint().setColor(color);
    int size = (int) (SIZE_DP * getResources().getDisplayMetrics().density + 0.5f);
    drawable.setIntrinsicWidth(size);
    drawable.setIntrinsicHeight(size);
    setImageDrawable(drawable);
  }
}
