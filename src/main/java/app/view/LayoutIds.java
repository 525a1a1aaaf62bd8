/*
 * Layout resource ids passed to LayoutInflater.inflate, such as about in AboutView; each must
 * equal the id of the packaged layout.
 */
package app.view;

public final class LayoutIds
{
  public static final int about = 2130968576;
  public static final int et_test = 2130968577;
  public static final int popup_ask = 2130968579;
  public static final int popup_chooser_input = 2130968580;
  public static final int popup_chooser_input_option = 2130968581;
  public static final int popup_error = 2130968582;
  public static final int popup_image = 2130968583;
  public static final int popup_info = 2130968584;
  public static final int popup_input = 2130968585;
  public static final int popup_please_wait = 2130968586;
}
