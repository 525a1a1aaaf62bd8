/*
 * Popup shown over the current window; any click dismisses it and then runs
 * adjustLayoutForKeyboard.
 */
package app.window.popup;

import android.view.View;

public abstract class ActionPopup extends PopupBase{
		
    
	public abstract void adjustLayoutForKeyboard();


	@Override
	void handleClick(View v) {
		dismissView(this);
		adjustLayoutForKeyboard();
	}


	@Override
	public void show() {
		showView(this);
	}

}
