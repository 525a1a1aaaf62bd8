/*
 * Builds store page links for a package, optionally with a utm_source referrer.
 */
package app.view;

public class StoreLinks
{
  private static String storeBaseUrl = "https://play.google.com/store/apps/details?id=";
  
  public static String buildStoreUrl(String packageName)
  {
    return storeBaseUrl + packageName;
  }
  
  public static String buildTrackedStoreUrl(String packageName, String referrer)
  {
    // %3D is an encoded '=', so the referrer stays inside the referrer parameter; both referrer
    // builders return the same string.
    return storeBaseUrl + packageName + "&referrer=utm_source%3D" + referrer;
  }
  
  public static String buildReferrerStoreUrl(String packageName, String referrer)
  {
    return storeBaseUrl + packageName + "&referrer=utm_source%3D" + referrer;
  }
}
