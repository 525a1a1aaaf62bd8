/*
 * Callback receiving the permissions and grant results of a matching permission request.
 */
package app.activity;

public interface PermissionResultListener
{
  void handlePermissionResult(String[] sPermissions, int[] iPermissionResults);
}
