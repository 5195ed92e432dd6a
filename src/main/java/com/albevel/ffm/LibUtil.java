package com.albevel.ffm;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * @brief	Contains various methods & helpers that do not involve file operations
 */
public class LibUtil {
	/**
	 * Checks if a usb device is attached
	 * 
	 * @param context	Current context
	 * @return true if a usb device is attached
	 */
	public static boolean isUsbDeviceAttached(final Context context) {
		// Any device attached in USB host mode counts, whether or not it is storage. An empty map
		// means none.
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		final HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		return !deviceList.isEmpty();
	}
	
	/**
	 * Checks if the connectivity service is available
	 * 
	 * @param context	Current context
	 * @return true if the connectivity service available
	 */
	public static boolean isNetworkAvailable(Context context) {
		// Get a reference to the ConnectivityManager to check state of network connectivity
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Get details on the currently active default data network
		NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();

		// An active network means a connection is available
		if (activeNetwork != null) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Force show keyboard
	 * 
	 * @param context Current context
	 * @param view View that needs focus for keyboard
	 * @return true if successful
	 */
	public static boolean showKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		return imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}
	
	/**
	 * Force hide keyboard
	 * 
	 * @param context Current context
	 * @param view View that needs focus for keyboard
	 * @return true if successful
	 */
	public static boolean hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		
		return imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	/**
	 * Get status bar height
	 * @param context	Current context
	 * @return Status bar height in px else 0
	 */
	public static int getStatusBarHeight(Context context) {
		int result = 0;
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the platform defines no such dimen, so the height stays 0.
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
	
	/**
	 * Get toolbar height
	 * @param context	Current context
	 * @return Action bar height in px
	 */
	public static int getToolbarHeight(Context context) {
		final int[] attrs = new int[] { R.attr.actionBarSize };
		final TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
		final int toolBarHeight = (int) ta.getDimension(0, 0); // index 0 as we're getting the attr we stated above
		// The TypedArray comes from a shared pool and must be recycled once the value is read.
		ta.recycle();
		return toolBarHeight;
	}
		
	/**
	 * Get tabs height
	 * @param context	Current context
	 * @return Tabs height in px
	 */
	public static int getTabsHeight(Context context) {
		return (int) context.getResources().getDimension(R.dimen.tabs_height);
	}
	
	/**
	 * Get navigation bar height
	 * @param context	Current context
	 * @return Navigation bar height in px else 0
	 */
	public static int getNavBarHeight(Context context) {
		Resources resources = context.getResources();
		
		int orientation = resources.getConfiguration().orientation;
		// The size bits are compared as a range, so XLARGE layouts count as large too.
		boolean isLargeScreen = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE; 

		String resourceName;
		
		// Small screens in landscape put the bar at the side, so its width is read there instead
		// of a height.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			resourceName = "navigation_bar_height";
		}
		else if (isLargeScreen){
			resourceName = "navigation_bar_height_landscape";
		}
		else { // landscape on a smaller screen
			resourceName = "navigation_bar_width";
		}
		
		// Gives 0 when the chosen dimen name does not exist on this platform build.
		int resourceId = resources.getIdentifier(resourceName, "dimen", "android");
		if (resourceId > 0) {
			return resources.getDimensionPixelSize(resourceId);
		}
		return 0;
	}
		
