/*
 * Full-screen FrameLayout base in which one window at a time is the content view of a shared
 * Activity, and popups are stacked as extra children above the window's first child. The static
 * currentWin is what the static popup helpers and handleBack act on. show() records the window it
 * replaces, detaches both windows and sets itself as content on the UI thread. setActivity must
 * run before any window is constructed, because the constructor uses the static activity as its
 * context.
 */
package app.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import app.window.popup.ActionPopup;
import app.window.popup.ChoicePopup;
import app.window.popup.PleaseWaitPopup;

public abstract class Window2 extends FrameLayout{


	
	/**
	 * Updated by show(); dismissView, showView, handleBack and getLastPleaseWaitView all act on
	 * whatever this holds when they run.
	 */
	private static Window2 currentWin;
	/**
	 * Set only on the first show(), so restorePrevious returns to the window that was current at
	 * that first showing.
	 */
	private Window2 previousWin;
	private boolean shown;
	
	protected static Activity activity;
	protected static SharedPreferences sharedPreferences;
	protected static LayoutInflater layoutInflater;
	private static Display display;
	
	private static Class mainWinClass;
	static int[] viewIdsToHideOnKbdShown;
	
	
	// STATIC STUFF

	public static void setMainWinClass(Class mainWinClass) {
		Window2.mainWinClass = mainWinClass;
	}

	public static void setViewIdsToHideOnKbdShown(int[] viewIds) {
		viewIdsToHideOnKbdShown = viewIds;
	}

	
	
	/**
	 * Removes the window from its parent on the UI thread so it can be handed to setContentView
	 * again, because a view that already has a parent cannot be added elsewhere.
	 */
	private static void detachWindow(final Window2 win){		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ViewParent parent = win.getParent();
				if(parent == null)return;
				ViewGroup fl = (ViewGroup) parent;
				fl.removeViewInLayout(win);
			}
		});		
	}

	
	static void hideKeyboard(View view) {
		
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm == null)return;

		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

	}

	
	
	/**
	 * currentWin is read when the runnable runs, not when this is called.
	 */
	public static void dismissView(final View view){	
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideKeyboard(view);
				currentWin.removeView(view);
			}
		});
	}
	
	
	
	public static void showView(final View view){
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				currentWin.addView(view);
			}
		});
	}

	
	
	/**
	 * Returns true when the back press is consumed. With no popup, the result comes from
	 * restorePrevious. A PleaseWaitPopup on top blocks back and stays. Any other top child is
	 * removed; for example, with 3 children, index 2 goes.
	 */
	public static boolean handleBack(){
		
		if(currentWin == null)return false;
		
		int count = currentWin.getChildCount();
		
		if(count <= 1){
			return currentWin.restorePrevious();
		}
		
		View topView = currentWin.getChildAt(count - 1);
		
		if(topView instanceof PleaseWaitPopup){
			return true;
		}
		

		if(topView instanceof ActionPopup){
			((ActionPopup) topView).adjustLayoutForKeyboard();
		}
		
		
		if(topView instanceof ChoicePopup){
			((ChoicePopup) topView).adjustLayoutForKeyboard();
		}
		
		currentWin.removeView(topView);
		

		return true;
	}

	
	
	/**
	 * layoutInflater and display keep their values until the next setActivity.
	 */
	public static void reset(){
		currentWin = null;
		activity = null;		
		sharedPreferences = null;		
	}

	
	
	public static Activity getActivity() {
		return activity;
	}

	public static Window2 getCurrentWin() {
		return currentWin;
	}
	
	
	
	/**
	 * Returns null when only the base layout is present or when the top child is not a
	 * PleaseWaitPopup.
	 */
	public static PleaseWaitPopup getLastPleaseWaitView(){
		
		int childCount = currentWin.getChildCount();
		if(childCount <= 1)return null;
		
		View lastView = currentWin.getChildAt(childCount - 1);
		
		if(! (lastView instanceof PleaseWaitPopup)){
			return null;
		}
		
		return (PleaseWaitPopup) lastView;
		
	}

	public static Window2 getNewMainWin() {		
		
		try{
			// newInstance needs an accessible no-argument constructor; any failure is printed and
			// null is returned.
			return (Window2) mainWinClass.newInstance();
		}catch(Exception e){
			e.printStackTrace(System.err);
			return null;
		}
	}



	public static SharedPreferences getSharedPreferences() {
		return sharedPreferences;
	}



	public static void setActivity(Activity activity) {
		Window2.activity = activity;		
		display = activity.getWindow().getWindowManager().getDefaultDisplay();
		layoutInflater = activity.getLayoutInflater();
		// A later setSharedPreferences call replaces this store.
		sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);		
	}
	

	public static void setSharedPreferences(SharedPreferences sp){
		sharedPreferences = sp;
	}
	
	
	// NON-STATIC STUFF
	


	public Window2(){
		// The static activity must already be set, since it becomes this view's context.
		super(activity);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}


	/**
	 * Children are appended in array order, so the last one ends up on top.
	 */
	protected void addPopups(Window2[] views){
		for(int i = 0 ; i < views.length ; i++){
			addView(views[i]);
		}
	}



	protected int getH() {
		
		
		// Display.getSize appeared in HONEYCOMB_MR2, so older platforms fall back to the
		// deprecated getHeight.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
			return display.getHeight();
		}else{
			Point size = new Point();
			display.getSize(size);
			return size.y;
		}
		
	}

	protected Window2[] getPopups() {
		// Child 0 is taken to be the window's own layout and every later child must be a Window2;
		// for example, 3 children give 2 popups.
		int count = getChildCount() - 1;
		Window2[] popups = new Window2[count];
		
		for(int i = 0 ; i < count ; i++){
			popups[i] = (Window2) getChildAt(i + 1);
		}
		
		return popups;
	}

	
	protected int getW() {
				
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
			return display.getWidth();
		}else{
			Point size = new Point();
			display.getSize(size);
			return size.x;
		}

	}


	public void onDrag(int x, int y) {}
	public void onHide(){}


	public void onPress(int x, int y) {}
	public void onRelease(int x, int y) {}


		public void onShow(){}

	
	
	/**
	 * Uses currentWin's previousWin rather than this window's own.
	 */
	public boolean restorePrevious(){
		if(currentWin.previousWin != null){
			currentWin.previousWin.show();
			return true;
		}
		return false;
	}


	public void show(){
		if(!shown){
	    	previousWin = currentWin;
	    	if(previousWin != null){
	    		hideKeyboard(previousWin);
				detachWindow(previousWin);
	    	}
			shown = true;
    	}
    	currentWin = this;
    	// The detach and setContentView runnables both go to the UI thread queue, so the detach
    	// runs first.
    	detachWindow(this);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.setContentView(Window2.this);
			}
		});
    }
	
	
    
	@Override
    public boolean onTouchEvent(MotionEvent e){
    	
    	int action = e.getActionMasked();
    	int x = (int) e.getX();
    	int y = (int) e.getY();
    	
    	if(action == MotionEvent.ACTION_DOWN)onPress(x,y);
    	if(action == MotionEvent.ACTION_MOVE)onDrag(x,y);
    	if(action == MotionEvent.ACTION_UP)onRelease(x,y);
    	
    	// Returning true for every event keeps MOVE and UP arriving after DOWN; other actions are
    	// ignored and coordinates are truncated to int.
    	return true;
    }
    

}
