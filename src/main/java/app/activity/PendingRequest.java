/*
 * Pairs a request code with one listener. The constructor that is used sets the kind, which
 * decides whether ActivityResultDispatcher treats the request as an activity or a permission
 * request.
 */
package app.activity;

public class PendingRequest
{
  private ActivityResultListener resultListener;
  private PermissionResultListener permissionListener;
  private int requestCode;
  private int kind;     // 0 = permission, 1 = activity
  
  
  /**
   * The permission listener stays null for this kind; the dispatcher reads only the listener that
   * matches the kind.
   */
  public PendingRequest(int requestCode, ActivityResultListener resultListener)
  {
    this.requestCode = requestCode;
    this.resultListener = resultListener;
    kind = 1;
  }
  
  
  public PendingRequest(int requestCode, PermissionResultListener permissionListener)
  {
    this.requestCode = requestCode;
    this.permissionListener = permissionListener;
    kind = 0;
  }
  
  
  ActivityResultListener getResultListener()
  {
    return resultListener;
  }
  
  
  PermissionResultListener getPermissionListener()
  {
    return permissionListener;
  }

  
  int getRequestCode()
  {
    return requestCode;
  }
  
  
  int getKind()
  {
    return kind;
  }
}
