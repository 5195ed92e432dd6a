/*
 * Runs the app's floating windows as one StandOutWindow subclass. Each window has an integer id
 * and a type code from Global, and the type chooses its content view: file manager, file search,
 * plain text or app manager. Static helpers open, close, hide and query windows through the shared
 * sWindowCache. The overridden callbacks route data, titles, notifications and close requests to
 * the attached view by casting it to the class that matches the window's type. Window position and
 * size persist in shared preferences: getParams reads them, and onClose writes them when only one
 * window is left.
 */
package com.albevel.ffm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Main Floating Window class
 */
public class FloatingWindow extends StandOutWindow
{
  /**
   * Screen on/off receiver, created and registered in onCreate and unregistered in onDestroy; it
   * stays null until onCreate runs.
   */
  private BroadcastReceiver mReceiver = null;

  //==========================================================================================
  /* Public Module Methods */
  //==========================================================================================

  /**
   * This method must be called to open a specific window.
   */
  public static void open(Context context, int id, int type, Bundle openArgs, int senderId)
  {
    // The show request is issued before any data is sent, so the window for this id is requested
    // before anything is addressed to it.
    StandOutWindow.show(context, FloatingWindow.class, id, type);

    // A null openArgs becomes an empty Bundle, so this path never sends null data. The type goes
    // in the request-code position and senderId as the sender id, in the same order as the
    // parameters of onReceiveData.
    Bundle args = (openArgs == null) ? (new Bundle()) : openArgs;
    sendData(context, FloatingWindow.class, id, type, args, FloatingWindow.class, senderId);
  }

  /**
   * This method must be called to close a specific window.
   */
  public static void close(Context context, int id)
  {
    StandOutWindow.close(context, FloatingWindow.class, id);
  }

  /**
   * This method must be called to hide a specific window.
   */
  public static void hide(Context context, int id)
  {
    StandOutWindow.hide(context, FloatingWindow.class, id);
  }

  /**
   * Sets the visibility of a specific window, if it exists.
   */
  public static void setVisibility(int id, int visibility)
  {
    // Reads the static cache directly, so no service instance is needed; an unknown id is ignored
    // without error.
    StandOutUIWindow uiWindow = sWindowCache.getCache(id, FloatingWindow.class);
    if (uiWindow != null) uiWindow.setVisibility(visibility);
  }

  /**
   * This method can be called to check if a specific window exists.
   */
  public static boolean exists(int id)
  {
    return sWindowCache.isCached(id, FloatingWindow.class);
  }

  /**
   * This method can be called to get the window cache.
   */
  public static StandOutCache getCache()
  {
    return sWindowCache;
  }

  //==========================================================================================
  /* Overridden Methods */
  //==========================================================================================

  /** 
   * Main module Entry Point 
   */
  @Override
  public void onCreate() 
  {
    super.onCreate();

    // Adding some broadcast events for screen ON/OFF
    IntentFilter screenEvents = new IntentFilter(Intent.ACTION_SCREEN_ON);
    screenEvents.addAction(Intent.ACTION_SCREEN_OFF);

    // The receiver is built here rather than at field initialisation, so it exists only once the
    // service has been created.
    if (mReceiver == null) 
    {
      mReceiver = new ScreenReceiver();
      registerReceiver(mReceiver, screenEvents);
    }
  }

  @Override
  public void onDestroy() 
  {
    super.onDestroy();
    // Guarded because mReceiver stays null if the receiver was never registered.
    if (mReceiver != null) unregisterReceiver(mReceiver);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

    // Re-reads the default display size after a configuration change such as a rotation. For
    // example, a 1080x2340 screen turned sideways reports 2340x1080, and that size is pushed to
    // every cached FloatingWindow, with one commit per window.
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    DisplayMetrics metrics = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(metrics);

    // Update the display size of every open window
    for (Integer id : sWindowCache.getCacheIds(FloatingWindow.class))
    {
      sWindowCache.getCache(id, FloatingWindow.class).edit()
          .setDisplaySize(metrics.widthPixels, metrics.heightPixels).commit();
    }
  }

