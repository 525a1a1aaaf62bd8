/*
 * About screen built as a Window2: the constructor inflates the about layout into this view and
 * turns its text views into links. The developer website text links to itself, and the rate text
 * links to this package's store page. The share text opens a chooser that sends a store link with
 * a referrer. Optional sections start hidden; setVersion, addLink and setAppName fill in the rest
 * after construction.
 */
package app.view;

import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AboutView extends Window2
{
  public AboutView()
  {
    layoutInflater.inflate(LayoutIds.about, this);
    
    TextView tv_dev_website = (TextView) findViewById(ViewIds.tv_dev_website);
    TextView tv_rate_app = (TextView) findViewById(ViewIds.tv_rate_app);
    TextView tvShareApp = (TextView) findViewById(ViewIds.tv_share_app);
    
    String devwebtxt = tv_dev_website.getText().toString();
    tv_dev_website.setText(formatHtml("<a href=\"" + devwebtxt + "\">" + devwebtxt.replace("https://", "") + "</a>"));
    tv_dev_website.setClickable(true);
    tv_dev_website.setMovementMethod(LinkMovementMethod.getInstance());
    
    String rateThisAppTxt = tv_rate_app.getText().toString();
    String rateAppUrl = StoreLinks.buildStoreUrl(getContext().getPackageName());
    tv_rate_app.setText(formatHtml("<a href=\"" + rateAppUrl + "\">" + rateThisAppTxt + "</a>"));
    tv_rate_app.setClickable(true);
    tv_rate_app.setMovementMethod(LinkMovementMethod.getInstance());

    // The referrer is the lowercased localized share string, so it varies with the device
    // language.
    final String shareUrl = StoreLinks.buildReferrerStoreUrl(getContext().getPackageName(), getResources().getString(StringIds.share).toLowerCase());
    String shareThisAppTxt = tvShareApp.getText().toString();
    // Share is handled by a click listener rather than an anchor, so underlining and the rate
    // link's colors make it look like the other links.
    tvShareApp.setText(formatHtml("<u>" + shareThisAppTxt + "</u>"));
    tvShareApp.setTextColor(tv_rate_app.getLinkTextColors());
    tvShareApp.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        Intent sender = new Intent(Intent.ACTION_SEND);
        String shareTitle = getResources().getString(StringIds.share) + " " + getResources().getString(StringIds.app_name);
        sender.putExtra(Intent.EXTRA_TEXT, shareUrl);
        sender.setType("text/plain");
        getContext().startActivity(Intent.createChooser(sender, shareTitle));
      }
    });    
    
    // These stay hidden until addLink shows the suggestions section.
    findViewById(ViewIds.ll_library_versions).setVisibility(View.GONE);
    findViewById(ViewIds.tv_you_might_also_like).setVisibility(View.GONE);
    findViewById(ViewIds.ll_links_to_other_apps).setVisibility(View.GONE);
  }
  
  
  @SuppressWarnings("deprecation")
  protected static Spanned formatHtml(String html)
  {
    Spanned spanned = null;
    // Before Android N only the single-argument fromHtml exists; from N on, legacy mode keeps the
    // same output.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
      spanned = Html.fromHtml(html);
    else
      spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    return spanned;
  }
  
  
  protected void setVersion(String version, long buildTimestamp)
  {
    String strVersion = "v" + version;
    // Produces v plus the version, then the build time as yyyyMMdd_HHmmss in the default time
    // zone, with US-locale digits.
    strVersion += " (" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(buildTimestamp)) + ")";

    ((TextView) findViewById(ViewIds.tv_app_version)).setText(strVersion);
  }
  
  
  protected void addLink(String appId, String appname)
  {
    TextView link = new TextView(activity);
    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    link.setLayoutParams(layoutParams);
    // The link carries this app's package name as the utm_source referrer.
    String appUrl = StoreLinks.buildTrackedStoreUrl(appId, activity.getPackageName());
    link.setText(formatHtml("<br /><a href=\"" + appUrl + "\">" + appname + "</a>"));
    link.setClickable(true);
    link.setMovementMethod(LinkMovementMethod.getInstance());

    findViewById(ViewIds.tv_you_might_also_like).setVisibility(View.VISIBLE);
    LinearLayout linklist = (LinearLayout) findViewById(ViewIds.ll_links_to_other_apps);
    // On the first call the list is still hidden, so any children the layout put there are cleared
    // before it is shown; later calls only append.
    if (linklist.getVisibility() != View.VISIBLE)
    {
      linklist.removeAllViews();
      linklist.setVisibility(View.VISIBLE);
    }
    
    linklist.addView(link);
  }
  
  
  protected void setAppName(int title) { ((TextView) findViewById(ViewIds.tv_app_name)).setText(title); }
  
  
  protected void setAppName(String title) { ((TextView) findViewById(ViewIds.tv_app_name)).setText(title); }
}
