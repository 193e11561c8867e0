/*
 * Shows one notification's details on a screen built entirely in code, styled from values that the
 * static setters store in a private SharedPreferences file. onCreate reads those values and the
 * launching intent's extras, then builds either a landscape or a portrait view tree, choosing by
 * the display's current width and height. It then hands the tree to bindDetailsView, which finds
 * each child by a fixed numeric id and fills in the title, HTML body, icon, thumb toggles, info
 * button and share button. Both layout builders also set the textColor field, which
 * bindDetailsView reads, so a builder must run before binding. Every click handler passes an event
 * key, the notification and cp ids and the current time to
 * PersistentLocationManager.sendRequestWithKey. Any intent that finds no handling activity falls
 * back to the error dialog built in onCreateDialog.
 */
package com.ralnevan.android.sdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * This class is responsible for displaying notification's details in
 * {@link com.ralnevan.android.sdk.NotificationDetailsActivity} window.
 * */
public final class NotificationDetailsActivity extends NotificationActivity {

  /**
   * Set to the activity itself in onCreate; the click listeners and the dialog builder read it, so
   * it is null until onCreate runs.
   */
  private Context context;

  /**
   * Read from the launching intent and sent with every reported click; it is null if the extra is
   * missing.
   */
  private String notificationId;

  /**
   * Read from the launching intent alongside notificationId and sent with it on every reported
   * click; null if absent.
   */
  private String notificationCpId;

  /**
   * Replaced by whichever layout builder runs last; bindDetailsView finds the web view by id
   * rather than through this field.
   */
  private WebView webView;

  /**
   * Six lowercase hex digits (RRGGBB) written by the layout builders and spliced into the CSS that
   * bindDetailsView prepends to the body HTML.
   */
  private String textColor;

  /**
   * The static setters write to this private preferences file, and onCreate and
   * getNotificationIcon read from it, so a stored value outlives the activity.
   */
  private static final String SHARED_PREFS_NAME = "AppPreferences";

  /**
   * setCustomView stores a layout resource id under this key.
   */
  private static final String VIEW_KEY = "VIEW";

  /**
   * Each key from here down is written by its matching static setter and read in onCreate, where
   * an absent key falls back to a default chosen there.
   */
  private static final String BACKGROUND_DRAWABLE_KEY = "BACKGROUND_DRAWABLE";

  private static final String BUTTON_DRAWABLE_KEY = "BUTTON_DRAWABLE";

  private static final String MESSAGE_SUBJECT_COLOR_KEY = "MESSAGE_SUBJECT_COLOR";

  private static final String MESSAGE_BODY_DRAWABLE_KEY = "MESSAGE_BODY_DRAWABLE";

  private static final String MESSAGE_BODY_TEXT_COLOR_KEY = "MESSAGE_BODY_TEXT_COLOR";

  private static final String THUMBS_TEXT_COLOR_KEY = "THUMBS_TEXT_COLOR";

  private static final String SETTINGS_BUTTON_TEXT_COLOR_KEY = "SETTINGS_BUTTON_TEXT_COLOR";

  private static final String BUTTON_TEXT_COLOR_KEY = "BUTTON_TEXT_COLOR";

  /**
   * Each setter opens an editor, puts one int and commits synchronously, ignoring the boolean
   * result; a second call overwrites the first. Stored values take effect the next time onCreate
   * runs, not on a screen already showing.
   */
  public static void setCustomView(Context context, int resourceId) {
    SharedPreferences.Editor preferences = context.getSharedPreferences(SHARED_PREFS_NAME,
        Context.MODE_PRIVATE).edit();
    preferences.putInt(VIEW_KEY, resourceId);
    preferences.commit();
  }

  /**
   * The id is passed to setBackgroundResource on the root layout; when nothing is stored, onCreate
   * uses the platform white color resource.
   */
  public static void setBackgroundDrawable(Context context, int resourceId) {
    SharedPreferences.Editor preferences = context.getSharedPreferences(SHARED_PREFS_NAME,
        Context.MODE_PRIVATE).edit();
    preferences.putInt(BACKGROUND_DRAWABLE_KEY, resourceId);
    preferences.commit();
  }

  /**
   * Storing 0 has the same effect as never calling this, because onCreate defaults to 0 and both
   * builders skip setBackgroundResource for 0.
   */
  public static void setButtonDrawable(Context context, int resourceId) {
    SharedPreferences.Editor preferences = context.getSharedPreferences(SHARED_PREFS_NAME,
        Context.MODE_PRIVATE).edit();
    preferences.putInt(BUTTON_DRAWABLE_KEY, resourceId);
    preferences.commit();
  }

  /**
   * The value is an ARGB color applied with setTextColor to the bold title.
   */
  public static void setMessageSubjectColor(Context context, int color) {
    SharedPreferences.Editor preferences = context.getSharedPreferences(SHARED_PREFS_NAME,
        Context.MODE_PRIVATE).edit();
    preferences.putInt(MESSAGE_SUBJECT_COLOR_KEY, color);
    preferences.commit();
  }

