/*
 * Holds process-wide values for the floating windows: the preference file and key names,
 * broadcast-style action strings, integer request codes, mutable static fields grouped as
 * copy-and-paste state, and the current theme colors. Because every field is static, an assignment
 * such as applyTheme writing Theme colors is seen by every window in the process. applyTheme maps
 * a theme number to frame drawables and colors on a StandOutUIWindow and sets or clears its
 * focus-indicator flag by theme range. It then sets the title text color and the content
 * background.
 */
package com.albevel.ffm;

import android.content.Context;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * 
 * Global constants and shared state
 *
 */
public class Global
{
  /**
   * FloatingWindow opens this file with MODE_PRIVATE for the saved window geometry and the
   * persistent-notification switch.
   */
  public static final String FFM_PREFS_FILE = "FFM_prefs_file";
  public static final String FFM_BACKUP_DIR = "FFM/Backup/";

  public static final String FFM_EULA_ACCEPTED = "eula.accepted";
  
  /**
   * Key strings only; this class reads none of them.
   */
  public static final String FFM_OPT_TEXTCOLOR = "FFM_text_color";
  public static final String FFM_OPT_TEXTCOLSC = "FFM_text_color_secondary";
  public static final String FFM_OPT_TEXTCOLUI = "FFM_text_color_ui";
  public static final String FFM_OPT_TEXTSIZE = "FFM_text_size";
  public static final String FFM_OPT_THEME = "FFM_theme";
  public static final String FFM_OPT_ROOT = "FFM_root";
  public static final String FFM_OPT_SORTMODE = "FFM_sort_mode";
  public static final String FFM_OPT_OVERLAYBG = "FFM_overlay_from_background";

  public static final String ACTION_SYNC_SHOW = "SYNC_SHOW_WINDOW";
  public static final String ACTION_SYNC_HIDE = "SYNC_HIDE_WINDOW";
  public static final String ACTION_SYNC_LIST = "SYNC_FILE_LIST";
  public static final String ACTION_SYNC_TSIZE = "SYNC_APPLY_TSIZE";
  public static final String ACTION_SYNC_THEME = "SYNC_APPLY_THEME";
  public static final String ACTION_SYNC_BBAR = "SYNC_BOTTOM_BAR";
  public static final String ACTION_SYNC_APPL = "SYNC_APP_LIST";
  
  /* Request Codes arranged by window and then function */
  public static final int FFM_FILEMANAGER_RESULT_REQUEST_CODE = 11;
  /**
   * FloatingWindow compares window types against the codes 10, 20, 30 and 40 to pick a view class.
   * Each RESULT code is its WINDOW code plus one, and every function code is 10000 or above, so
   * the groups cannot collide.
   */
  public static final int FFM_FILEMANAGER_WINDOW_REQUEST_CODE = 10;
  public static final int FFM_FILEMANAGER_LIST_REQUEST_CODE = 10010;

  public static final int FFM_FILEMANAGER_PASTE_REQUEST_CODE = 10020;
  public static final int FFM_FILEMANAGER_DELETE_REQUEST_CODE = 10030;
  public static final int FFM_FILEMANAGER_FOLDER_REQUEST_CODE = 10040;
  public static final int FFM_FILEMANAGER_RENAME_REQUEST_CODE = 10050;
  public static final int FFM_FILEMANAGER_UNZIP_REQUEST_CODE = 10060;
  public static final int FFM_FILEMANAGER_ZIP_REQUEST_CODE = 10070;
  public static final int FFM_FILEMANAGER_USB_REQUEST_CODE = 10080;
  
  public static final int FFM_FILESEARCH_RESULT_REQUEST_CODE = 31;
  public static final int FFM_FILESEARCH_WINDOW_REQUEST_CODE = 30;

  public static final int FFM_PLAINTEXT_RESULT_REQUEST_CODE = 21;
  public static final int FFM_PLAINTEXT_WINDOW_REQUEST_CODE = 20;
  public static final int FFM_PLAINTEXT_SAVE_REQUEST_CODE = 10100;
  
