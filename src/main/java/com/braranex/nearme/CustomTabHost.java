/*
 * Lets an optional delegate veto tab changes: setCurrentTab passes the requested index to the
 * delegate and switches only if it returns true. With no delegate set, every change goes through.
 */
package com.braranex.nearme;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

public class CustomTabHost extends TabHost {
	
	public interface CustomTabHostDelegate {
		public boolean customTabHostShouldSelectTab(int index);
	}
	
	private CustomTabHostDelegate mDelegate = null;
	
	public void setDelegate(CustomTabHostDelegate delegate){
		mDelegate = delegate;
	}
	
	public void setCurrentTab(int index){
		if (mDelegate == null || mDelegate.customTabHostShouldSelectTab(index)){
			super.setCurrentTab(index);
		}
	}	
	
	public CustomTabHost (Context context){
		super(context);
	}

	public CustomTabHost(Context context, AttributeSet attrs) {
		super(context,attrs);
	}

}