  /**
   * Becomes the background of the scroll view that wraps the web view; the default is the platform
   * edit-box background.
   */
  public static void setMessageBodyDrawable(Context context, int resourceId) {
    SharedPreferences.Editor preferences = context.getSharedPreferences(SHARED_PREFS_NAME,
        Context.MODE_PRIVATE).edit();
    preferences.putInt(MESSAGE_BODY_DRAWABLE_KEY, resourceId);
    preferences.commit();
  }

  /**
   * Only the low 24 bits reach the body text, because the builders drop alpha when formatting the
   * CSS color; for example 0x80FF0000 renders as ff0000.
   */
  public static void setMessageBodyTextColor(Context context, int color) {
    SharedPreferences.Editor preferences = context.getSharedPreferences(SHARED_PREFS_NAME,
        Context.MODE_PRIVATE).edit();
    preferences.putInt(MESSAGE_BODY_TEXT_COLOR_KEY, color);
    preferences.commit();
  }

  /**
   * Applied to both labels under the thumb views.
   */
  public static void setThumbsTextColor(Context context, int color) {
    SharedPreferences.Editor preferences = context.getSharedPreferences(SHARED_PREFS_NAME,
        Context.MODE_PRIVATE).edit();
    preferences.putInt(THUMBS_TEXT_COLOR_KEY, color);
    preferences.commit();
  }

  /**
   * Colors the underlined settings text; onCreate falls back to Color.BLUE when it is unset.
   */
  public static void setSettingsButtonTextColor(Context context, int color) {
    SharedPreferences.Editor preferences = context.getSharedPreferences(SHARED_PREFS_NAME,
        Context.MODE_PRIVATE).edit();
    preferences.putInt(SETTINGS_BUTTON_TEXT_COLOR_KEY, color);
    preferences.commit();
  }

  /**
   * Once stored, any value including 0 is applied to both buttons, because onCreate tests
   * contains() rather than comparing against a default.
   */
  public static void setButtonTextColor(Context context, int color) {
    SharedPreferences.Editor preferences = context.getSharedPreferences(SHARED_PREFS_NAME,
        Context.MODE_PRIVATE).edit();
    preferences.putInt(BUTTON_TEXT_COLOR_KEY, color);
    preferences.commit();
  }

  /**
   * Returns the icon stored under NOTIFICATION_DETAILS_ICON when it is positive and not the
   * platform default icon; otherwise it tries the application's own icon, and the platform default
   * is the last resort.
   */
  private int getNotificationIcon(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_NAME,
        Context.MODE_PRIVATE);

    int id = preferences.getInt("NOTIFICATION_DETAILS_ICON",
        android.R.drawable.sym_def_app_icon);

    // For example, a stored 0 or a missing key both land here, while a stored positive id other
    // than the default is returned unchanged.
    if (id <= 0 || id == android.R.drawable.sym_def_app_icon) {
      id = android.R.drawable.sym_def_app_icon;
      try {
        // Build.VERSION.SDK is a string, so it is parsed first; only above level 3 is
        // getApplicationInfo called, and that call goes through reflection.
        if (Integer.parseInt(Build.VERSION.SDK) > 3) {
          Method appInfoMethod = ContextWrapper.class.getDeclaredMethod("getApplicationInfo");

          if (appInfoMethod != null) {
            Object appInfo = appInfoMethod.invoke(context);

            if (appInfo != null) {
              // The application info's icon field is the resource id of the app's declared icon.
              id = ((PackageItemInfo) appInfo).icon;
            }
          }
        }
      } catch (Exception e) {
        // A failure in parsing, lookup, invocation or the cast lands here and resets to the
        // platform default icon.
        id = android.R.drawable.sym_def_app_icon;
      }
    }