  public static final int FFM_APPMANAGER_RESULT_REQUEST_CODE = 41;
  public static final int FFM_APPMANAGER_WINDOW_REQUEST_CODE = 40;
  public static final int FFM_APPMANAGER_SETTING_REQUEST_CODE = 10200;
  public static final int FFM_APPMANAGER_UNINSTL_REQUEST_CODE = 10210;
  
  
  /* Copy Paste Standards */
  public static int cAction = -1;
  /**
   * Created once when the class loads and shared by all code in the process; nothing in this class
   * clears or resizes them.
   */
  public static ArrayList<Bundle> cBoard = new ArrayList<Bundle>();
  public static int dndMode = 1;
  public static ArrayList<String> sPaths = new ArrayList<String>();
  public static int wCount = 0;
  
  
  /**
   * 
   * Theme colors and themes
   *
   */
  public static class Theme
  {
    /**
     * Current colors as ARGB ints. They start at these defaults and are overwritten by applyTheme
     * for themes 0 to 5; because they are static, every window reads the same values.
     */
    public static int textColor = 0xDE000000;
    public static int textColorSecondary = 0x8A000000;
    public static int bgColor = 0xFFF0F0F0;
    
    public static int textColorUI = 0x8A000000;
    public static int bgColorUI = 0xFFFAFAFA;

    public static int textSize = 12;
    /**
     * Theme 4 is also the theme whose title color applyTheme handles as a special case.
     */
    public static int defaultTheme = 4;
  }

