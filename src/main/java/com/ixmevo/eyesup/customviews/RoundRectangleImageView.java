/*
 * Image view that clips its drawing to a rounded rectangle covering its measured size. It can also
 * load an image from a URL through Glide. The clip bounds are refreshed in onMeasure and rebuilt
 * into a path at the start of every draw, before the image itself is drawn.
 */
package com.ixmevo.eyesup.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ixmevo.eyesup.utils.format.ViewUtilsKt;

public final class RoundRectangleImageView extends AppCompatImageView {
   /**
    * Matches the measured size; it stays empty until the first measure pass, which leaves the clip
    * path empty too.
    */
   private RectF bounds = new RectF();
   private Path clipPath = new Path();
   /**
    * Static, so all instances share this 15-pixel radius.
    */
   private static float cornerRadius = 15.0F;
   public static final RoundRectangleImageView.Companion Companion = new RoundRectangleImageView.Companion();
   public RoundRectangleImageView(Context context) {
      super(context);
   }

   public RoundRectangleImageView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public RoundRectangleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }

   public final void loadImage(RequestOptions requestOptions, String url) {
      // The Glide request completes asynchronously, so the view is shown before the image arrives.
      Glide.with(this.getContext()).load(url).apply(requestOptions).into(this);
      ViewUtilsKt.show(this);
   }

   @Override
   protected void onDraw(Canvas canvas) {
      // The path is reset each draw, so it always reflects the latest bounds.
      this.clipPath.reset();
      this.clipPath.addRoundRect(this.bounds, cornerRadius, cornerRadius, Path.Direction.CW);
      // Clipping has to happen before super.onDraw for the drawable's corners to be cut.
      canvas.clipPath(this.clipPath);
      super.onDraw(canvas);
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      try {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         // Bounds use the measured size, so the clip matches the view whatever spec it was given.
         int width = getMeasuredWidth();
         int height = getMeasuredHeight();
         this.bounds.set(0.0F, 0.0F, (float)width, (float)height);
      } catch (Exception e) {
      }

   }

   /**
    * Empty holder with a private constructor; the static Companion field is its only instance.
    */
   public static final class Companion {
      private Companion() {
      }
   }
}