  /** 
   * Required to send data between windows.
   */
  @Override
  public void onReceiveData(int id, int requestCode, Bundle data, 
      Class<? extends StandOutWindow> fromCls, int fromId) 
  {
    // getUIWindow returns null for an id without a window, and the data is then dropped.
    StandOutUIWindow uiWindow = getUIWindow(id);
    if (uiWindow != null)
    {
      // The window type picks which view class attachedView is cast to. A window created with an
      // unknown type still gets a FloatingFileManager view from createAndAttachView, but no branch
      // here matches it, so it receives no data.
      int type = getType(id);
      if (type == Global.FFM_FILEMANAGER_WINDOW_REQUEST_CODE)
        ((FloatingFileManager) uiWindow.attachedView).onReceiveData(fromId, requestCode, data);

      if (type == Global.FFM_FILESEARCH_WINDOW_REQUEST_CODE)
        ((FloatingFileSearch) uiWindow.attachedView).onReceiveData(fromId, requestCode, data);

      if (type == Global.FFM_PLAINTEXT_WINDOW_REQUEST_CODE)
        ((FloatingPlainText) uiWindow.attachedView).onReceiveData(fromId, requestCode, data);

      if (type == Global.FFM_APPMANAGER_WINDOW_REQUEST_CODE)
        ((FloatingAppManager) uiWindow.attachedView).onReceiveData(fromId, requestCode, data);
    }
  }

  /** 
   * Required to construct/inflate our app.
   */
  @Override
  public View createAndAttachView(int id, int type, FrameLayout frame) 
  {
    // Each type code maps to its view class, which is constructed with this service, the frame and
    // the window id; any other code falls through to FloatingFileManager at the end.
    if (type == Global.FFM_FILEMANAGER_WINDOW_REQUEST_CODE)
    {
      return new FloatingFileManager(this, frame, id);
    }

    if (type == Global.FFM_FILESEARCH_WINDOW_REQUEST_CODE)
    {
      return new FloatingFileSearch(this, frame, id);
    }

    if (type == Global.FFM_PLAINTEXT_WINDOW_REQUEST_CODE)
    {
      return new FloatingPlainText(this, frame, id);
    }

    if (type == Global.FFM_APPMANAGER_WINDOW_REQUEST_CODE)
    {
      return new FloatingAppManager(this, frame, id);
    }

    // Default
    return new FloatingFileManager(this, frame, id);
  }

  /** 
   * Returns the flags for each specific windows.
   * 
   * {@inheritDoc}
   */
  @Override
  public int getFlags(int id, int type) 
  {
    // All windows get the same base flags, whatever their id and type.
    // FLAG_WINDOW_FOCUS_INDICATOR_DISABLE starts set here, and Global.applyTheme later sets or
    // clears it according to the theme number.
    int flags = StandOutFlags.FLAG_DECORATION_SYSTEM
        | StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE
        | StandOutFlags.FLAG_BODY_MOVE_ENABLE
        | StandOutFlags.FLAG_WINDOW_BRING_TO_FRONT_ON_TAP
        | StandOutFlags.FLAG_WINDOW_HIDE_ENABLE
        | StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE
        | StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE
        | StandOutFlags.FLAG_DROP_DOWN_DEFAULTS_DISABLE;

    // The preference is read on every call and defaults to true, so only an explicit false adds
    // FLAG_NOTIFICATION_PERSISTENT_NONE.
    SharedPreferences prefs = getSharedPreferences(Global.FFM_PREFS_FILE, MODE_PRIVATE);
    boolean pNotif = prefs.getBoolean("SHOW_PERSISTENT_NOTIFICATION", true);

    if (!pNotif) flags |= StandOutFlags.FLAG_NOTIFICATION_PERSISTENT_NONE;

    return flags;
  }

