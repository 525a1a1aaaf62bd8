/*
 * String resource ids for Resources.getString and setText. AboutView reads share and app_name from
 * here to build the chooser title and the referrer. Each value must equal the id of the packaged
 * string, or lookups return other text or fail.
 */
package app.view;

public final class StringIds
{
  public static final int about = 2131099648;
  public static final int app_name = 2131099652;
  public static final int btn_browse = 2131099658;
  public static final int btn_cancel = 2131099659;
  public static final int btn_ok = 2131099660;
  public static final int developer_website = 2131099666;
  public static final int developer_website_text = 2131099667;
  public static final int error = 2131099669;
  public static final int help = 2131099670;
  public static final int info = 2131099671;
  public static final int please_wait = 2131099673;
  public static final int rate_this_app = 2131099677;
  public static final int settings = 2131099681;
  public static final int share = 2131099682;
  public static final int share_this_app = 2131099683;
  public static final int you_might_also_like = 2131099696;
}
