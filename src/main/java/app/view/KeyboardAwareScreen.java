/*
 * Screen base that follows the visible window area, which shrinks when the soft keyboard opens. It
 * resizes itself to that area and hides the views listed in viewIdsToHideOnKbdShown while much of
 * the screen is covered.
 */
package app.view;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public abstract class KeyboardAwareScreen extends Window2
{
  private Rect visibleFrame = new Rect();
  private ViewTreeObserver layoutObserver;
  private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
  private View[] hideableViews;
  private int lastHeight = 0;
  
  public KeyboardAwareScreen()
  {
    if (viewIdsToHideOnKbdShown != null)
    {
      // Views are looked up once here, so each listed id must already exist in the inflated
      // layout; the entries are used later without a null check.
      hideableViews = new View[viewIdsToHideOnKbdShown.length];
      for (int i = 0; i < hideableViews.length; i++)
        hideableViews[i] = findViewById(viewIdsToHideOnKbdShown[i]);
    }
    else
      hideableViews = new View[0];
  }
  
  
  private void adjustLayoutForKeyboard()
  {
    ViewGroup.LayoutParams layoutParams = getLayoutParams();
    getWindowVisibleDisplayFrame(visibleFrame);
    visibleFrame.left = 0;
    int height = visibleFrame.height();
    int rootHeight = getRootView().getHeight();
    // lastHeight keeps the layout pass that requestLayout triggers from repeating this work when
    // the height is unchanged.
    if (height != lastHeight)
    {
      layoutParams.height = height;
      // Example: a root height of 2000 and a visible height of 1500 leave 500 covered, above 240
      // (12%), so the views are hidden.
      if (rootHeight - height > rootHeight * 0.12)
        for (View v : hideableViews)
          v.setVisibility(View.GONE);
      else
        for (View v : hideableViews)
          v.setVisibility(View.VISIBLE);
      layout(visibleFrame.left, visibleFrame.top, visibleFrame.right, visibleFrame.bottom);
      requestLayout();
      lastHeight = height;
    }
  }


  @Override
  public void onDraw(Canvas canvas)
  {
    // The previous listener is removed before a new one is added, so only one stays registered
    // although onDraw runs many times.
    if (layoutObserver != null && layoutObserver.isAlive())
    {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        layoutObserver.removeGlobalOnLayoutListener(layoutListener);
      else
        layoutObserver.removeOnGlobalLayoutListener(layoutListener);
    }
    
    layoutObserver = getViewTreeObserver();
    layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout()
      {
        adjustLayoutForKeyboard();
      }
    };
    layoutObserver.addOnGlobalLayoutListener(layoutListener);
  }
}
