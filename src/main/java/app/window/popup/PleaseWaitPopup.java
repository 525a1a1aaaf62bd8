/*
 * Popup that inflates a waiting layout with an optional message, an animated spinner and a cancel
 * button. Pressing cancel dismisses it and then runs adjustLayoutForKeyboard. Window2.handleBack
 * never removes it, so this button is its way out.
 */
package app.window.popup;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.view.LayoutIds;
import app.view.ViewIds;

public abstract class PleaseWaitPopup extends PopupBase{
	

		
	public PleaseWaitPopup(){
		// A null message keeps whatever text the layout defines.
		this(null);

	}
	
	public PleaseWaitPopup(String message){
		layoutInflater.inflate(LayoutIds.popup_please_wait, this);
		
		final TextView tv_message = (TextView) findViewById(ViewIds.tv_message);
		final ImageView spinner = (ImageView) findViewById(ViewIds.iv_loading_spinner);	
		ImageButton btn_cancel = (ImageButton) findViewById(ViewIds.btn_cancel);
		
		if(message != null){
			tv_message.setText(message);
		}
		
		
		// The frame animation is started later on the spinner's queue rather than inside the
		// constructor.
		spinner.post(new Runnable() {			
			@Override
			public void run() {
				AnimationDrawable ad = (AnimationDrawable) spinner.getDrawable();
				ad.start();
			}
		});
		
		
		// The cancel button is the only view given the listener here, so handleClick is reached
		// from it.
		btn_cancel.setOnClickListener(clickListener);
		
	}


	public abstract void adjustLayoutForKeyboard();


	@Override
	public void show() {
		showView(this);
	}


	@Override
	void handleClick(View v) {
		dismissView(this);
		adjustLayoutForKeyboard();
		
	}

}
