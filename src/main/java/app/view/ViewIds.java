/*
 * View ids passed to findViewById; screens cast the views they find, so each id must name a view
 * of the expected type in the inflated layout.
 */
package app.view;

public final class ViewIds
{
  public static final int btn_add = 2130903041;
  public static final int btn_cancel = 2130903042;
  public static final int btn_cancel_text = 2130903043;
  public static final int btn_ok = 2130903044;
  public static final int btn_ok_text = 2130903045;
  public static final int btn_refresh = 2130903046;
  public static final int et_input = 2130903051;
  public static final int iv_image = 2130903053;
  public static final int iv_loading_spinner = 2130903054;
  public static final int ll_library_versions = 2130903056;
  /**
   * addLink casts this view to LinearLayout and adds link views to it, so the layout must declare
   * it as one.
   */
  public static final int ll_links_to_other_apps = 2130903057;
  public static final int ll_options = 2130903058;
  public static final int rb_radiobutton = 2130903060;
  public static final int tv_app_name = 2130903063;
  public static final int tv_app_version = 2130903064;
  public static final int tv_dev_website = 2130903068;
  public static final int tv_image_description = 2130903069;
  public static final int tv_message = 2130903070;
  public static final int tv_popup_title = 2130903071;
  public static final int tv_rate_app = 2130903073;
  public static final int tv_share_app = 2130903074;
  public static final int tv_text = 2130903077;
  public static final int tv_title = 2130903078;
  /**
   * AboutView.addLink shows this view when it adds a suggested link.
   */
  public static final int tv_you_might_also_like = 2130903081;
}
