/*
 * Shared popup base: one click listener forwards every click to handleClick, and restorePrevious
 * returns false so a popup never brings back an earlier window.
 */
package app.window.popup;

import android.view.View;

import app.view.KeyboardAwareScreen;

abstract class PopupBase extends KeyboardAwareScreen{
	
	protected View.OnClickListener clickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			handleClick(v);
		}
	};


	abstract void handleClick(View v);

	@Override
	public boolean restorePrevious() {
		return false;
	}



}