	/**
	 * Give focus to an edittext, show cursor & keyboard
	 * Introduces an artificial delay for cursor & keyboard to appear
	 * 
	 * @param et EditText that needs focus
	 * @param text String to be filled in the edittext [Optional]
	 */
	public static void forceFocus(final EditText et, final String text) {
		// The Handler binds to the calling thread's Looper, so this must be called from a thread
		// that has one, normally the UI thread. The 200 ms delay gives the view time to settle
		// before the synthetic tap.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// A synthetic down/up pair at (0,0) acts as a tap on the view. This gives it focus
				// and opens the keyboard.
				et.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
				et.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
				if (text != null) {
					et.setText(text);
					// Puts the cursor after the inserted text.
					et.setSelection(text.length());
				}
			}
		}, 200L);
	}
	
	/**
	 * Converts dip to pixel
	 * 
	 * @param context	Current context
	 * @param dip	Int that has to be converted
	 * @return The value in pixel corresponding
	 */
	public static int dipToPix(Context context, int dip) {
		Resources r = context.getResources();
		// The cast truncates toward zero. 10 dip at density 1.5 gives 15 px, and 3 dip gives 4
		// (4.5 truncated).
		return (int) (dip * r.getDisplayMetrics().density);
	}
	
	/**
	 * Converts a time difference in milliseconds to a human readable format string
	 * 
	 * @param diffInMillis Time difference in milliseconds
	 * @return Human readable format string
	 */
	public static String millisecsToHumanReadable(long diffInMillis) {
		// 150000 ms gives 2 minutes, "2 min ago".
		int minutes = (int) (diffInMillis / (60 * 1000));
		if (minutes <= 59 && minutes >= 0) {
			return minutes + " min ago";
		}
		// From one hour to below two hours reports "1 hour ago". For example, 5400000 (90 minutes)
		// gives hrs 1.
		int hrs = (int) (diffInMillis / (1000 * 60 * 60));
		if (hrs <= 23) {
			if (hrs <= 1) {
				return "1 hour ago";
			}
			else {
				return hrs + " hrs ago";
			}
		}
		else {
			// 36 hours gives days 1, "1 day ago". 50 hours gives days 2. The divisor 86400000 fits
			// in an int.
			int days = (int) (diffInMillis / (1000 * 60 * 60 * 24));
			if (days == 1) {
				return "1 day ago";
			}
			else {
				return days + " days ago";
			}
		}
	}
	
	/**
	 * Get storage volumes info (internal/external)
	 * @param context Current context
	 * @param addRoot Set true to add root dir to the list
	 * @return ArrayList of VolumeItem class
	 */
	public static ArrayList<VolumeItem> getVolumeInfo(Context context, boolean addRoot) {
		ArrayList<VolumeItem> volumes = new ArrayList<VolumeItem>();
		
		// When requested, the root entry is always first. Its sizes come from the system
		// directory, not from "/".
		if (addRoot) {
			VolumeItem rootVolumeItem = new VolumeItem();
			
			rootVolumeItem.path = "/";
			rootVolumeItem.id = "Root";
			rootVolumeItem.name = context.getResources().getString(R.string.selector_root);
			
			// Get size of volume
			try {
				final File rootDir = Environment.getRootDirectory();
				final String rootPath = rootDir.getAbsolutePath();
				final StatFs stat = new StatFs(rootPath);
				final long blocks = stat.getBlockSizeLong();
				rootVolumeItem.totalSize = blocks * stat.getBlockCountLong();
				rootVolumeItem.freeSpace = blocks * stat.getAvailableBlocksLong(); 
			} catch (Exception ignored) {}
			// The entry is added even when the size lookup failed, with sizes left at their
			// defaults.
			volumes.add(rootVolumeItem);
		}

		// Up to API 23, volumes are labelled by position only. Index 0 is the primary internal
		// volume, 1 the SD card, and 2 and above USB. Three mount points give Internal, SDCard,
		// USB.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			final ArrayList<String> mountPoints = LibFile.getExternalStorageDirectories(context);

			// Loop thru possible values
			for (int i = 0; i < mountPoints.size(); i++) {
				VolumeItem vol = new VolumeItem();
				vol.path = mountPoints.get(i);
				vol.rootTreeUri = LibFile.findTreeUriFromFilePath(context, vol.path);
				vol.id = (i==0)?"Internal":(i==1)?"SDCard":"USB";
				vol.name = (i==0)?context.getResources().getString(R.string.selector_primary):(i==1)?context.getResources().getString(R.string.selector_sdcard):context.getResources().getString(R.string.selector_usb);
				vol.isPrimary = (i==0);
				vol.isRemovable = (i>0);
				vol.isUsb = (i>1);
				
				// Get size of volume
				try {
					final StatFs stat = new StatFs(vol.path);
					final long blocks = stat.getBlockSizeLong();
					vol.totalSize = blocks * stat.getBlockCountLong();
					vol.freeSpace = blocks * stat.getAvailableBlocksLong();
				} catch (Exception ignored) {}
				volumes.add(vol);
			}
		}
		else {
			boolean foundUsb = false;
            final StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
	        // Above M, the flags come from each StorageVolume rather than from list position.
	        for (StorageVolume volume : storageManager.getStorageVolumes()) {
	        	VolumeItem vol = new VolumeItem();
	        	vol.storageVolume = volume;
	        	vol.state = vol.storageVolume.getState();
	        	// Volumes that are ejecting, removed or unmounted are left out entirely.
	        	if("ejecting".equals(vol.state) || "removed".equals(vol.state) || "unmounted".equals(vol.state)) {
	        		continue;
	        	}
	        	vol.path = LibFile.getVolumePath(vol.storageVolume);
	        	// For the primary emulated volume getUuid returns null, so id is null for it.
	        	vol.id = vol.storageVolume.getUuid();
	        	vol.name = vol.storageVolume.getDescription(context);
	        	vol.rootTreeUri = LibFile.getRootTreeUriFromVolumeId(vol.id); 
				vol.isEmulated = vol.storageVolume.isEmulated();
				vol.isPrimary = vol.storageVolume.isPrimary();
				vol.isRemovable = vol.storageVolume.isRemovable();
				// USB is recognised only by the word "USB" in the description. The match is
				// case-sensitive and depends on the description text.
				vol.isUsb = vol.name.contains("USB");
				if (vol.isUsb) {
					foundUsb = true;
				}
				
	        	// Get size of volume
	    		try {
	    			final StatFs stat = new StatFs(vol.path);
					final long blocks = stat.getBlockSizeLong();
					vol.totalSize = blocks * stat.getBlockCountLong();
					vol.freeSpace = blocks * stat.getAvailableBlocksLong();
	    		} catch (Exception ignored) {}
	    		volumes.add(vol);
	        }

	        // Add an attached usb device separately if it wasn't listed among the storage volumes
	        if (!foundUsb && isUsbDeviceAttached(context)) {
	        	final String[] volInfo = LibFile.getUsbVolumeInfo(context);
	        	if (volInfo != null) {
	        		VolumeItem usbVolume = new VolumeItem();
	        		usbVolume.path = volInfo[0];
	        		// The id is nameOnly of the path with a colon appended. This is the form
	        		// handed to getRootTreeUriFromVolumeId.
	        		usbVolume.id = LibFile.nameOnly(usbVolume.path) + ":";
	        		usbVolume.rootTreeUri = LibFile.getRootTreeUriFromVolumeId(usbVolume.id);
	        		usbVolume.name = volInfo[1];
	        		usbVolume.isRemovable = true;
	        		usbVolume.isUsb = true;
	        		volumes.add(usbVolume);
	        	}
	        }
		}
		
		return volumes;
	}
	
	/**
	 * Get RAM info: total, available, threshold & max allocated memory to application
	 * @param activity The activity whose RAM info is to be retrieved.
	 * @return long[] array with index 0 - total, 1 - available, 2 - threshold & 3 - max allocated memory to application
	 */
	public static long[] getRamInfo(Activity activity) {
		final ActivityManager activityManager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
		final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		// getMemoryClass is in megabytes, and multiplying by 1024*1024 gives bytes: 256 becomes
		// 268435456.
		return new long[] {memoryInfo.totalMem, memoryInfo.availMem, memoryInfo.threshold, activityManager.getMemoryClass()*1024*1024};
	}
	
	/**
	 * Lists installed applications, drops those whose package name is in ignoredApps (null means
	 * no filtering), and sorts by label ignoring case. An application that throws while being read
	 * is skipped, not fatal.
	 */
	public static AppItem[] getInstalledApkInfo(Context context, final String ignoredApps[]) {
		final PackageManager pm = context.getPackageManager();

		// Stores info about the package that contains this installed application
        final List<ApplicationInfo> packages = pm.getInstalledApplications(0);

        ArrayList<AppItem> userApps = new ArrayList<AppItem>();
        
        for (ApplicationInfo appInfo : packages) {
        	try {
        		final AppItem userApp = new AppItem();
        		
        		// Application package's full path e.g. /data/app/pkgname.apk
        		userApp.apkPath = appInfo.sourceDir;

        		// Application package name
        		userApp.pkgName = appInfo.packageName;
        		
        		// The data folder of the app e.g. /data/data/pkgname
        		userApp.dataDir = appInfo.dataDir;

        		// Application name
        		userApp.appName = (String) pm.getApplicationLabel(appInfo);
        		// This fallback keeps the sort below from ever seeing a null name.
        		if (userApp.appName == null) {
        			userApp.appName = userApp.pkgName;
        		}
        		
        		// Check whether it is a system app (0x00000081 = FLAG_SYSTEM + FLAG_UPDATED_SYSTEM_APP)
        		userApp.isSystemApp = isSystemApp(appInfo);
        		
        		// Finally add it to the list
        		userApps.add(userApp);
        	} catch (Exception ignored) {}
        }
        
        if (ignoredApps != null) {
        	// Removals go to a copy while the original is iterated. Removing from userApps inside
        	// this loop would throw ConcurrentModificationException.
        	final ArrayList<AppItem> filteredApps = (ArrayList<AppItem>) userApps.clone();
        	final ArrayList<String> toFilter = new ArrayList<String>(Arrays.asList(ignoredApps));
        	for (AppItem appItem: userApps) {
        		if (toFilter.contains(appItem.pkgName)) {
        			filteredApps.remove(appItem);
        		}
        	}
        	userApps = filteredApps;
        }

        final AppItem[] apps = userApps.toArray(new AppItem[0]);

        // Sort the list alphabetically
        Arrays.sort(apps, new Comparator<AppItem>() {
            @Override
            public int compare(AppItem o1, AppItem o2) {
            	return o1.appName.compareToIgnoreCase(o2.appName);
            }
        });
        
		return apps;
	}

	/**
	 * Lists BOOT_COMPLETED receivers, including disabled ones, with each one's manifest and
	 * current enabled state. Filtering and sorting follow the same rules as getInstalledApkInfo.
	 */
	public static AppItem[] getAutostartAppsInfo(Context context, final String ignoredApps[]) {
		final PackageManager pm = context.getPackageManager();
		ArrayList<AppItem> autostartApps = new ArrayList<AppItem>();
		
        // Any exception ends collection. Items added before it are kept and still filtered and
        // sorted.
        try {
        	// Get [autostart] components from "android.intent.action.BOOT_COMPLETED"
    	    final List<ResolveInfo> broadcastReceivers = pm.queryBroadcastReceivers(new Intent("android.intent.action.BOOT_COMPLETED"), PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_RECEIVERS);

    	    // List of the system packages
        	List<String> systemApps = new ArrayList<String>();    
        	
        	final String listSystemPkgsCmd = "pm list packages -s";
        	String systemPkgLines[] = LibFile.rtExec(listSystemPkgsCmd).split("\n");
        	// If the first output line equals LibFile.ERR, the command is retried with the system
        	// library paths in LD_LIBRARY_PATH.
        	if (systemPkgLines[0].equals(LibFile.ERR)){
        		systemPkgLines = LibFile.rtExec("LD_LIBRARY_PATH=/vendor/lib:/system/lib "+listSystemPkgsCmd).split("\n");
        	}
        	
        	int idx;
        	for(String app:systemPkgLines) {
        		// Lines look like "package:<name>", and the text after the first colon is kept. A
        		// line without a colon is kept whole, since indexOf gives -1 and idx becomes 0.
        		idx = app.indexOf(":") + 1;
        		systemApps.add(app.substring(idx));
        	}

        	if (broadcastReceivers != null) {
        		for (ResolveInfo resolveInfo : broadcastReceivers) {
        			final ActivityInfo activityInfo = resolveInfo.activityInfo;
        			final AppItem appItem = new AppItem();
        			appItem.pkgName = activityInfo.packageName;
        			appItem.apkPath = activityInfo.applicationInfo.sourceDir;
        			appItem.dataDir = activityInfo.applicationInfo.dataDir;
        			appItem.appName = (String) pm.getApplicationLabel(activityInfo.applicationInfo);
        			appItem.isSystemApp = isSystemApp(activityInfo.applicationInfo);
        			
        			// Name of the component implementing the application. e.g. org.fdroid.fdroid.receiver.BootReceiver 
        			appItem.componentName = activityInfo.name;
        			
        			// e.g. BootReceiver
        			appItem.componentId = appItem.componentName.substring(appItem.componentName.lastIndexOf(".")+1);

        			// Default enable state
        			appItem.defEnabled = activityInfo.enabled;
        			
        			// Current enable state of the component
        			ComponentName name = new ComponentName(appItem.pkgName, appItem.componentName);
        			final int enable = pm.getComponentEnabledSetting(name);
        			// DEFAULT means the manifest value stands. Any other state except ENABLED,
        			// such as DISABLED_USER, counts as disabled.
        			appItem.nowEnabled = (enable == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) ? appItem.defEnabled : (enable == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        			
        			autostartApps.add(appItem);
        		}
        	}
        } catch (Exception ignored) {}

        if (ignoredApps != null) {
        	// As above, removal happens on a copy while the original list is iterated.
        	final ArrayList<AppItem> filteredApps = (ArrayList<AppItem>) autostartApps.clone();
        	final ArrayList<String> toFilter = new ArrayList<String>(Arrays.asList(ignoredApps));
        	for (AppItem appItem:autostartApps) {
        		if (toFilter.contains(appItem.pkgName)) {
        			filteredApps.remove(appItem);
        		}
        	}
        	autostartApps = filteredApps;
        }

        final AppItem[] apps = autostartApps.toArray(new AppItem[0]);

        // Sort the list alphabetically
        Arrays.sort(apps, new Comparator<AppItem>() {
        	@Override
        	public int compare(AppItem o1, AppItem o2) {
        		return o1.appName.compareToIgnoreCase(o2.appName);
        	}
        });

		return apps;
	}
	
	/**
	 * Either flag bit is enough, so an updated system app also counts as a system app.
	 */
	public static boolean isSystemApp(ApplicationInfo appInfo) {
		return (appInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
	}
	
	/**
	 * getApplicationEnabledSetting throws IllegalArgumentException for a package that is not
	 * installed. That and any other failure end in true.
	 */
	public static boolean isAppEnabled(PackageManager pm, final String appPkgName) {
		try {
			// Check whether this app is un/installed for this user
			int appStatus = pm.getApplicationEnabledSetting(appPkgName);
			switch (appStatus) {
			case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
			// DISABLED_UNTIL_USED counts as enabled here.
			case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
				return true;
			case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
			case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
				return false;
			}
			// Check whether this app is enabled or disabled
			ApplicationInfo appInfo = pm.getApplicationInfo(appPkgName, 0);
			return appInfo.enabled;
			
		} catch (Exception e) {
			return true;
		}
	}
	
	/**
	 * Check whether a service is running or not
	 * @param context Current context
	 * @param serviceClass The service Class
	 * @return true if running else false
	 */
	public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Services are matched by class name alone. Since Android O, getRunningServices returns
	    // only the caller's own services.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Sets a subtext to be clickable in a text
	 * @param text The text
	 * @param target The subtext to be made clickable
	 * @param span The clickable span
	 * @return Spanned text
	 */
	public static Spannable setLink(String text, String target, ClickableSpan span) {
	    Spannable spannable = SpannableStringBuilder.valueOf(text);
	    int startIndexOfLink = -1;
	    int endIndexOfLink;
	    while (true) {
	        startIndexOfLink = text.indexOf(target);
	        if(startIndexOfLink < 0) {
	            break;
	        } else {
	            endIndexOfLink = startIndexOfLink + target.length();
	            spannable.setSpan(span, startIndexOfLink, endIndexOfLink, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	            break;
	        }
	    }
	    return spannable;
	}
	
	/**
	 * Show a message/alert dialog
	 * 
	 * @param parentDialog	Parent dialog on top of which the message dialog is to be shown
	 * @param text	The message
	 * @param title	Title - null for no title [Optional]
	 */
    public static void showMessage(final PanelDialog parentDialog, String text, String title) {
    	parentDialog.clear(true);
    	if (title != null) {
    		parentDialog.setIcon(R.drawable.ic_menu_info);
        	parentDialog.setTitle(title);
    	}
    	parentDialog.setMessage(text);
    	
    	parentDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parentDialog.clear(false);
			}
		});
    
    	parentDialog.show(PanelDialog.MODE_DEFAULT);
    }

	/**
	 * Returns the power of two closest to n, with ties going to the smaller one. Examples: 5 gives
	 * 4, 7 gives 8, 6 gives 4 (both are 2 away), 8 gives 8.
	 */
	public static int getNearestPowerOfTwo(int n) {
		// Subtracting 1 first makes an exact power map to itself: 8 becomes 7, stays 7 after the
		// shifts, and rounds up to 8.
		int x = n - 1;
	    
		// The shifts copy the highest set bit into every lower bit, so 4 (100b) becomes 7 (111b).
		// The +1 below then gives the next power of two.
		x |= x >> 1;
		x |= x >> 2;
		x |= x >> 4;
		x |= x >> 8;
		x |= x >> 16;
		
		x += 1;

		final int prevPo2 = (x>>1);
		// The strict comparison sends ties to prevPo2.
		if (x-n < n-prevPo2) {
	    	return x;
	    }
		else {
			return prevPo2;
		}
	}
}