  /** 
   * Adjust the Screen width/height for initialization
   */
  @Override
  public StandOutWindow.StandOutLayoutParams getParams(int id, StandOutUIWindow window) 
  {
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    DisplayMetrics metrics = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(metrics);
    // The default size uses twentieths of the shorter screen side. On a 1080x2340 display, 1080/20
    // = 54, which gives width 54*14 = 756 and height 54*19 = 1026. Integer division drops any
    // remainder.
    int width = ((Math.min(metrics.heightPixels, metrics.widthPixels) / 20) * 14);
    int height = ((Math.min(metrics.heightPixels, metrics.widthPixels) / 20) * 19);
    int x = 0;
    int y = 0;

    // -- Restore previous position/size
    SharedPreferences prefs = getSharedPreferences(Global.FFM_PREFS_FILE, MODE_PRIVATE);
    // Saved values replace the defaults. Until onClose or the offset step below has written these
    // keys, x and y stay 0 and the computed size is used.
    x = prefs.getInt("WX", x);
    y = prefs.getInt("WY", y);
    width = prefs.getInt("WW", width);
    height = prefs.getInt("WH", height);

    // Offset each additional window from the previous one
    if (sWindowCache.getCacheSize(FloatingWindow.class) > 0)
    {
      // When another FloatingWindow is already cached, the new one is shifted 20 right and 20 down
      // from the stored position, and that shifted position is written back. A third window
      // therefore lands 40 from the original position, until onClose rewrites WX and WY.
      x += 20;
      y += 20;

      prefs.edit().putInt("WX", x).commit();
      prefs.edit().putInt("WY", y).commit();
    }

    return new StandOutLayoutParams(id, width, height, x, y);
  }

  /** {@inheritDoc} */
  @Override
  public int getAppIcon() 
  {
    return R.drawable.ic_launcher;
  }

  /** {@inheritDoc} */
  @Override
  public int getHiddenIcon(int id) 
  {
    return R.drawable.ic_launcher;
  }

  /** {@inheritDoc} */
  @Override
  protected int getWindowIcon(int id, int type) 
  {
    return R.drawable.ic_launcher;
  }

  /** {@inheritDoc} */
  @Override
  public String getAppName() {
    return rString(R.string.floating_title);
  }

  /** {@inheritDoc} */
  @Override
  protected String getWindowName(int id, int type) 
  {
    // Without a window the app title is returned. Otherwise the name is the current text of the
    // window's R.id.title TextView, so the layout must contain that view.
    StandOutUIWindow uiWindow = getWindow(id);
    if (uiWindow == null)
      return rString(R.string.floating_title);

    TextView title = uiWindow.findViewById(R.id.title);
    return title.getText().toString();
  }

  /** {@inheritDoc} */
  @Override
  public String getPersistentNotificationTitle(int id) 
  {
    return rString(R.string.app_name);
  }

  /** {@inheritDoc} */
  @Override
  public String getPersistentNotificationMessage(int id) 
  {
    return rString(R.string.isrunning);
  }

  /** {@inheritDoc} */
  @Override
  public Intent getPersistentNotificationIntent(int id) 
  {
    return null;
  }

  /** {@inheritDoc} */
  @Override
  public Bitmap getHiddenLargeIcon(int id) 
  {
    // A missing window gets null here rather than the launcher icon.
    StandOutUIWindow uiWindow = getWindow(id);
    if (uiWindow == null)
      return null;

    Bitmap bmp = null;

    int type = getType(id);
    // Each of the four known types takes a 64x64 snapshot of its view. Any other type leaves bmp
    // null, and so does a failed snapshot, such as one of a zero-sized view, because the fallback
    // passed is null; both cases then decode the launcher icon.
    if (type == Global.FFM_FILEMANAGER_WINDOW_REQUEST_CODE)
      bmp = getViewSnapshot(uiWindow.attachedView, 64, 64, null);

    if (type == Global.FFM_FILESEARCH_WINDOW_REQUEST_CODE)
      bmp = getViewSnapshot(uiWindow.attachedView, 64, 64, null);

    if (type == Global.FFM_PLAINTEXT_WINDOW_REQUEST_CODE)
      bmp = getViewSnapshot(uiWindow.attachedView, 64, 64, null);

    if (type == Global.FFM_APPMANAGER_WINDOW_REQUEST_CODE)
      bmp = getViewSnapshot(uiWindow.attachedView, 64, 64, null);

    if (bmp == null)
      return BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

    return bmp;
  }

