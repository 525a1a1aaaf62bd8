/*
 * Popup offering choices: a click on an option row, the other button or the cancel button
 * dismisses it and reports the result through onSelected or onCancel.
 */
package app.window.popup;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import app.view.ViewIds;

public abstract class ChoicePopup extends PopupBase{
	
	
	private String[] options;
	
	private LinearLayout optionsLayout;
	private ImageButton otherButton;
	private ImageButton cancelButton;
	
	
	@Override
	void handleClick(View v) {
		
		// Option rows are recognised by their parent. The reported position is the row's view id,
		// and its text is read from the row's tv_text child.
		if(v.getParent() == optionsLayout){
			
			LinearLayout optionLayout = (LinearLayout) v;
			int id = optionLayout.getId();
			TextView tv = (TextView) optionLayout.findViewById(ViewIds.tv_text);
			RadioButton rb = (RadioButton) optionLayout.findViewById(ViewIds.rb_radiobutton);
			rb.setChecked(true);					
			dismissView(this);		
			onSelected(tv.getText().toString(), id);	

		}else if(v == otherButton){
			dismissView(this);
			// "other" reports options.length, one past the last option index; with 3 options that
			// is 3.
			onSelected("other", options.length);
		}else if(v == cancelButton){
			dismissView(this);
			onCancel();
		}		
	}

	
	
	public void adjustLayoutForKeyboard(){}
	
	
	public abstract void onSelected(String selection, int position);
	
	
	public void onCancel(){}

	
	@Override
	public void show() {
		showView(this);
	}
}