    return id;
  }

  /**
   * Intercepts link taps inside the details web view; tel: links go to the dialer and http or
   * https links go to an external viewer.
   */
  private class DetailsWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      if (url.startsWith("tel:")) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
        try {
          // Calls the enclosing activity's startActivity, which is why this is a non-static inner
          // class.
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          // With no dialer installed, the error dialog from onCreateDialog appears instead of an
          // exception reaching the caller.
          showDialog(1857);
        }
        // Returning true stops the web view from loading the link itself.
        return true;
      } else if (url.startsWith("http://") || url.startsWith("https://")) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          showDialog(1857);
        }
        return true;
      }
      // Any other scheme returns false, so the web view handles it in place.
      return false;
    }
  }

  /**
   * The steps run in a fixed order: preferences, then extras, then layout, then binding, then
   * setContentView. Binding works on the detached tree through view.findViewById, whereas the
   * thumb listeners look views up through the activity at click time, after setContentView has
   * attached the tree.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // Stored so that anonymous listeners and the dialog builder share one reference to this
    // activity.
    this.context = this;

    // Load preferences.
    SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_NAME,
        Context.MODE_PRIVATE);

    Resources resources = context.getResources();
    // The subject, body and thumbs color defaults all resolve from the platform's light-theme
    // primary text color resource.
    int defaultMessageSubjectColor = resources.getColor(android.R.color.primary_text_light);
    int defaultMessageBodyTextColor = resources.getColor(android.R.color.primary_text_light);
    int defaultThumbsTextColor = resources.getColor(android.R.color.primary_text_light);

    // The default is a color resource id, which setBackgroundResource also accepts as a drawable.
    int backgroundDrawable = preferences.getInt(BACKGROUND_DRAWABLE_KEY, android.R.color.white);
    // 0 means no custom button background; the builders test for it.
    int buttonDrawable = preferences.getInt(BUTTON_DRAWABLE_KEY, 0);
    int messageSubjectColor = preferences
        .getInt(MESSAGE_SUBJECT_COLOR_KEY, defaultMessageSubjectColor);
    int messageBodyDrawable = preferences.getInt(MESSAGE_BODY_DRAWABLE_KEY,
        android.R.drawable.editbox_background);
    int messageBodyTextColor = preferences.getInt(MESSAGE_BODY_TEXT_COLOR_KEY,
        defaultMessageBodyTextColor);
    int thumbsTextColor = preferences.getInt(THUMBS_TEXT_COLOR_KEY, defaultThumbsTextColor);
    int settingsButtonTextColor = preferences.getInt(SETTINGS_BUTTON_TEXT_COLOR_KEY, Color.BLUE);
    // A null value tells the builders to leave the theme's button text color alone. The contains
    // check is what separates an unset key from a stored 0.
    Integer buttonTextColor = null;
    if (preferences.contains(BUTTON_TEXT_COLOR_KEY)) {
      buttonTextColor = preferences.getInt(BUTTON_TEXT_COLOR_KEY, 0);
    }

    // Extra data.
    Intent intent = getIntent();
    // getStringExtra yields null for any extra that was not supplied.
    this.notificationId = intent.getStringExtra("NOTIFICATION_ID");
    this.notificationCpId = intent.getStringExtra("NOTIFICATION_CP_ID");
    String title = intent.getStringExtra("NOTIFICATION_TITLE");
    String details = intent.getStringExtra("NOTIFICATION_DETAILS");
    String url = intent.getStringExtra("NOTIFICATION_URL");
    boolean showThumbs = intent.getBooleanExtra("NOTIFICATION_SHOW_THUMBS", false);
    String actionLabel = intent.getStringExtra("NOTIFICATION_ACTION_LABEL");
    String actionName = intent.getStringExtra("NOTIFICATION_ACTION_NAME");
    String actionCat = intent.getStringExtra("NOTIFICATION_ACTION_CATEGORIES");
    String actionData = intent.getStringExtra("NOTIFICATION_ACTION_DATA");
    // -1000.0 lies outside every valid latitude (-90 to 90) and longitude (-180 to 180), so it
    // marks a coordinate that was not supplied.
    Double locationLatitude = intent.getDoubleExtra("NOTIFICATION_LOCATION_LATITUDE", -1000.0);
    Double locationLongitude = intent.getDoubleExtra("NOTIFICATION_LOCATION_LONGITUDE", -1000.0);

    // Resolve details view.
    boolean hasAction = actionName != null && actionName.trim().length() > 0;
    // When there is an action, the URL is replaced by an empty string, so the info button follows
    // the action and the settings screen receives an empty URL.
    String messageUrl = hasAction ? "" : url;

    int notificationIconId = getNotificationIcon(context);

    Display display = getWindowManager().getDefaultDisplay();
    View view = null;
    // For example, an 800x480 display gets the landscape tree and 480x800 gets portrait; a square
    // display also gets portrait, since the test is strictly greater.
    if (display.getWidth() > display.getHeight())
      view = createLandscapeLayout(context, backgroundDrawable, buttonDrawable,
          messageSubjectColor, messageBodyDrawable, messageBodyTextColor, thumbsTextColor,
          settingsButtonTextColor, buttonTextColor);
    else
      view = createPortraitLayout(context, backgroundDrawable, buttonDrawable, messageSubjectColor,
          messageBodyDrawable, messageBodyTextColor, thumbsTextColor, settingsButtonTextColor,
          buttonTextColor);

    // Has to follow the builder call, because it depends on the ids the builder assigns and on the
    // textColor field the builder sets.
    bindDetailsView(view, title, details, messageUrl, notificationIconId, showThumbs, hasAction,
        actionLabel, actionName, actionCat, actionData, locationLatitude, locationLongitude);

    // Attaching the tree only after binding means the activity-level findViewById calls in the
    // thumb listeners find these views when a click arrives.
    setContentView(view);
  }

  /**
   * Lays out two side-by-side columns: on the left, the title and a scrolling body; on the right,
   * the settings text, icon, thumbs and buttons. Each widget gets the same id it gets in the
   * portrait builder, so bindDetailsView works on either tree.
   */
  View createLandscapeLayout(Context context, int backgroundDrawable, int buttonDrawable,
      int messageSubjectColor, int messageBodyDrawable, int messageBodyTextColor,
      int thumbsTextColor, int settingsButtonTextColor, Integer buttonTextColor) {

    LinearLayout rootLayout = new LinearLayout(context);
    rootLayout.setBackgroundResource(backgroundDrawable);
    rootLayout.setOrientation(LinearLayout.HORIZONTAL);
    rootLayout.setPadding(5, 5, 5, 5);
    rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
        LayoutParams.FILL_PARENT));

    LinearLayout messageLayout = new LinearLayout(context);
    messageLayout.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.FILL_PARENT);
    // Weight 1 gives the message column all the width the right-hand column does not use.
    params.weight = 1;
    messageLayout.setLayoutParams(params);
    rootLayout.addView(messageLayout);

    TextView titleView = new TextView(context);
    // These fixed ids are shared with createPortraitLayout and bindDetailsView; changing one in
    // only some of those places makes a findViewById return null.
    titleView.setId(1921051);
    titleView.setTypeface(Typeface.DEFAULT_BOLD);
    titleView.setTextSize(24);
    titleView.setTextColor(messageSubjectColor);
    params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.setMargins(0, 5, 0, 10);
    params.gravity = Gravity.CENTER_HORIZONTAL;
    titleView.setLayoutParams(params);
    messageLayout.addView(titleView);

    ScrollView scroll = new ScrollView(context);
    scroll.setBackgroundResource(messageBodyDrawable);
    scroll.setPadding(5, 5, 5, 5);
    params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    // With weight 1 the scroll view takes whatever height the title leaves.
    params.weight = 1;
    scroll.setLayoutParams(params);
    messageLayout.addView(scroll);

    // Each builder call overwrites the webView field with a new instance.
    webView = new WebView(context);
    webView.setId(1921052);
    // Drops the alpha byte and keeps six digits RRGGBB for the CSS color, whatever the alpha. For
    // example 0xFF336699 and 0x336699 both give "336699".
    textColor = String.format("%06x", messageBodyTextColor & 0xFFFFFF);
    webView.setPadding(5, 0, 5, 0);
    params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    webView.setLayoutParams(params);
    // Routes link taps in the body through DetailsWebViewClient rather than letting the web view
    // load them.
    webView.setWebViewClient(new DetailsWebViewClient());
    scroll.addView(webView);

    LinearLayout drawableLayout = new LinearLayout(context);
    drawableLayout.setOrientation(LinearLayout.VERTICAL);
    params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
    params.setMargins(5, 0, 0, 0);
    drawableLayout.setLayoutParams(params);
    rootLayout.addView(drawableLayout);

    TextView settingsView = new TextView(context);
    // Same id as in the portrait layout, where bindDetailsView finds it and attaches the settings
    // click handler.
    settingsView.setId(1921050);
    settingsView.setTextSize(12);
    settingsView.setTextColor(settingsButtonTextColor);
    params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.setMargins(0, 0, 3, 10);
    params.gravity = Gravity.RIGHT;
    settingsView.setLayoutParams(params);
    drawableLayout.addView(settingsView);

    ImageView imageView = new ImageView(context);
    imageView.setId(1921053);
    params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    // Weight 1 lets the icon absorb the column's spare height, which pushes the thumbs and buttons
    // to the bottom.
    params.weight = 1;
    params.gravity = Gravity.CENTER;
    imageView.setLayoutParams(params);
    drawableLayout.addView(imageView);

    LinearLayout buttonLayout = new LinearLayout(context);
    buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
    params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
    buttonLayout.setLayoutParams(params);
    drawableLayout.addView(buttonLayout);

    LinearLayout thumbsLayout = new LinearLayout(context);
    thumbsLayout.setId(1921054);
    thumbsLayout.setOrientation(LinearLayout.VERTICAL);
    params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.setMargins(0, 0, 5, 0);
    params.gravity = Gravity.CENTER_VERTICAL;
    thumbsLayout.setLayoutParams(params);
    buttonLayout.addView(thumbsLayout);

    // The thumb views must be PixelFrameView instances, because bindDetailsView casts them to that
    // type.
    ImageView thumbUpView = new PixelFrameView(context, 1, 0);
    thumbUpView.setId(1921055);
    params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.setMargins(0, 0, 0, 1);
    params.gravity = Gravity.CENTER_HORIZONTAL;
    thumbUpView.setLayoutParams(params);
    thumbsLayout.addView(thumbUpView);

    TextView ilikeView = new TextView(context);
    ilikeView.setId(1921056);
    ilikeView.setTextColor(thumbsTextColor);
    params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER_HORIZONTAL;
    ilikeView.setLayoutParams(params);
    thumbsLayout.addView(ilikeView);

    ImageView thumbDownView = new PixelFrameView(context, 0, 0);
    thumbDownView.setId(1921057);
    params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.setMargins(0, 10, 0, 1);
    params.gravity = Gravity.CENTER_HORIZONTAL;
    thumbDownView.setLayoutParams(params);
    thumbsLayout.addView(thumbDownView);

    TextView idontlikeView = new TextView(context);
    idontlikeView.setId(1921058);
    idontlikeView.setTextColor(thumbsTextColor);
    // Lets the label wrap onto several lines in the narrow right-hand column.
    idontlikeView.setSingleLine(false);
    params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER_HORIZONTAL;
    idontlikeView.setLayoutParams(params);
    thumbsLayout.addView(idontlikeView);

    LinearLayout actionButtonsLayout = new LinearLayout(context);
    actionButtonsLayout.setOrientation(LinearLayout.VERTICAL);
    params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER_VERTICAL;
    actionButtonsLayout.setLayoutParams(params);
    buttonLayout.addView(actionButtonsLayout);

    Button infoButton = new Button(context);
    infoButton.setId(1921059);
    infoButton.setPadding(15, 0, 15, 0);
    // A 0 drawable leaves the platform button background in place.
    if (buttonDrawable != 0)
      infoButton.setBackgroundResource(buttonDrawable);
    // A null color leaves the theme's button text color in place.
    if (buttonTextColor != null)
      infoButton.setTextColor(buttonTextColor.intValue());
    // FILL_PARENT inside the wrap-content vertical column makes both buttons as wide as the wider
    // of the two.
    params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    params.setMargins(0, 0, 0, 2);
    params.gravity = Gravity.CENTER;
    infoButton.setLayoutParams(params);
    actionButtonsLayout.addView(infoButton);

    Button shareButton = new Button(context);
    shareButton.setId(1921060);
    shareButton.setPadding(15, 0, 15, 0);
    if (buttonDrawable != 0)
      shareButton.setBackgroundResource(buttonDrawable);
    if (buttonTextColor != null)
      shareButton.setTextColor(buttonTextColor.intValue());
    params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    params.setMargins(0, 0, 0, 2);
    params.gravity = Gravity.CENTER;
    shareButton.setLayoutParams(params);
    actionButtonsLayout.addView(shareButton);

    return rootLayout;
  }

  /**
   * Stacks one column from top to bottom: settings text, title, scrolling body, then a bottom row
   * with the icon and thumbs on the left and the buttons on the right. The ids match the landscape
   * builder's.
   */
  View createPortraitLayout(Context context, int backgroundDrawable, int buttonDrawable,
      int messageSubjectColor, int messageBodyDrawable, int messageBodyTextColor,
      int thumbsTextColor, int settingsButtonTextColor, Integer buttonTextColor) {
    LinearLayout rootLayout = new LinearLayout(context);
    rootLayout.setBackgroundResource(backgroundDrawable);
    rootLayout.setOrientation(LinearLayout.VERTICAL);
    rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
        LayoutParams.FILL_PARENT));

    TextView settingsView = new TextView(context);
    settingsView.setId(1921050);
    settingsView.setTextSize(12);
    settingsView.setTextColor(settingsButtonTextColor);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    params.setMargins(0, 10, 10, 5);
    params.gravity = Gravity.RIGHT;
    settingsView.setLayoutParams(params);
    rootLayout.addView(settingsView);

    TextView titleView = new TextView(context);
    titleView.setId(1921051);
    titleView.setTypeface(Typeface.DEFAULT_BOLD);
    titleView.setTextSize(24);
    titleView.setTextColor(messageSubjectColor);
    params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.setMargins(5, 0, 5, 15);
    params.gravity = Gravity.CENTER_HORIZONTAL;
    titleView.setLayoutParams(params);
    rootLayout.addView(titleView);

    ScrollView scroll = new ScrollView(context);
    scroll.setBackgroundResource(messageBodyDrawable);
    scroll.setPadding(5, 5, 5, 5);
    params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    params.setMargins(5, 0, 5, 10);
    params.gravity = Gravity.CENTER_HORIZONTAL;
    // Weight 1 on a wrap-content height lets the scroll view take the leftover height, which keeps
    // the bottom row on screen when the body is long.
    params.weight = 1;
    scroll.setLayoutParams(params);
    rootLayout.addView(scroll);

    webView = new WebView(context);
    // JavaScript is also turned off in bindDetailsView, which covers the landscape web view as
    // well.
    webView.getSettings().setJavaScriptEnabled(false);
    webView.setId(1921052);
    textColor = String.format("%06x", messageBodyTextColor & 0xFFFFFF);
    webView.setWebViewClient(new DetailsWebViewClient());
    params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    webView.setLayoutParams(params);
    scroll.addView(webView);

    LinearLayout drawableLayout = new LinearLayout(context);
    drawableLayout.setOrientation(LinearLayout.HORIZONTAL);
    params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    params.setMargins(5, 0, 5, 5);
    drawableLayout.setLayoutParams(params);
    rootLayout.addView(drawableLayout);

    LinearLayout buttonLayout = new LinearLayout(context);
    buttonLayout.setOrientation(LinearLayout.VERTICAL);
    params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.setMargins(0, 0, 5, 0);
    params.gravity = Gravity.CENTER_VERTICAL;
    // Weight 1 gives the icon and thumbs column all the row width the buttons column does not use.
    params.weight = 1;
    buttonLayout.setLayoutParams(params);
    drawableLayout.addView(buttonLayout);

    ImageView imageView = new ImageView(context);
    imageView.setId(1921053);
    params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.weight = 1;
    params.gravity = Gravity.CENTER_HORIZONTAL;
    imageView.setLayoutParams(params);
    buttonLayout.addView(imageView);

    LinearLayout thumbsLayout = new LinearLayout(context);
    thumbsLayout.setId(1921054);
    thumbsLayout.setOrientation(LinearLayout.HORIZONTAL);
    params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    params.setMargins(0, 15, 0, 0);
    thumbsLayout.setLayoutParams(params);
    buttonLayout.addView(thumbsLayout);

    LinearLayout thumbUpLayout = new LinearLayout(context);
    thumbUpLayout.setOrientation(LinearLayout.VERTICAL);
    params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.setMargins(0, 0, 5, 0);
    // Because the up and down columns each have weight 1, the thumbs row is split into equal
    // halves.
    params.weight = 1;
    thumbUpLayout.setLayoutParams(params);
    thumbsLayout.addView(thumbUpLayout);

    ImageView thumbUpView = new PixelFrameView(context, 1, 0);
    thumbUpView.setId(1921055);
    params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.setMargins(0, 0, 0, 1);
    params.gravity = Gravity.CENTER_HORIZONTAL;
    thumbUpView.setLayoutParams(params);
    thumbUpLayout.addView(thumbUpView);

    TextView ilikeView = new TextView(context);
    ilikeView.setId(1921056);
    ilikeView.setTextColor(thumbsTextColor);
    params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER_HORIZONTAL;
    ilikeView.setLayoutParams(params);
    thumbUpLayout.addView(ilikeView);

    LinearLayout thumbDownLayout = new LinearLayout(context);
    thumbDownLayout.setOrientation(LinearLayout.VERTICAL);
    params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.setMargins(5, 0, 0, 0);
    params.weight = 1;
    thumbDownLayout.setLayoutParams(params);
    thumbsLayout.addView(thumbDownLayout);

    ImageView thumbDownView = new PixelFrameView(context, 0, 0);
    thumbDownView.setId(1921057);
    params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.setMargins(0, 0, 0, 1);
    params.gravity = Gravity.CENTER_HORIZONTAL;
    thumbDownView.setLayoutParams(params);
    thumbDownLayout.addView(thumbDownView);

    TextView idontlikeView = new TextView(context);
    idontlikeView.setId(1921058);
    idontlikeView.setTextColor(thumbsTextColor);
    params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER_HORIZONTAL;
    idontlikeView.setLayoutParams(params);
    thumbDownLayout.addView(idontlikeView);

    LinearLayout actionButtonsLayout = new LinearLayout(context);
    // Centers the two buttons inside their column.
    actionButtonsLayout.setGravity(Gravity.CENTER);
    actionButtonsLayout.setOrientation(LinearLayout.VERTICAL);
    params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.setMargins(5, 0, 0, 0);
    params.gravity = Gravity.CENTER_VERTICAL;
    actionButtonsLayout.setLayoutParams(params);
    drawableLayout.addView(actionButtonsLayout);

    Button infoButton = new Button(context);
    infoButton.setId(1921059);
    infoButton.setPadding(15, 0, 15, 0);
    if (buttonDrawable != 0)
      infoButton.setBackgroundResource(buttonDrawable);
    if (buttonTextColor != null)
      infoButton.setTextColor(buttonTextColor.intValue());
    params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER;
    params.setMargins(0, 0, 0, 2);
    infoButton.setLayoutParams(params);
    actionButtonsLayout.addView(infoButton);

    Button shareButton = new Button(context);
    shareButton.setId(1921060);
    shareButton.setPadding(15, 0, 15, 0);
    if (buttonDrawable != 0)
      shareButton.setBackgroundResource(buttonDrawable);
    if (buttonTextColor != null)
      shareButton.setTextColor(buttonTextColor.intValue());
    params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER;
    params.setMargins(0, 0, 0, 2);
    shareButton.setLayoutParams(params);
    actionButtonsLayout.addView(shareButton);

    return rootLayout;
  }

  /**
   * This method bind all notification's data to appropriate fields in notification's window.
   * 
   * @param view root layout
   * @param title user notification's title
   * @param details user notification's details
   * @param url user notification's url
   * @param notificationIconId notification icon id
   * @param showThumbs user notification's show thumbs flag
   * @param hasAction user notification's hasAction boolean. true if there is a hasAction. false
   *        otherwise
   * @param actionLabel user notification's actionLabel
   * @param actionName user notification's action name
   * @param actionCat user notification's action category
   * @param actionData user notification's action data
   * @param latitude user notification's latitude
   * @param longitude user notification's longitude
   */
  private void bindDetailsView(View view, final String title, final String details,
      final String url, int notificationIconId, boolean showThumbs, boolean hasAction,
      String actionLabel, String actionName, String actionCat, String actionData, Double latitude,
      Double longitude) {

    // Each label is looked up by resource name, with an English fallback used when no such string
    // exists; they are final because anonymous listeners capture them.
    final String settingsButtonLabel = ResourceLookup.getStringByName(context,
        "settingsButtonLabel", "Settings");
    final String iLikeButtonLabel = ResourceLookup.getStringByName(context, "iLikeButtonLabel",
        "I Like");
    final String iDontLikeButtonLabel = ResourceLookup.getStringByName(context,
        "iDontLikeButtonLabel", "I Don't Like");
    final String moreInfoButtonLabel = ResourceLookup.getStringByName(context,
        "moreInfoButtonLabel", "More Info");
    final String shareButtonLabel = ResourceLookup.getStringByName(context, "shareButtonLabel",
        "Share");
    final String mapButtonLabel = ResourceLookup.getStringByName(context, "mapButtonLabel", "Map");
    final String shareDialogTitle = ResourceLookup.getStringByName(context,
        "shareNotificationDialogTitle", "Share notification via");

    // Set Settings button text.
    TextView settingsView = (TextView) view.findViewById(1921050);
    // The underline tag makes the settings text look like a link; the actual click is handled by
    // the OnClickListener below.
    String labelSettings = "<u>" + settingsButtonLabel + "</u>";
    settingsView.setText(Html.fromHtml(labelSettings));
    settingsView.setMovementMethod(LinkMovementMethod.getInstance());
    settingsView.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        // Report the settings click.
        PersistentLocationManager.sendRequestWithKey(context, notificationId, notificationCpId,
            "settings", System.currentTimeMillis());

        String packageName = context.getPackageName();
        String className = NotificationSettingsActivity.class.getName();

        Intent intent = new Intent();
        // An explicit intent aimed at NotificationSettingsActivity inside this app's own package.
        intent.setClassName(packageName, className);

        // Title, details and URL are passed through Notifier.stripHtml before they go to the
        // settings screen.
        intent.putExtra("NOTIFICATION_TITLE", Notifier.stripHtml(title));
        intent.putExtra("NOTIFICATION_DETAILS", Notifier.stripHtml(details));
        intent.putExtra("NOTIFICATION_URL", Notifier.stripHtml(url));
        startActivity(intent);
      }
    });

    // Set Title.
    TextView titleTextView = (TextView) view.findViewById(1921051);
    titleTextView.setText(Html.fromHtml(title));

    // Set Details.
    WebView detailsWebView = (WebView) view.findViewById(1921052);
    // A transparent background lets the scroll view's body drawable show behind the text.
    detailsWebView.setBackgroundColor(Color.TRANSPARENT);
    detailsWebView.getSettings().setJavaScriptEnabled(false);
    // Prepends a style rule that colors the body text; for example, textColor 336699 and details
    // of "<p>Hi</p>" give "<style>body{color:#336699;}</style><p>Hi</p>". Null details leave only
    // the style rule.
    String styledDetails = "<style>body{color:#" + textColor + ";}</style>"
        + (details != null ? details : "");
    // A null base URL and UTF-8 encoding are used; any link the user taps is then handled by
    // DetailsWebViewClient.
    detailsWebView.loadDataWithBaseURL(null, styledDetails, "text/html", "UTF-8", null);

    // Set icon.
    ImageView imageView = (ImageView) view.findViewById(1921053);
    imageView.setImageResource(notificationIconId);

    if (!showThumbs) {
      // Hide thumbs.
      LinearLayout thumbsLayout = (LinearLayout) view.findViewById(1921054);
      // GONE also removes the thumbs row's space, so the layout closes up around it.
      thumbsLayout.setVisibility(View.GONE);
    } else {
      // Set i like button.
      PixelFrameView thumbUpView = (PixelFrameView) view.findViewById(1921055);
      thumbUpView.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View view) {
          // Report the thumb up click.
          PersistentLocationManager.sendRequestWithKey(context, notificationId, notificationCpId,
              "thumb up", System.currentTimeMillis());

          // Both thumb views are looked up through the activity at click time, which works because
          // onCreate has already called setContentView.
          PixelFrameView thumbUpView = (PixelFrameView) findViewById(1921055);
          PixelFrameView thumbDownView = (PixelFrameView) findViewById(1921057);

          // If getFrame() returns 1, the up view gets showFrame(1, 0); otherwise it gets
          // showFrame(1, 1). The down view is then reset with showFrame(0, 0), so choosing one
          // thumb clears the other.
          if (thumbUpView.getFrame() == 1) {
            thumbUpView.showFrame(1, 0);
          } else {
            thumbUpView.showFrame(1, 1);
          }

          thumbDownView.showFrame(0, 0);
        }
      });

      // Set i like button label.
      TextView iLikeLabel = (TextView) view.findViewById(1921056);
      iLikeLabel.setText(iLikeButtonLabel);

      // Set i dont like button.
      PixelFrameView thumbDownView = (PixelFrameView) view.findViewById(1921057);
      thumbDownView.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View view) {
          // Report the thumb down click.
          PersistentLocationManager.sendRequestWithKey(context, notificationId, notificationCpId,
              "thumb down", System.currentTimeMillis());

          PixelFrameView thumbUpView = (PixelFrameView) findViewById(1921055);
          PixelFrameView thumbDownView = (PixelFrameView) findViewById(1921057);

          // This mirrors the up handler: the up view is reset with showFrame(1, 0), and the down
          // view toggles between showFrame(0, 0) and showFrame(0, 1) according to its getFrame().
          thumbUpView.showFrame(1, 0);
          if (thumbDownView.getFrame() == 1) {
            thumbDownView.showFrame(0, 0);
          } else {
            thumbDownView.showFrame(0, 1);
          }
        }
      });

      // Set i dont like button label.
      TextView iDontLikeLabel = (TextView) view.findViewById(1921058);
      iDontLikeLabel.setText(iDontLikeButtonLabel);
    }

    // Set info button.
    final Button infoView = (Button) view.findViewById(1921059);
    // hasButton decides whether the info button is shown at all. isLocalAction marks an action
    // name that begins with this app's package name. addLocalData records that only the bare notif
    // URI resolved.
    boolean hasButton = false;
    boolean isLocalAction = false;
    boolean addLocalData = false;

    if (hasAction) {

      // if action name starts with package prefix resolve the notification
      isLocalAction = actionName != null && actionName.startsWith(context.getPackageName());
      // checkIntent exists only to test whether some activity would accept the action. The intent
      // actually launched is built later, with the same action, categories and data.
      Intent checkIntent = new Intent(actionName);
      Notifier.addCategories(checkIntent, actionCat);

      if (isLocalAction) {
        if (actionData != null && actionData.trim().length() > 0) {
          // For an action inside this package, the data is percent-encoded and appended to the
          // fixed notif prefix; for example, data of "a b" becomes "a%20b" after the prefix.
          String escModData = "notif://notification.ralnevan.com/" + Uri.encode(actionData);
          checkIntent.setData(Uri.parse(escModData));
        }
      } else {
        // response to another action, do not encode data
        if (actionData != null && actionData.trim().length() > 0)
          checkIntent.setData(Uri.parse(actionData));
      }

      PackageManager packageManager = context.getPackageManager();
      // Flags of 0 ask for any matching activity; a null result means nothing installed would
      // handle the intent, and the button stays hidden.
      if (packageManager.resolveActivity(checkIntent, 0) != null) {
        hasButton = true;
      } else {
        if (isLocalAction) {
          // own action without data: try the bare notif:// URI
          if (actionData == null || actionData.trim().length() == 0) {
            String modData = "notif://notification.ralnevan.com/";
            checkIntent.setData(Uri.parse(modData));
            if (packageManager.resolveActivity(checkIntent, 0) != null) {
              hasButton = true;
              addLocalData = true;
            }
          }
        }
      }
    } else if (url != null) {
      // With neither an action nor a URL there is nothing to open, and the button stays hidden.
      Intent checkIntent = new Intent(Intent.ACTION_VIEW);
      checkIntent.addCategory(Intent.CATEGORY_BROWSABLE);
      checkIntent.setData(Uri.parse(url));
      PackageManager packageManager = context.getPackageManager();
      if (packageManager.resolveActivity(checkIntent, 0) != null) {
        hasButton = true;
      }
    }

    if (!hasButton) {
      // No app installed to handle given intent, hide the button.
      infoView.setVisibility(View.GONE);
    } else {
      String buttonText = moreInfoButtonLabel;
      // A non-blank action label replaces the default More Info label.
      if (actionLabel != null && actionLabel.trim().length() > 0) {
        buttonText = actionLabel;
      }
      infoView.setText(buttonText);

      final Intent infoIntent = new Intent();
      if (hasAction) {
        if (isLocalAction) {
          // Notifier.resolveActivityName picks the class in this package for the action,
          // categories and data; if it returns null, no class name is set here.
          String resolveActivityName = Notifier.resolveActivityName(context, actionName, actionCat,
              actionData);
          if (resolveActivityName != null) {
            infoIntent.setClassName(context.getPackageName(), resolveActivityName);
          }
        } else {
          // response to another action, do not resolve class name
          infoIntent.setAction(actionName);
        }
        // add categories
        Notifier.addCategories(infoIntent, actionCat);

        // The launch intent's data is rebuilt exactly as it was for the resolution check, so the
        // activity started is the kind that passed the check.
        if (isLocalAction) {
          // add encoded data for own action
          if ((actionData != null && actionData.trim().length() > 0) || addLocalData) {
            String modData = "notif://notification.ralnevan.com/";
            if (actionData != null && actionData.trim().length() > 0)
              modData = "notif://notification.ralnevan.com/" + Uri.encode(actionData);
            infoIntent.setData(Uri.parse(modData));
          }
        } else {
          // response to another action, do not encode data
          if (actionData != null && actionData.trim().length() > 0) {
            infoIntent.setData(Uri.parse(actionData));
          }
        }

      } else {
        // Open the URL in a browser.
        infoIntent.setAction(Intent.ACTION_VIEW);
        infoIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        infoIntent.setData(Uri.parse(url));
      }

      infoView.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
          // Report the info click.
          PersistentLocationManager.sendRequestWithKey(context, notificationId, notificationCpId,
              "info", System.currentTimeMillis());
          try {
            startActivity(infoIntent);
          } catch (ActivityNotFoundException e) {
            // If the handler has disappeared since the check, the error dialog from onCreateDialog
            // is shown.
            showDialog(1857);
          }
        }
      });
    }

    // Set share button.
    Button shareView = (Button) view.findViewById(1921060);
    // The share button is always shown; only its label comes from resources.
    shareView.setText(shareButtonLabel);
    shareView.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        // Report the share click.
        PersistentLocationManager.sendRequestWithKey(context, notificationId, notificationCpId,
            "share", System.currentTimeMillis());

        // Shares plain text, with the stripped title as the subject and the stripped details as
        // the body, through a chooser titled with the localized dialog title.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, Notifier.stripHtml(title));
        shareIntent.putExtra(Intent.EXTRA_TEXT, Notifier.stripHtml(details));

        startActivity(Intent.createChooser(shareIntent, shareDialogTitle));
      }
    });

  }

  /**
   * Handles only the request-error id; any other id goes to the superclass. Under the
   * managed-dialog mechanism, showDialog builds this dialog once per id and reuses it afterward.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      // request error dialog
      case 1857:
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(context);
        builder.setTitle("Request error");
        builder.setMessage("No app found to handle this request.");
        builder.setPositiveButton("OK", null);
        // Because the dialog is not cancelable, the back key does not close it; the OK button,
        // whose listener is null, dismisses it.
        builder.setCancelable(false);
        dialog = builder.create();

        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

}