  /** {@inheritDoc} */
  @Override
  public String getHiddenNotificationTitle(int id) 
  {
    StandOutUIWindow uiWindow = getWindow(id);
    if (uiWindow != null)
    {
      int type = getType(id);
      // Titles depend only on the type and are fixed strings; a missing window and an unknown type
      // both get the app name.
      if (type == Global.FFM_FILEMANAGER_WINDOW_REQUEST_CODE)
        return rString(R.string.fm_title);

      if (type == Global.FFM_FILESEARCH_WINDOW_REQUEST_CODE)
        return rString(R.string.fs_title);

      if (type == Global.FFM_PLAINTEXT_WINDOW_REQUEST_CODE)
        return rString(R.string.pt_title);

      if (type == Global.FFM_APPMANAGER_WINDOW_REQUEST_CODE)
        return rString(R.string.am_title);
    }

    return rString(R.string.app_name);
  }

  /** {@inheritDoc} */
  @Override
  public String getHiddenNotificationMessage(int id) 
  {
    StandOutUIWindow uiWindow = getWindow(id);
    if (uiWindow != null)
    {
      int type = getType(id);
      // Messages reflect live view state: the current path for the file manager and plain text
      // views, and the view's own title for search and app manager.
      if (type == Global.FFM_FILEMANAGER_WINDOW_REQUEST_CODE)
        return ((FloatingFileManager)uiWindow.attachedView).getCurrentPath(); 

      if (type == Global.FFM_FILESEARCH_WINDOW_REQUEST_CODE)
        return ((FloatingFileSearch)uiWindow.attachedView).getTitle();

      if (type == Global.FFM_PLAINTEXT_WINDOW_REQUEST_CODE)
        return ((FloatingPlainText)uiWindow.attachedView).getCurrentPath(); 

      if (type == Global.FFM_APPMANAGER_WINDOW_REQUEST_CODE)
        return ((FloatingAppManager)uiWindow.attachedView).getTitle();
    }

    // Fallback text for an unknown type or a missing window; for example, id 7 gives the
    // click_hidden string followed by " (id7)".
    return rString(R.string.click_hidden) + " (id" + id + ")";
  }

  /** {@inheritDoc} */
  @Override
  public Intent getHiddenNotificationIntent(int id) 
  {
    // The Intent that is returned will be fired when the
    // notification is tapped, showing the hidden window again.
    return StandOutWindow.getShowIntent(this, FloatingWindow.class, id, getType(id));
  }

  @Override
  public Animation getShowAnimation(int id) 
  {
    // isExistingId separates the restore of a known id, which slides in from the left, from a
    // fresh show, which keeps the superclass animation. Restores are the mirror of the
    // slide-out-right used for hiding.
    if (isExistingId(id)) 
    {
      // restore
      return AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
    } 
    else 
    {
      // default animation
      return super.getShowAnimation(id);
    }
  }

  /** {@inheritDoc} */
  @Override
  public Animation getHideAnimation(int id) 
  {
    return AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
  }

  /** {@inheritDoc} */
  @Override
  public boolean onShow(int id, int type, StandOutUIWindow uiWindow) 
  {
    // Each view is handed its StandOutUIWindow once shown. The file manager title is also marked
    // selected, because a TextView with marquee ellipsizing scrolls only while selected.
    if (type == Global.FFM_FILEMANAGER_WINDOW_REQUEST_CODE)
    {
      TextView title = uiWindow.findViewById(R.id.title);
      title.setSelected(true);
      
      ((FloatingFileManager)uiWindow.attachedView).assignUIWindow(uiWindow);
    }

    if (type == Global.FFM_FILESEARCH_WINDOW_REQUEST_CODE)
      ((FloatingFileSearch)uiWindow.attachedView).assignUIWindow(uiWindow);

    if (type == Global.FFM_PLAINTEXT_WINDOW_REQUEST_CODE)
      ((FloatingPlainText)uiWindow.attachedView).assignUIWindow(uiWindow);

    if (type == Global.FFM_APPMANAGER_WINDOW_REQUEST_CODE)
      ((FloatingAppManager)uiWindow.attachedView).assignUIWindow(uiWindow);

    return false;
  }

