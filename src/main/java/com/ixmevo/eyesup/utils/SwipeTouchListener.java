/*
 * Touch listener that turns flings into four direction callbacks. onTouch passes each event to a
 * GestureDetector. Its GestureListener measures the fling's displacement, picks the larger axis,
 * and calls onSwipeLeft, onSwipeRight, onSwipeUp or onSwipeDown. Subclasses override these, since
 * the defaults do nothing.
 */
package com.ixmevo.eyesup.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {
   private final GestureDetector detector;

   public SwipeTouchListener(Context context) {
      this.detector = new GestureDetector(context, new SwipeTouchListener.GestureListener());
   }

   public void onSwipeDown() {
   }

   public void onSwipeLeft() {
   }

   public void onSwipeRight() {
   }

   public void onSwipeUp() {
   }

   @Override
   public boolean onTouch(View view, MotionEvent event) {
      try {
         // The return value tells the view whether the event was consumed, and any exception from
         // the detector counts as not consumed.
         boolean handled = this.detector.onTouchEvent(event);
         return handled;
      } catch (Exception e) {
         return false;
      }
   }

   private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
      /**
       * Returning true from onDown lets the detector keep tracking the gesture and later report
       * onFling.
       */
      @Override
      public boolean onDown(MotionEvent event) {
         return true;
      }

      @Override
      public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
         boolean handled = false;

         boolean result;
         try {
            float diffY = end.getY() - start.getY();
            float diffX = end.getX() - start.getX();
            // A swipe needs both distance and velocity above 100 along its main axis.
            if (Math.abs(diffX) > Math.abs(diffY)) {
               result = handled;
               if (Math.abs(diffX) > (float)100) {
                  result = handled;
                  if (Math.abs(velocityX) > (float)100) {
                     if (diffX > 0.0F) {
                        SwipeTouchListener.this.onSwipeRight();
                     } else {
                        SwipeTouchListener.this.onSwipeLeft();
                     }

                     result = true;
                  }
               }
               return result;
            }

            result = handled;
            if (Math.abs(diffY) > (float)100) {
               result = handled;
               if (Math.abs(velocityY) > (float)100) {
                  // Screen y grows downward, so a positive diffY is a downward swipe.
                  if (diffY > 0.0F) {
                     SwipeTouchListener.this.onSwipeDown();
                  } else {
                     SwipeTouchListener.this.onSwipeUp();
                  }

                  result = true;
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
            return false;
         }

         return result;
      }
   }
}
