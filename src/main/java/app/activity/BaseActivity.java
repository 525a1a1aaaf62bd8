/*
 * Base activity for screens drawn as Window2 views: it removes the title bar, tints the status
 * bar, registers itself with Window2 and forwards activity and permission results to
 * ActivityResultDispatcher. On resume it shows the current Window2 screen, or creates the main
 * one. The back key goes to Window2 first, and the activity finishes only when Window2 leaves it
 * unhandled.
 */
package app.activity;

import app.view.ColorUtils;
import app.view.Window2;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;

public abstract class BaseActivity extends Activity
{
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent result)
  {
    // super is not called, so results reach only the listeners registered with the dispatcher.
    ActivityResultDispatcher.dispatchActivityResult(requestCode, resultCode, result);
  }


  @Override
  public void onBackPressed()
  {
    if (!Window2.handleBack())
    {
      // On unhandled back, the visible screen gets its onHide callback and Window2 is reset before
      // the activity finishes.
      if (Window2.getCurrentWin() != null)
        Window2.getCurrentWin().onHide();
      Window2.reset();
      finish();
    }
  }


  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // requestWindowFeature has to run before any content is set on the window.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    Window window = getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      // ORing with 0xff000000 forces full alpha, so the blended alpha is (255 + theme alpha) / 2;
      // with an opaque theme color it stays 255.
      int colorStatusBar = window.getStatusBarColor() | 0xff000000;
      // colorStatusBarBlend is a theme attribute, so it is read through the theme.
      TypedValue blendValue = new TypedValue();
      getTheme().resolveAttribute(AppAttr.colorStatusBarBlend, blendValue, true);
      int colorApp = blendValue.data;
      int colorStatusBarFade = ColorUtils.blendColors(colorStatusBar, colorApp);
      window.setStatusBarColor(colorStatusBarFade);
    }

    Window2.setActivity(this);
  }
  
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    ActivityResultDispatcher.dispatchPermissionResult(requestCode, permissions, grantResults);
  }
  
  
  @Override
  protected void onResume()
  {
    super.onResume();
    
    Window2 winView = Window2.getCurrentWin();
    if (winView == null)
      winView = Window2.getNewMainWin();
    winView.onShow();
    winView.show();    
  }
  
  
  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    if (hasFocus)
    {
      Window2 currentWin = Window2.getCurrentWin();
      if (currentWin != null)
        currentWin.invalidate();
    }
  }
}