  /** {@inheritDoc} */
  @Override
  public boolean onClose(int id, int type, StandOutUIWindow uiWindow) 
  {
    // The file manager and file search views are closed without checking any result, so they
    // cannot stop the close.
    if (type == Global.FFM_FILEMANAGER_WINDOW_REQUEST_CODE)
      ((FloatingFileManager)uiWindow.attachedView).close();

    if (type == Global.FFM_FILESEARCH_WINDOW_REQUEST_CODE)
      ((FloatingFileSearch)uiWindow.attachedView).close();

    // Cancel closing if the view refuses to close
    if (type == Global.FFM_PLAINTEXT_WINDOW_REQUEST_CODE)
    {
      // The plain text and app manager views can refuse: a false close() makes this return true,
      // and the window stays open before any geometry is saved.
      FloatingPlainText plainText = (FloatingPlainText)uiWindow.attachedView;
      if (!plainText.close()) return true;
    }

    if (type == Global.FFM_APPMANAGER_WINDOW_REQUEST_CODE)
    {
      FloatingAppManager appManager = (FloatingAppManager)uiWindow.attachedView;
      if (!appManager.close()) return true;
    }

    // -- Save last window position/size
    if (sWindowCache.getCacheSize(FloatingWindow.class) == 1)
    {
      StandOutLayoutParams params = uiWindow.getLayoutParams();
      SharedPreferences prefs = getSharedPreferences(Global.FFM_PREFS_FILE, MODE_PRIVATE);

      prefs.edit().putInt("WX", params.x).commit();
      prefs.edit().putInt("WY", params.y).commit();
      prefs.edit().putInt("WW", params.width).commit();
      prefs.edit().putInt("WH", params.height).commit();
    }

    // Must return false; to continue close procedure
    return false;
  }

  /** {@inheritDoc} */
  @Override
  public boolean onHide(int id, int type, StandOutUIWindow uiWindow) 
  {
    return false;
  }

  /** {@inheritDoc} */
  @Override
  public boolean onBringToFront(int id, StandOutUIWindow uiWindow) 
  {
    return false;
  }

  /** {@inheritDoc} */
  @Override
  public void onResize(int id, StandOutUIWindow uiWindow, View view, MotionEvent event) 
  {
  }
  
  /** {@inheritDoc} */
  @Override
  public void onMove(int id, StandOutUIWindow uiWindow, View view, MotionEvent event) 
  {
  }

  //========================================================================================
  /* Miscellaneous Methods */
  //========================================================================================

  /**
   * Returns the UIWindow of the specificed id.
   */
  public StandOutUIWindow getUIWindow(int id)
  {
    return getWindow(id);
  }

  /**
   * Draws v at its current size into an ARGB_8888 bitmap. If width and height are both 0, or
   * already match, it is returned unscaled. Any exception, including a zero-sized view, returns
   * fallback.
   */
  public static Bitmap getViewSnapshot(View v, int width, int height, Bitmap fallback)
  {
    try
    {
      Bitmap b = null;

      // The bitmap takes the view's current size. A view that has not been laid out is 0x0, so
      // createBitmap throws IllegalArgumentException and the catch returns fallback.
      int w = v.getWidth();
      int h = v.getHeight();

      b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      Canvas c = new Canvas(b);

      // Laying the view out at the origin with its own width and height makes draw paint into the
      // bitmap from (0,0).
      v.layout(0, 0, w, h);
      v.draw(c);

      // Rescale, unless no size was requested or the size already matches
      if (!((width == 0 && height == 0) || (w == width && h == height)))
        b = Bitmap.createScaledBitmap(b, width, height, true);

      return b; 
    }
    catch (Exception e)
    {
      return fallback;
    }
  }

  /**
   * Looks up a string resource through this service's Resources; an unknown id throws
   * Resources.NotFoundException.
   */
  public String rString(int resid)
  {
    return getResources().getString(resid);
  }

  //========================================================================================
  /* Nested Class ScreenReceiver */
  //========================================================================================

  /**
   * Simple Screen On/Off Receiver; currently ignores the events.
   */
  public static class ScreenReceiver extends BroadcastReceiver 
  {
    public ScreenReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {}
  }
}
