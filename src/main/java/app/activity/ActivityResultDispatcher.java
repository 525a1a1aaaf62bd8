/*
 * Routes activity and permission results, which BaseActivity forwards here, to listeners
 * registered beforehand as PendingRequest objects. A caller adds a request with its code before
 * starting the activity or permission prompt. Each dispatch method walks the shared static list
 * and calls every listener of the matching kind whose request code equals the incoming one.
 */
package app.activity;

import android.content.Intent;

import java.util.Vector;

public class ActivityResultDispatcher
{
  /**
   * Entries are only added, so a registered listener gets every later result that carries its
   * code.
   */
  private static Vector<PendingRequest> pendingRequests = new Vector<PendingRequest>();
  
  public static void addPendingRequest(PendingRequest pendingRequest)
  {
    pendingRequests.add(pendingRequest);
  }
  
  
  public static void dispatchActivityResult(int requestCode, int resultCode, Intent result)
  {
    int countPendingRequests = pendingRequests.size();
    for (int i = 0; i < countPendingRequests; i++)
    {
      PendingRequest pendingRequest = pendingRequests.elementAt(i);
      // Kind 1 marks an activity request; when several requests share a code, all of them are
      // called in list order.
      if (pendingRequest.getKind() == 1 && pendingRequest.getRequestCode() == requestCode)
        pendingRequest.getResultListener().handleResult(resultCode, result);
    }
  }
  
  
  public static void dispatchPermissionResult(int requestCode, String[] sPermissions, int[] iPermissionResults)
  {
    int countPendingRequests = pendingRequests.size();
    for (int i = 0; i < countPendingRequests; i++)
    {
      PendingRequest pendingRequest = pendingRequests.elementAt(i);
      if (pendingRequest.getKind() == 0 && pendingRequest.getRequestCode() == requestCode)
        pendingRequest.getPermissionListener().handlePermissionResult(sPermissions, iPermissionResults);
    }
  }
}
