/*
 * Shows a layout inflated from panel_progress_layout in a Dialog with no title, using the panel
 * theme and a 50 percent dim behind it. The view is built in the constructor but only set as
 * content in onCreate, so setMessage works before or after show.
 */
package com.albevel.ffm;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class PanelProgress extends Dialog {
	private final Context mContext;
	private View mView;
	
	private TextView mMessageView;
    private CharSequence mMessage;

	public PanelProgress(Context context) {
		super(context, android.R.style.Theme_Panel);
		
		mContext = context;
		mView = ((LayoutInflater) context.getSystemService(
	    		Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.panel_progress_layout, null);
		
		// The window feature is requested before any content is set, since onCreate's
		// setContentView comes later.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// dimAmount only takes effect once FLAG_DIM_BEHIND is set on the window.
		params.dimAmount = 0.5f;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		setContentView(mView); 
		super.onCreate(savedInstanceState);
	}
	
	public View getRootView()
	{
		return mView;
	}
	
	public void setMessage(CharSequence message)
    {
        mMessage = message;
        // The view is looked up on each call, and the null check makes the call do nothing if the
        // layout has no message view.
        mMessageView = mView.findViewById(R.id.message);
        if (mMessageView != null)
            mMessageView.setText(mMessage);
    }
}
