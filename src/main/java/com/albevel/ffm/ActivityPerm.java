/*
 * Runs a helper activity that asks the user for one permission per launch and reports the outcome.
 * Callers start it through the static request methods, which pass an action naming the permission,
 * their own request code and optional extra data. onCreate reads these, and requestPermission
 * hands off to the matching instance method, which either calls the runtime permission API or
 * shows a CustomDialog that leads to a settings screen or the folder picker. The answer comes back
 * in onRequestPermissionsResult or onActivityResult; each re-checks or reads the outcome, sends a
 * local broadcast with the action and the caller's code, sets the activity result and finishes.
 * Runtime denials are tracked in two comma lists in private preferences, and the static check
 * methods test a permission without starting anything.
 */
package com.albevel.ffm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class ActivityPerm extends Activity {

	/**
	 * Private request codes for the system calls this activity makes. They are all distinct, so
	 * each branch in onActivityResult and onRequestPermissionsResult matches at most one of them.
	 */
	public static final int PERMISSION_WRITE_STORAGE_REQUEST_CODE = 450;
	public static final int PERMISSION_MANAG_STORAGE_REQUEST_CODE = 460;
	public static final int PERMISSION_DRAW_OVERLAYS_REQUEST_CODE = 400;
	public static final int PERMISSION_BACK_OVERLAYS_REQUEST_CODE = 401;
	public static final int PERMISSION_SAF_SELECTION_REQUEST_CODE = 500;
	public static final int PERMISSION_NOTIF_LST_SRV_REQUEST_CODE = 550;
	public static final int PERMISSION_NOTIF_POST_V1_REQUEST_CODE = 435;
	public static final int PERMISSION_NOTIF_POST_V2_REQUEST_CODE = 436;

    /**
     * Intent extra keys. REQUEST_CODE and EXTRA_DATA are read in onCreate and written into every
     * broadcast; TREE_URI is only set in the result intent of a successful folder pick.
     */
    public static final String TREE_URI = "activity_perm_tree_uri";
    public static final String REQUEST_CODE = "activity_perm_request_code";
    public static final String EXTRA_DATA = "activity_perm_extra_data";
    
    /**
     * Each action string serves twice: as the action of the intent that starts this activity, and
     * as the action of the local broadcast that reports the outcome back.
     */
    public static final String ACTION_WRITE_STORAGE_PERMISSION = "PERM_WRITE_STORAGE";
    public static final String ACTION_MANAG_STORAGE_PERMISSION = "PERM_MANAG_STORAGE";
    public static final String ACTION_DRAW_OVERLAYS_PERMISSION = "PERM_DRAW_OVERLAYS";
    public static final String ACTION_BACK_OVERLAYS_PERMISSION = "PERM_BACK_OVERLAYS";
    public static final String ACTION_SAF_SELECTION_PERMISSION = "PERM_SAF_SELECTION";
    public static final String ACTION_NOTIF_LST_SRV_PERMISSION = "PERM_NOTIF_LST_SRV";
    public static final String ACTION_NOTIF_POST_V1_PERMISSION = "PERM_NOTIF_POST_V1";
    public static final String ACTION_NOTIF_POST_V2_PERMISSION = "PERM_NOTIF_POST_V2";
    
    /**
     * Preference keys for two comma-terminated lists of permission names. They are kept in the
     * same file as mPrefs.
     */
    public static final String PERM_DENIED_BEFORE = "PERM_DENIED_BEFORE";
    public static final String PERM_CHECKBOX_FLAG = "PERM_CHECKBOX_FLAG";
    
    /**
     * Caller's own code, echoed unchanged in every broadcast so the receiver can match replies to
     * its requests; -1 if the caller sent none.
     */
    private int mRequestCode;
    /**
     * Caller's payload. SAF requests read it as a file path; storage requests send it back as the
     * success value.
     */
    private String mExtraData;
    
    /**
     * Opened on the same file name that onActivityResult and the background-overlay dialog open
     * directly, so all of them see the same keys.
     */
    private SharedPreferences mPrefs;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        mPrefs = getSharedPreferences("FFM_prefs_file", Context.MODE_PRIVATE);
        
        // requestWindowFeature has to run before setContentView, or the framework rejects it; the
        // flag lets the layout extend past the system bar area.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_perm);
    	
        // The empty listener makes the root layout consume taps, so a tap on the backdrop does
        // nothing instead of reaching anything beneath.
        findViewById(R.id.layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {}
		});
        
        Intent callingIntent = getIntent();
        
        // Read before any dialog is built, because every listener and result branch reports back
        // with these two fields.
        mRequestCode = callingIntent.getIntExtra(REQUEST_CODE, -1);
        mExtraData = callingIntent.getStringExtra(EXTRA_DATA);
        
        String permissionRequested = callingIntent.getAction();
        
        // requestPermission then matches no action for null, so no dialog or system request
        // follows.
        if(permissionRequested == null)
        {
        	finish();
        	overridePendingTransition(0, 0);
        }
        
        requestPermission(permissionRequested);
        
		// Zero animations make the activity appear without a transition, so only the dialog or
		// system prompt is noticed.
		overridePendingTransition(0, 0);
	}

    /**
     * Multiplies by the screen density and truncates toward zero, for example 10 dip at density
     * 2.75 gives 27.5, returned as 27.
     */
    public int dip(Context context, int dip){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int)(dip * metrics.density);
    }
    
    /**
     * Compares the action against each known constant in turn. The strings are distinct, so at
     * most one request method runs; an unknown action or null runs none.
     */
    private void requestPermission(String permission)
    {
    	if(ACTION_DRAW_OVERLAYS_PERMISSION.equals(permission))
    		requestDrawOverlaysPermission();
    	
    	if(ACTION_BACK_OVERLAYS_PERMISSION.equals(permission))
    		requestBackOverlaysPermission();

    	if(ACTION_WRITE_STORAGE_PERMISSION.equals(permission))
    		requestStoragePermissions();
    	
    	if(ACTION_MANAG_STORAGE_PERMISSION.equals(permission))
    		requestManageStoragePermission();

    	// For this action the extra data is the file path whose storage volume the picker should
    	// open on.
    	if(ACTION_SAF_SELECTION_PERMISSION.equals(permission))
    		requestSAFPermission(mExtraData);

    	if(ACTION_NOTIF_LST_SRV_PERMISSION.equals(permission))
    		requestNotificationListenerPermission();

    	if(ACTION_NOTIF_POST_V1_PERMISSION.equals(permission))
    		requestPostNotificationsPermission();

    	if(ACTION_NOTIF_POST_V2_PERMISSION.equals(permission))
    		requestPostNotificationsPermissionWithCheckbox();
    }
    
	/**
	 * Splits the stored list on commas and tests for an exact entry. For example
	 * "android.permission.WRITE_EXTERNAL_STORAGE," splits into one element, since split drops the
	 * trailing empty string. An empty preference yields a single empty element, which matches no
	 * permission name.
	 */
	private boolean wasPermissionDeniedBefore(String permissionString){
        String denied_list = mPrefs.getString(PERM_DENIED_BEFORE, "");
        List<String> permissions = Arrays.asList(denied_list.split(","));
        if(permissions.contains(permissionString))
        	return true;
        else
        	return false;
	}
	
	/**
	 * Appends the name plus a trailing comma only when it is absent, so names never repeat. commit
	 * writes synchronously, so the entry is stored before the dialog that follows is shown.
	 */
	private void savePermissionDeniedBefore(String permissionString){
        String denied_list = mPrefs.getString(PERM_DENIED_BEFORE, "");
        List<String> permissions = Arrays.asList(denied_list.split(","));
        if(!permissions.contains(permissionString)){
        	denied_list = denied_list + permissionString + ",";
        	mPrefs.edit().putString(PERM_DENIED_BEFORE, denied_list).commit();
        }
	}
	
	/**
	 * Same list format as the denied-before list, but it records permissions whose "never show
	 * again" box the user ticked.
	 */
	private boolean wasCustomCheckboxFlagged(String permissionString){
        String flagged_list = mPrefs.getString(PERM_CHECKBOX_FLAG, "");
        List<String> permissions = Arrays.asList(flagged_list.split(","));
        if(permissions.contains(permissionString))
        	return true;
        else
        	return false;
	}
	
	/**
	 * Adds only new names, each ending with a comma, for example "" becomes
	 * "android.permission.WRITE_EXTERNAL_STORAGE,".
	 */
	private void saveCustomCheckboxFlagged(String permissionString){
        String flagged_list = mPrefs.getString(PERM_CHECKBOX_FLAG, "");
        List<String> permissions = Arrays.asList(flagged_list.split(","));
        if(!permissions.contains(permissionString)){
        	flagged_list = flagged_list + permissionString + ",";
        	mPrefs.edit().putString(PERM_CHECKBOX_FLAG, flagged_list).commit();
        }
	}
	
    /**
     * Uses LocalBroadcastManager, so only receivers registered in this app's process for the
     * action see the reply. A null extra_data is how every branch here reports a denial or cancel.
     */
    public void sendLocalBroadcast(String action, int request_code, String extra_data)
    {
		Intent intent = new Intent(action);
		intent.putExtra(REQUEST_CODE, request_code);
		intent.putExtra(EXTRA_DATA, extra_data);
		LocalBroadcastManager.getInstance(ActivityPerm.this).sendBroadcast(intent);
    }
	
    /**
     * Handles returns from settings screens and the folder picker. Apart from the SAF branch, each
     * branch ignores resultCode and checks the permission state again, because the user may change
     * it in settings whatever way they leave.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == PERMISSION_DRAW_OVERLAYS_REQUEST_CODE)
        {
    		if(checkDrawOverlaysPermission(ActivityPerm.this)){
    			sendLocalBroadcast(ACTION_DRAW_OVERLAYS_PERMISSION, mRequestCode, "PERMISSION_GRANTED");
    			setResult(Activity.RESULT_OK);
    		}else{
    			sendLocalBroadcast(ACTION_DRAW_OVERLAYS_PERMISSION, mRequestCode, null);
    			setResult(Activity.RESULT_CANCELED);
    		}
        	finish();
        	overridePendingTransition(0, R.anim.fade_out);        	
        }
        
        if (requestCode == PERMISSION_BACK_OVERLAYS_REQUEST_CODE)
        {
            // A missing key counts as granted, because the default passed is true; only the
            // "already granted" button in requestBackOverlaysPermission writes this key here.
            SharedPreferences prefs = getSharedPreferences("FFM_prefs_file", Context.MODE_PRIVATE);
            if(prefs.getBoolean("FFM_overlay_from_background", true)){
    			sendLocalBroadcast(ACTION_BACK_OVERLAYS_PERMISSION, mRequestCode, "PERMISSION_GRANTED");
    			setResult(Activity.RESULT_OK);
    		}else{
    			sendLocalBroadcast(ACTION_BACK_OVERLAYS_PERMISSION, mRequestCode, null);
    			setResult(Activity.RESULT_CANCELED);
    		}
        	finish();
        	overridePendingTransition(0, R.anim.fade_out);        	
        }

        if (requestCode == PERMISSION_MANAG_STORAGE_REQUEST_CODE)
        {
    		// On success the broadcast carries the caller's extra data back, not the
    		// "PERMISSION_GRANTED" marker used by the overlay and notification branches.
    		if(checkManageStoragePermission(ActivityPerm.this)){
    			sendLocalBroadcast(ACTION_MANAG_STORAGE_PERMISSION, mRequestCode, mExtraData);
    			setResult(Activity.RESULT_OK);
    		}else{
    			sendLocalBroadcast(ACTION_MANAG_STORAGE_PERMISSION, mRequestCode, null);
    			setResult(Activity.RESULT_CANCELED);
    		}
        	finish();
        	overridePendingTransition(0, R.anim.fade_out);        	
        }
        
        
        if (requestCode == PERMISSION_SAF_SELECTION_REQUEST_CODE)
        {
    		// The folder picker does report a result code. On RESULT_OK, data is expected to carry
    		// the chosen tree URI.
    		if (resultCode == Activity.RESULT_OK) {
    			Uri treeUri = data.getData();
    		    grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    		    final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    		    // Taking a persistable read/write grant keeps access to the tree after this
    		    // activity and process end; without it the URI grant would be lost.
    		    getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
    			sendLocalBroadcast(ACTION_SAF_SELECTION_PERMISSION, mRequestCode, mExtraData);
    			// Callers that started this activity for a result get both the original extra data
    			// and the tree URI. The broadcast carries only the extra data.
    			Intent result = new Intent();
    			result.putExtra(EXTRA_DATA, mExtraData);
    			result.putExtra(TREE_URI, treeUri);
    			setResult(Activity.RESULT_OK, result);
    		}else{
    			sendLocalBroadcast(ACTION_SAF_SELECTION_PERMISSION, mRequestCode, null);
    			setResult(Activity.RESULT_CANCELED);
    		}
        	finish();
        	overridePendingTransition(0, R.anim.fade_out);        	
        }
        

        if (requestCode == PERMISSION_NOTIF_LST_SRV_REQUEST_CODE)
        {
    		if(checkNotificationListenerPermission(this)){
    			sendLocalBroadcast(ACTION_NOTIF_LST_SRV_PERMISSION, mRequestCode, "PERMISSION_GRANTED");
    			setResult(Activity.RESULT_OK);
    		}else{
    			sendLocalBroadcast(ACTION_NOTIF_LST_SRV_PERMISSION, mRequestCode, null);
    			setResult(Activity.RESULT_CANCELED);
    		}
        	finish();
        	overridePendingTransition(0, R.anim.fade_out);        	
        }
        
        // Reached when the user comes back from app settings after a permanent notification
        // denial; the permission is checked again, not inferred.
        if (requestCode == PERMISSION_NOTIF_POST_V1_REQUEST_CODE){
    		if(ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED){
    			sendLocalBroadcast(ACTION_NOTIF_POST_V1_PERMISSION, mRequestCode, "PERMISSION_GRANTED");
    			setResult(Activity.RESULT_OK);
    		}else{
    			sendLocalBroadcast(ACTION_NOTIF_POST_V1_PERMISSION, mRequestCode, null);
    			setResult(Activity.RESULT_CANCELED);
    		}
        	finish();
        	overridePendingTransition(0, R.anim.fade_out);        	
        }
        
        if (requestCode == PERMISSION_NOTIF_POST_V2_REQUEST_CODE){
    		if(ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED){
    			sendLocalBroadcast(ACTION_NOTIF_POST_V2_PERMISSION, mRequestCode, "PERMISSION_GRANTED");
    			setResult(Activity.RESULT_OK);
    		}else{
    			sendLocalBroadcast(ACTION_NOTIF_POST_V2_PERMISSION, mRequestCode, null);
    			setResult(Activity.RESULT_CANCELED);
    		}
        	finish();
        	overridePendingTransition(0, R.anim.fade_out);        	
        }
        
        // back from the app's settings after storage was denied for good
        if (requestCode == PERMISSION_WRITE_STORAGE_REQUEST_CODE){
    		// Uses checkPermission, so below API 23 this reports granted.
    		if(checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
    			sendLocalBroadcast(ACTION_WRITE_STORAGE_PERMISSION, mRequestCode, mExtraData);
    			setResult(Activity.RESULT_OK);
    		}else{
    			sendLocalBroadcast(ACTION_WRITE_STORAGE_PERMISSION, mRequestCode, null);
    			setResult(Activity.RESULT_CANCELED);
    		}
        	finish();
        	overridePendingTransition(0, R.anim.fade_out);
        }
	}
	
    public static boolean checkPermission(Context context, String permission)
    {
        // Below API 23 the runtime check is skipped, so permissions granted at install time
        // report true.
        int result = PackageManager.PERMISSION_GRANTED;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        	result = ContextCompat.checkSelfPermission(context, permission);
        if (result == PackageManager.PERMISSION_GRANTED){
            return true;
        }
        return false;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers that are not activities, such as services, start this
     * activity. The same pattern is used by every static launcher below.
     */
    public static void requestStoragePermissions(Context context, int request_code, String extra_data)
    {
        Intent intent = new Intent(context, ActivityPerm.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(ACTION_WRITE_STORAGE_PERMISSION);
        intent.putExtra(REQUEST_CODE, request_code);
        intent.putExtra(EXTRA_DATA, extra_data);
        context.startActivity(intent);
    }

    /**
     * Asks for read and write together; onRequestPermissionsResult judges the outcome only by the
     * first entry, READ_EXTERNAL_STORAGE.
     */
    public void requestStoragePermissions()
    {
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_STORAGE_REQUEST_CODE);
    }

    /**
     * Below API 33 this returns without starting anything or sending a broadcast, so callers on
     * older releases must not wait for a reply.
     */
    public static void requestPostNotificationsPermission(Context context, int request_code)
    {
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
    		return;
    	}
        Intent intent = new Intent(context, ActivityPerm.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(ACTION_NOTIF_POST_V1_PERMISSION);
        intent.putExtra(REQUEST_CODE, request_code);
        context.startActivity(intent);
    }

    /**
     * Repeats the API 33 check because the activity can also reach this method through
     * requestPermission with the action set directly.
     */
    @SuppressLint("InlinedApi")
	private void requestPostNotificationsPermission()
    {
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
    		return;
    	}
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.POST_NOTIFICATIONS},
        		PERMISSION_NOTIF_POST_V1_REQUEST_CODE);
    }
    
    /**
     * Same request as the V1 launcher, but the denial path differs: after a permanent denial V2
     * offers a "never show again" box, while V1 always shows the settings dialog.
     */
    public static void requestPostNotificationsPermissionWithCheckbox(Context context, int request_code)
    {
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
    		return;
    	}
        Intent intent = new Intent(context, ActivityPerm.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(ACTION_NOTIF_POST_V2_PERMISSION);
        intent.putExtra(REQUEST_CODE, request_code);
        context.startActivity(intent);
    }

    @SuppressLint("InlinedApi")
	private void requestPostNotificationsPermissionWithCheckbox()
    {
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
    		return;
    	}
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.POST_NOTIFICATIONS},
        		PERMISSION_NOTIF_POST_V2_REQUEST_CODE);
    }
    
    /**
     * Granted results finish at once with a broadcast. Denied results build a dialog whose text
     * and buttons depend on the system rationale flag and the two preference lists.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An empty grantResults array falls into the denial branch, the same as an explicit
        // refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        	if(requestCode==PERMISSION_WRITE_STORAGE_REQUEST_CODE){
    			sendLocalBroadcast(ACTION_WRITE_STORAGE_PERMISSION, mRequestCode, mExtraData);
    			setResult(Activity.RESULT_OK);
    			finish();
            	overridePendingTransition(0, R.anim.fade_out);        	
        		return;
        	}
        	if(requestCode==PERMISSION_NOTIF_POST_V1_REQUEST_CODE){
    			sendLocalBroadcast(ACTION_NOTIF_POST_V1_PERMISSION, mRequestCode, "PERMISSION_GRANTED");
    			setResult(Activity.RESULT_OK);
    			finish();
            	overridePendingTransition(0, R.anim.fade_out);        	
        		return;
        	}
        	if(requestCode==PERMISSION_NOTIF_POST_V2_REQUEST_CODE){
    			sendLocalBroadcast(ACTION_NOTIF_POST_V2_PERMISSION, mRequestCode, "PERMISSION_GRANTED");
    			setResult(Activity.RESULT_OK);
    			finish();
            	overridePendingTransition(0, R.anim.fade_out);        	
        		return;
        	}
        } else {
        	// Picks the denial text and reply action from the request code; the message grows
        	// below as retry and settings texts are appended.
        	String message = "";
        	String broadcastAction = null;
        	if(requestCode==PERMISSION_WRITE_STORAGE_REQUEST_CODE){
        		message = getResources().getString(R.string.perm_denied_storage);
        		broadcastAction = ACTION_WRITE_STORAGE_PERMISSION;
        	}
        	
        	if(requestCode==PERMISSION_NOTIF_POST_V1_REQUEST_CODE){
        		message = getResources().getString(R.string.perm_denied_notification);
        		broadcastAction = ACTION_NOTIF_POST_V1_PERMISSION;
        	}
        	
        	if(requestCode==PERMISSION_NOTIF_POST_V2_REQUEST_CODE){
        		message = getResources().getString(R.string.perm_denied_notification);
        		broadcastAction = ACTION_NOTIF_POST_V2_PERMISSION;
        	}
        	
        	// An unrecognized request code returns here with no dialog, broadcast or finish.
        	if(broadcastAction == null)
        		return;
        	
        	CustomDialog dialog = new CustomDialog(this, CustomDialog.MODE_DEFAULT);
			dialog.setTitle(R.string.perm_denied);
			dialog.setCancelable(true);
			// Copied into a final local so the anonymous listeners below can use it.
			final String action = broadcastAction;
			
			// The cancel button and the cancel listener both end the request as a denial with a
			// null broadcast.
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					sendLocalBroadcast(action, mRequestCode, null);
	    			setResult(Activity.RESULT_CANCELED);
					finish();
			    	overridePendingTransition(0, R.anim.fade_out);
				}
			});
			
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					sendLocalBroadcast(action, mRequestCode, null);
	    			setResult(Activity.RESULT_CANCELED);
					finish();
			    	overridePendingTransition(0, R.anim.fade_out);
				}
			});
			
	    	// Below API 23 a named permission is treated as if a rationale should be shown, so the
	    	// permanent-denial branch is never taken there.
	    	boolean shouldShowRationale = false;
	        if(permissions.length > 0){
	        	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
	        		shouldShowRationale = true;
	        	else
	        		shouldShowRationale = shouldShowRequestPermissionRationale(permissions[0]);
	        }
			
	        // Without a permission name it counts as denied before
	        boolean wasPermissionDeniedBefore = true;
	        if(permissions.length > 0){
	        	wasPermissionDeniedBefore = wasPermissionDeniedBefore(permissions[0]);
	        }
	        
			// No rationale plus an earlier recorded denial is treated as the system no longer
			// prompting, so the user is sent to app settings instead of being offered a retry.
			if(!shouldShowRationale && wasPermissionDeniedBefore)
			{
				// The V1 notification request always shows the settings dialog here, without the
				// "never show again" checkbox.
				if(requestCode==PERMISSION_NOTIF_POST_V1_REQUEST_CODE){
					message += getResources().getString(R.string.perm_denied_msg_retry) + 
							getResources().getString(R.string.perm_denied_msg_settings);
					dialog.setMessage(message);
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.perm_takemethere), new OnClickListener() {
						@SuppressLint("NewApi")
						@Override
						public void onClick(DialogInterface dialog, int which) {
				        	final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				            Uri uri = Uri.parse("package:" + getPackageName());
				            intent.setData(uri);
				            try{
				                // The captured requestCode routes the return to the matching
				                // branch of onActivityResult. If the settings screen cannot be
				                // opened, the exception is swallowed and the dialog stays up.
				                startActivityForResult(intent, requestCode);
				            } catch (Exception e) {
				            }				
						}
					});
					dialog.show();
					return;
				}
				else
				{
					// Storage and V2 notification requests show the checkbox only while the user
					// has not ticked it before for this permission.
					if(permissions.length > 0 && !wasCustomCheckboxFlagged(permissions[0]))
					{
						message += getResources().getString(R.string.perm_denied_msg_retry) + 
								getResources().getString(R.string.perm_denied_msg_settings);
	
						dialog.setMessage(message);
			
			        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						final CheckBox cb = new CheckBox(this);
						cb.setLayoutParams(params);
						cb.setText(R.string.perm_nevershowagain);
						dialog.addView(cb);
						
						dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.perm_takemethere), new OnClickListener() {
							@SuppressLint("NewApi")
							@Override
							public void onClick(DialogInterface dialog, int which) {
					        	final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					            Uri uri = Uri.parse("package:" + getPackageName());
					            intent.setData(uri);
					            try{
					                startActivityForResult(intent, requestCode);
					            } catch (Exception e) {
					            }				
							}
						});
						
						// On any dismissal a ticked box is saved, so the next permanent denial of
						// this permission skips the dialog and ends at once.
						dialog.setOnDismissListener(new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								if(cb.isChecked())
									saveCustomCheckboxFlagged(permissions[0]);
							}
						});
						
						dialog.show();
						return;
					}
					else
					{
						// The box was ticked before: no dialog, the request ends as a refusal does.
						sendLocalBroadcast(action, mRequestCode, null);
						setResult(Activity.RESULT_CANCELED);
						finish();
						overridePendingTransition(0, 0);
						return;
					}
				}
			}
	
			// Records a denial the first time it comes with a rationale. Trace: the first refusal
			// has rationale true and no record, so it is saved here; a later refusal with
			// rationale false then finds the record and takes the settings branch. A refusal with
			// no rationale and no record falls through to the retry dialog.
			if(shouldShowRationale && !wasPermissionDeniedBefore)
				savePermissionDeniedBefore(permissions[0]);

			// The retry dialog shows only the denial text plus the retry text, with no settings
			// hint.
			message += getResources().getString(R.string.perm_denied_msg_retry);

			dialog.setMessage(message);

			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.retry), new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Runs the same runtime request again through the action string, so its result
					// returns to this method in the same activity.
					requestPermission(action);
				}
			});
			
			dialog.show();
			return;
        }
    }
	
    
    /**
     * Below API 23 overlay drawing needs no grant, so this reports true.
     */
    public static boolean checkDrawOverlaysPermission(Context context){
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
    		return true;
    	return android.provider.Settings.canDrawOverlays(context);
    }
    
    public static void requestDrawOverlaysPermission(Context context, int request_code)
    {
        Intent intent = new Intent(context, ActivityPerm.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(ACTION_DRAW_OVERLAYS_PERMISSION);
        intent.putExtra(REQUEST_CODE, request_code);
        context.startActivity(intent);
    }

    /**
     * Below API 23 this returns without a dialog, broadcast or finish.
     */
    public void requestDrawOverlaysPermission()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        CustomDialog dialog = new CustomDialog(this, CustomDialog.MODE_DEFAULT);
		dialog.setTitle(R.string.app_name);
		dialog.setMessage(getResources().getString(R.string.perm_overlays));
		
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.perm_takemethere), new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            	intent.setData(Uri.parse("package:" + getPackageName()));
            	// The grant is checked again when the overlay settings screen returns, in
            	// onActivityResult.
            	startActivityForResult(intent, PERMISSION_DRAW_OVERLAYS_REQUEST_CODE);
			}
		});
		
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new OnClickListener() {
			@Override
		public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				sendLocalBroadcast(ACTION_DRAW_OVERLAYS_PERMISSION, mRequestCode, null);
    			setResult(Activity.RESULT_CANCELED);
				finish();
		    	overridePendingTransition(0, R.anim.fade_out);
			}
		});
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				sendLocalBroadcast(ACTION_DRAW_OVERLAYS_PERMISSION, mRequestCode, null);
    			setResult(Activity.RESULT_CANCELED);
				finish();
		    	overridePendingTransition(0, R.anim.fade_out);
			}
		});
		
		dialog.show();
    }
    
    
    // False on MIUI versions 11 to 15
    public static boolean checkBackOverlaysPermission(Context context)
    {
    	// Reads a system property through reflection on the hidden SystemProperties.get. Any
    	// failure, such as the class or method being absent, counts as granted.
    	try{
			Class<?> spClz = Class.forName("android.os.SystemProperties");
			Method method = spClz.getMethod("get", String.class);
			String propName = "ro.miui.ui.version.name";
			String result = (String) method.invoke(spClz, propName);
			if(result!=null){
				// Plain substring tests: a value such as "V14" contains "14" and returns false,
				// while "V10" matches none and returns true.
				if(result.contains("11"))
					return false;
				if(result.contains("12"))
					return false;
				if(result.contains("13"))
					return false;
				if(result.contains("14"))
					return false;
				if(result.contains("15"))
					return false;
			}
			return true;
    	} catch (Exception e) {
            return true;
    	}
    }
    
    public static void requestBackOverlaysPermission(Context context, int request_code)
    {
        Intent intent = new Intent(context, ActivityPerm.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(ACTION_BACK_OVERLAYS_PERMISSION);
        intent.putExtra(REQUEST_CODE, request_code);
        context.startActivity(intent);
    }

    /**
     * Offers app details settings, or a button that records the user's word that the grant is
     * already in place.
     */
    public void requestBackOverlaysPermission()
    {
        CustomDialog dialog = new CustomDialog(this, CustomDialog.MODE_DEFAULT);
		dialog.setTitle(R.string.app_name);
		dialog.setMessage(getResources().getString(R.string.perm_overlaybg));
		
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.perm_takemethere), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
            	// Returning from app settings lands in onActivityResult, which decides from the
            	// stored preference, not from a system check.
            	Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS); 
    			Uri uri = Uri.fromParts("package", getPackageName(), null); 
    			intent.setData(uri); 
                startActivityForResult(intent, PERMISSION_BACK_OVERLAYS_REQUEST_CODE);
			}
		});
		
		// This button stores the user's claim in the same preference that onActivityResult reads,
		// and reports the request as granted, as that branch does for a stored true.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.perm_alreadygranted), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences prefs = getSharedPreferences("FFM_prefs_file", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("FFM_overlay_from_background", true);
                edit.commit();
				dialog.dismiss();
				sendLocalBroadcast(ACTION_BACK_OVERLAYS_PERMISSION, mRequestCode, "PERMISSION_GRANTED");
    			setResult(Activity.RESULT_OK);
				finish();
		    	overridePendingTransition(0, R.anim.fade_out);
			}
		});
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				sendLocalBroadcast(ACTION_BACK_OVERLAYS_PERMISSION, mRequestCode, null);
    			setResult(Activity.RESULT_CANCELED);
				finish();
		    	overridePendingTransition(0, R.anim.fade_out);
			}
		});
		
		dialog.show();
    }

    /**
     * Granted when LibFile can find a stored tree URI that covers the path.
     */
    public static boolean checkSAFPermission(Context context, String filePath) {
    	if(LibFile.findTreeUriFromFilePath(context, filePath) != null)
    		return true;
    	else
    		return false;
    }
    
    /**
     * extra_data must be the file path; requestSAFPermission and the folder picker both use it.
     */
    public static void requestSAFPermission(Context context, int request_code, String extra_data)
    {
        Intent intent = new Intent(context, ActivityPerm.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(ACTION_SAF_SELECTION_PERMISSION);
        intent.putExtra(REQUEST_CODE, request_code);
        intent.putExtra(EXTRA_DATA, extra_data);
        context.startActivity(intent);
    }

    /**
     * Shows a tutorial text and image, then launches the system folder picker. Below API 21 it
     * returns without showing anything.
     */
    private void requestSAFPermission(final String filePath)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        
        boolean landscape = false;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        	landscape = true;
        
        int resourceIdentifier;
        int resourceText;
        // Chooses tutorial assets by release: API 30 and up, exactly API 29, or older, each in a
        // portrait or landscape image taken from the current orientation.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
			if(landscape)
            	resourceIdentifier = R.drawable.saf_tutorial_v30_land;
            else
            	resourceIdentifier = R.drawable.saf_tutorial_v30;
			resourceText = R.string.perm_saf_v30;
        }
        else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q){
			if(landscape)
            	resourceIdentifier = R.drawable.saf_tutorial_v29_land;
            else
            	resourceIdentifier = R.drawable.saf_tutorial_v29;
			resourceText = R.string.perm_saf_v29;
        }
        else{
			if(landscape)
            	resourceIdentifier = R.drawable.saf_tutorial_land;
            else
            	resourceIdentifier = R.drawable.saf_tutorial;
			resourceText = R.string.perm_saf;
        }

        // One padding unit in pixels; the text gets half of it below, by integer division, so 25
        // becomes 12.
        int dp10 = LibUtil.dipToPix(ActivityPerm.this, 10);

    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
    			LinearLayout.LayoutParams.WRAP_CONTENT);
        final LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(params);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(dp10, dp10, dp10, 0);
        
    	TextView textView = new TextView(this);
        textView.setLayoutParams(params);
        textView.setText(resourceText);
        textView.setPadding(0, 0, 0, dp10/2);
        
        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(params);
        imageView.setImageResource(resourceIdentifier);

        linearLayout.addView(textView);
        linearLayout.addView(imageView);
        
        CustomDialog dialog = new CustomDialog(this, CustomDialog.MODE_DEFAULT);
        dialog.setView(linearLayout);
        
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	Intent intent;
            	// From API 26 the picker can open on a chosen root. On API 29 and up the volume
            	// containing filePath supplies a ready picker intent.
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            		intent = null;
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
	            		StorageManager sm = (StorageManager) getSystemService(STORAGE_SERVICE);
						// getStorageVolume gives null when the path is on no known volume; that
						// case, and API 26 to 28, use the fallback below.
						StorageVolume volume = sm.getStorageVolume(new File(filePath));
						if(volume != null)
							intent = volume.createOpenDocumentTreeIntent();
					}
					if(intent == null){
						// Builds a tree URI on the external storage provider, whose document id is
						// LibFile.nameOnly of the path plus a colon, and passes its root document
						// as EXTRA_INITIAL_URI.
						intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
	    				Uri uri = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents",
	    						LibFile.nameOnly(filePath) + ":");
		    			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri)));
					}
            	} else {
            		// Below API 26 the picker opens at its default location; the path rides along
            		// as an extra.
            		intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            		intent.putExtra(EXTRA_DATA, filePath);	
            	}
                
                // These grant flags, together with takePersistableUriPermission in
                // onActivityResult, let access to the chosen tree persist.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                startActivityForResult(intent, PERMISSION_SAF_SELECTION_REQUEST_CODE);
            }
        });
        
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				sendLocalBroadcast(ACTION_SAF_SELECTION_PERMISSION, mRequestCode, null);
    			setResult(Activity.RESULT_CANCELED);
				finish();
		    	overridePendingTransition(0, R.anim.fade_out);
			}
		});
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				sendLocalBroadcast(ACTION_SAF_SELECTION_PERMISSION, mRequestCode, null);
    			setResult(Activity.RESULT_CANCELED);
				finish();
		    	overridePendingTransition(0, R.anim.fade_out);
			}
		});
		
		dialog.show();
    }
    
    
    /**
     * Before API 30 write access stands in for all-files access; from API 30 the system's external
     * storage manager flag decides.
     */
    public static boolean checkManageStoragePermission(Context context) {
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
    		return ActivityPerm.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    	else
    		return Environment.isExternalStorageManager();
    }
    
    /**
     * Below API 30 this returns without starting anything or sending a broadcast.
     */
    public static void requestManageStoragePermission(Context context, int request_code, String extra_data)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        Intent intent = new Intent(context, ActivityPerm.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(ACTION_MANAG_STORAGE_PERMISSION);
        intent.putExtra(REQUEST_CODE, request_code);
        intent.putExtra(EXTRA_DATA, extra_data);
        context.startActivity(intent);
    }

    @SuppressLint("NewApi")
	private void requestManageStoragePermission()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        CustomDialog dialog = new CustomDialog(this, CustomDialog.MODE_DEFAULT);
		dialog.setTitle(R.string.app_name);
		dialog.setMessage(getResources().getString(R.string.perm_manage));
		
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.perm_takemethere), new OnClickListener() {
			@Override
		public void onClick(DialogInterface dialog, int which) {
				// The grant is checked again when the all-files access screen returns, in
				// onActivityResult.
				Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            	intent.setData(Uri.parse("package:" + getPackageName()));
            	startActivityForResult(intent, PERMISSION_MANAG_STORAGE_REQUEST_CODE);
			}
		});
		
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				sendLocalBroadcast(ACTION_MANAG_STORAGE_PERMISSION, mRequestCode, null);
    			setResult(Activity.RESULT_CANCELED);
				finish();
		    	overridePendingTransition(0, R.anim.fade_out);
			}
		});
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				sendLocalBroadcast(ACTION_MANAG_STORAGE_PERMISSION, mRequestCode, null);
    			setResult(Activity.RESULT_CANCELED);
				finish();
		    	overridePendingTransition(0, R.anim.fade_out);
			}
		});
		
		dialog.show();
    }
    
    
    /**
     * Reads the secure setting that lists enabled notification listeners and tests whether it
     * contains this app's NotificationListener component name; a missing setting means not
     * granted.
     */
    public static boolean checkNotificationListenerPermission(Context context){
	    ComponentName cn = new ComponentName(context, NotificationListener.class);
	    String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
	    return flat != null && flat.contains(cn.flattenToString());
    }
    
    public static void requestNotificationListenerPermission(Context context, int request_code)
    {
        Intent intent = new Intent(context, ActivityPerm.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(ACTION_NOTIF_LST_SRV_PERMISSION);
        intent.putExtra(REQUEST_CODE, request_code);
        context.startActivity(intent);
    }

    /**
     * Below API 23 this returns without a dialog, broadcast or finish.
     */
    public void requestNotificationListenerPermission(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        
        CustomDialog dialog = new CustomDialog(this, CustomDialog.MODE_DEFAULT);
		dialog.setTitle(R.string.app_name);
		dialog.setMessage(getResources().getString(R.string.perm_notiflistener));
		
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.perm_takemethere), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// This settings screen lists every listener, not only this app; the check in
				// onActivityResult decides the outcome.
				Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            	startActivityForResult(intent, PERMISSION_NOTIF_LST_SRV_REQUEST_CODE);
			}
		});
		
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new OnClickListener() {
				@Override
		public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				sendLocalBroadcast(ACTION_NOTIF_LST_SRV_PERMISSION, mRequestCode, null);
    			setResult(Activity.RESULT_CANCELED);
				finish();
		    	overridePendingTransition(0, R.anim.fade_out);
			}
		});
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				sendLocalBroadcast(ACTION_NOTIF_LST_SRV_PERMISSION, mRequestCode, null);
    			setResult(Activity.RESULT_CANCELED);
				finish();
		    	overridePendingTransition(0, R.anim.fade_out);
			}
		});
		
		dialog.show();
    }
    
}
