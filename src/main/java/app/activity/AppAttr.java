/*
 * Theme attribute ids for the app's colors and text styles, kept as constants so code can look
 * these attributes up through the theme.
 */
package app.activity;

/**
 * Each value must equal the attribute id in the packaged resources, because BaseActivity passes
 * colorStatusBarBlend to Theme.resolveAttribute, which looks up by id; a mismatched value resolves
 * a different attribute or none.
 */
public final class AppAttr
{
  public static final int btn_text = 2130771968;
  public static final int colorAppBG = 2130771969;
  public static final int colorButton = 2130771971;
  public static final int colorButtonDisabled = 2130771972;
  public static final int colorButtonPressed = 2130771973;
  public static final int colorButtonText = 2130771974;
  public static final int colorButtonTextDisabled = 2130771975;
  public static final int colorButtonTextGreen = 2130771976;
  public static final int colorButtonTextPressed = 2130771977;
  public static final int colorButtonTextRed = 2130771978;
  public static final int colorChecked = 2130771979;
  public static final int colorCheckedPressed = 2130771980;
  public static final int colorEditTextFill = 2130771981;
  public static final int colorEditTextFillDisabled = 2130771982;
  public static final int colorFocused = 2130771983;
  public static final int colorFocusedSemi = 2130771984;
  public static final int colorLink = 2130771985;
  public static final int colorPopupUnder = 2130771986;
  public static final int colorStatusBarBlend = 2130771987;
  public static final int colorText = 2130771988;
  public static final int colorTextDisabled = 2130771989;
  public static final int et_text = 2130771990;
  public static final int tv_text = 2130771991;
}
