/*
 * Plain mutable record for one app row; AppsRecyclerAdapter shows its image, appName and pkgName
 * or bakTime, and writes checked back.
 */
package com.albevel.ffm;

import android.graphics.drawable.Drawable;

public class AppItem {
	public String appName;
	public String pkgName;
	public String apkPath;
	public String srcDir;
	public String dataDir;
	public String bakTime;
	public Drawable image;
	public boolean isSystemApp;
	public String componentId;
	public String componentName;
	public String componentType;
	public boolean defEnabled;
	public boolean nowEnabled;
	public int position;
	public boolean checked;
	public Object tag;
	
}