  /**
   * Apply global theme and colors to views
   * 
   * @param context
   * @param uiWindow
   * @param theme
   */
  public static void applyTheme(Context context, StandOutUIWindow uiWindow, int theme)
  {
    final boolean changeWindowFlag;

    // Themes 0 to 5 each set both frame drawables and all five colors. Any other number leaves the
    // window's drawables and the shared colors as they were. Themes 2 and 3 use fixed translucent
    // UI backgrounds instead of a color resource.
    switch(theme)
    {
    case 0:
      uiWindow.frameResId  = R.drawable.standout_body_solid_light;
      uiWindow.focusResId  = R.drawable.standout_body_solid_light_focused;
      Global.Theme.textColor = ContextCompat.getColor(context, R.color.color_text_primary_dark);
      Global.Theme.textColorSecondary = ContextCompat.getColor(context, R.color.color_text_secondary_dark);
      Global.Theme.textColorUI = ContextCompat.getColor(context, R.color.color_text_secondary_dark);
      Global.Theme.bgColor = ContextCompat.getColor(context, R.color.color_background_secondary_light);
      Global.Theme.bgColorUI = ContextCompat.getColor(context, R.color.color_background_secondary_light);
      break;
    case 1:
      uiWindow.frameResId  = R.drawable.standout_body_solid_dark;
      uiWindow.focusResId  = R.drawable.standout_body_solid_dark_focused;
      Global.Theme.textColor = ContextCompat.getColor(context, R.color.color_text_primary_light);
      Global.Theme.textColorSecondary = ContextCompat.getColor(context, R.color.color_text_secondary_light);
      Global.Theme.textColorUI = ContextCompat.getColor(context, R.color.color_text_primary_light);
      Global.Theme.bgColor = ContextCompat.getColor(context, R.color.color_background_primary_dark);
      Global.Theme.bgColorUI = ContextCompat.getColor(context, R.color.color_background_primary_dark);
      break;
    case 2:
      uiWindow.frameResId  = R.drawable.standout_body_trans_light;
      uiWindow.focusResId  = R.drawable.standout_body_trans_light_focused;
      Global.Theme.textColor = ContextCompat.getColor(context, R.color.color_text_primary_dark);
      Global.Theme.textColorSecondary = ContextCompat.getColor(context, R.color.color_text_secondary_dark);
      Global.Theme.textColorUI = ContextCompat.getColor(context, R.color.color_text_primary_light);
      Global.Theme.bgColor = ContextCompat.getColor(context, R.color.color_background_secondary_light);
      Global.Theme.bgColorUI = 0xE64F4F4F;
      break;
    case 3:
      uiWindow.frameResId  = R.drawable.standout_body_trans_dark;
      uiWindow.focusResId  = R.drawable.standout_body_trans_dark_focused;
      Global.Theme.textColor = ContextCompat.getColor(context, R.color.color_text_primary_light);
      Global.Theme.textColorSecondary = ContextCompat.getColor(context, R.color.color_text_secondary_light);
      Global.Theme.textColorUI = ContextCompat.getColor(context, R.color.color_text_primary_light);
      Global.Theme.bgColor = ContextCompat.getColor(context, R.color.color_background_primary_dark);
      Global.Theme.bgColorUI = 0xC8000000;
      break;
    case 4:
      uiWindow.frameResId  = R.drawable.standout_body_blue_light;
      uiWindow.focusResId  = R.drawable.standout_body_blue_light_focused;
      Global.Theme.textColor = ContextCompat.getColor(context, R.color.color_text_primary_dark);
      Global.Theme.textColorSecondary = ContextCompat.getColor(context, R.color.color_text_secondary_dark);
      Global.Theme.textColorUI = ContextCompat.getColor(context, R.color.color_text_secondary_dark);
      Global.Theme.bgColor = ContextCompat.getColor(context, R.color.color_background_secondary_light);
      Global.Theme.bgColorUI = ContextCompat.getColor(context, R.color.color_background_secondary_light);
      break;
    case 5:
      uiWindow.frameResId  = R.drawable.standout_body_blue_dark;
      uiWindow.focusResId  = R.drawable.standout_body_blue_dark_focused;
      Global.Theme.textColor = ContextCompat.getColor(context, R.color.color_text_primary_light);
      Global.Theme.textColorSecondary = ContextCompat.getColor(context, R.color.color_text_secondary_light);
      Global.Theme.textColorUI = ContextCompat.getColor(context, R.color.color_text_primary_light);
      Global.Theme.bgColor = ContextCompat.getColor(context, R.color.color_background_primary_dark);
      Global.Theme.bgColorUI = ContextCompat.getColor(context, R.color.color_background_primary_dark);
      break;

    default: break;
    }

    // Apply UI color change
    TextView title = uiWindow.findViewById(R.id.title);
    // Theme 4 forces the primary-light title color instead of textColorUI, which case 4 sets to
    // secondary-dark.
    if (theme == 4)
    {
      title.setTextColor(ContextCompat.getColor(context, R.color.color_text_primary_light));
    }
    else
    {
      title.setTextColor(Global.Theme.textColorUI);
    }
    

    // Apply layout color change if necessary
    boolean fset = StandOutUtils.isSet(uiWindow.flags, StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE);
    // The flag changes only when it disagrees with the theme range. Themes 6 and up need
    // FLAG_WINDOW_FOCUS_INDICATOR_DISABLE set; 5 and below, negatives included, need it cleared.
    // For example, FloatingWindow.getFlags sets the flag, so applying theme 1 clears it.
    changeWindowFlag = (((theme >= 6) && !fset) || ((theme <= 5) && fset));

    if (changeWindowFlag)
    {
      if (theme >= 6)
      {
        uiWindow.flags |= StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE;
      }
      else
      {
        uiWindow.flags = uiWindow.flags & (~StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE);
      }

      // Re-read so that the background choice below follows the updated flag.
      fset = StandOutUtils.isSet(uiWindow.flags, StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE);
    }

    // With the indicator disabled the frame drawable is used, otherwise the focused one. For
    // example, theme 1 ends up with standout_body_solid_dark_focused, while theme 6 or above keeps
    // whatever frameResId the window already had.
    int resId = fset ? uiWindow.frameResId : uiWindow.focusResId;

    // The window layout must contain R.id.content; only this window's background changes, while
    // the color fields above are shared by all windows.
    RelativeLayout content = uiWindow.findViewById(R.id.content);
    content.setBackgroundResource(resId);
  }
}
