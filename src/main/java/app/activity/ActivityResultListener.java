/*
 * Callback receiving a matching activity request's result code and returned intent.
 */
package app.activity;

import android.content.Intent;

public interface ActivityResultListener
{
  public void handleResult(int resultCode, Intent result);
}
