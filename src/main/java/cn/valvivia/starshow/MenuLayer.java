/*
 * Shows the main menu as a GLSurfaceView drawn by MenuRender, and loads its images through
 * GLMenuImage before the view is created. Touches are shifted into view coordinates and hit-tested
 * by the renderer. A press marks an item; a release opens one of five activities for items 0 to 4,
 * or toggles background music for items 5 and 6. The music setting is stored in SharedPreferences
 * under "menumusicon", defaults to on, and decides which of the two sound items is shown. Music is
 * stopped and released on pause and recreated on resume.
 */
package cn.valvivia.starshow;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class MenuLayer extends Activity {
	GLSurfaceView glView;
	MenuRender render = new MenuRender();
	private Window window;
	
    /**
     * Preferences file name used by both loadParam and saveParam.
     */
    public static String PREFS_NAME = "cn.valvivia.starshow";
    private MediaPlayer mMusicMP = null;
    private boolean bMenuMusicOn;
    

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		GLMenuImage.load(getResources());
        glView = new GLSurfaceView(this);
        glView.setRenderer(render);
        // It must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(glView);
        Log.v("----------------", "MenuLayer--------- onCreate");                
        loadParam();
        // One of items 5 and 6 is visible at a time: item 5 while music is on, item 6 while it is
        // off.
        render.showItem(5, bMenuMusicOn);
        render.showItem(6, !bMenuMusicOn);
        play_Music();
    }
	
	public void loadParam() {
		  SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		  bMenuMusicOn = settings.getBoolean("menumusicon", true);	  
	  }
	  public void saveParam() {
		  SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		  SharedPreferences.Editor editor = settings.edit();
		  editor.putBoolean("menumusicon", bMenuMusicOn);
		  editor.commit();
	  }
	
	/**
	 * Stopping first releases any existing player, so a new one is created from the raw resource
	 * and playback starts from the beginning. onCreate and onResume both call this method.
	 */
	private void play_Music() {
		if (bMenuMusicOn) {	
			stop_Music();
			if (mMusicMP == null)
				mMusicMP = MediaPlayer.create(getBaseContext(), R.raw.menu_music_bg);
			mMusicMP.start();			
		}
	}
	
	/**
	 * Releases and nulls the player so play_Music and onPause can call this repeatedly; when
	 * mMusicMP is already null it does nothing.
	 */
	private void stop_Music() 
	{
		if (mMusicMP != null)
		{
			try 
			{
				if (mMusicMP.isPlaying()) 
					mMusicMP.stop();	
				mMusicMP.release();	
				mMusicMP = null;
			}
			catch(Exception e) 
			{
				e.printStackTrace();
			}
		}
	}

	@Override
    protected void onPause() {
		// The player is released rather than paused, so onResume starts the music again from the
		// beginning.
		stop_Music();
    	super.onPause();
    	glView.onPause();
    	Log.v("----------------", "MenuLayer--------- onPause");
    }

    @Override
    protected void onResume() {
	    if (bMenuMusicOn) {
	    	play_Music();
	    }
    	super.onResume();
    	Log.v("----------------", "MenuLayer--------- onResume");
    	glView.onResume();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	Log.v("----------------", "MenuLayer--------- onDestroy");
    }
    

    /**
     * Forwards the key to the renderer and reports every key as handled.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	render.onKeyUp(keyCode, event);
    	return true;
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		finish();
    		// After finishing, the back key ends the whole process, not just this activity.
    		android.os.Process.killProcess(android.os.Process.myPid());
    	}
    	else {
    		render.onKeyDown(keyCode, event);
    	}
    	return true;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	switch (event.getAction()) {
    	case MotionEvent.ACTION_DOWN:
            int[] location0 = new int[2];
            location0[0] = (int)event.getX();
            location0[1] = (int)event.getY();
            locationToView(glView, location0);
            // A press only marks an item; navigation and toggling wait for ACTION_UP.
            int itemIndex0 = render.itemWhichChoosed(location0);
            if (itemIndex0 >= 0)
            	render.itemDown(itemIndex0);
    		break;
    	case MotionEvent.ACTION_UP:
    		float x = event.getX();
            float y = event.getY();
            int[] location = new int[2];
            location[0] = (int)event.getX();
            location[1] = (int)event.getY();
            locationToView(glView, location);
            int itemIndex = render.itemWhichChoosed(location);
            // itemUp receives the index even when the release falls outside every item and the
            // index is negative; none of the branches below match in that case.
            render.itemUp(itemIndex);
            if (itemIndex == 0) {
            	Intent itMain = new Intent();
        		itMain.setClass(this, StoryActivity.class);
        		this.startActivity(itMain);
            } else if (itemIndex == 1){
            	Intent itMain = new Intent();
        		itMain.setClass(this, MusicActivity.class);
        		this.startActivity(itMain);            		
            } else if (itemIndex == 2){
            	Intent itMain = new Intent();
        		itMain.setClass(this, FriendActivity.class);
        		this.startActivity(itMain);            		
            } else if (itemIndex == 3){
            	Intent itMain = new Intent();
        		itMain.setClass(this, MovieActivity.class);
        		this.startActivity(itMain);
            } else if (itemIndex == 4){
            	Intent itMain = new Intent();
        		itMain.setClass(this, MoreActivity.class);
        		this.startActivity(itMain);
            } else if (itemIndex == 5) {
            	render.showItem(5, false);
            	render.showItem(6, true);
            	bMenuMusicOn = false;
            	stop_Music();
            	saveParam();
            } else if (itemIndex == 6) {
            	render.showItem(6, false);
            	render.showItem(5, true);
            	bMenuMusicOn = true;
            	play_Music();
            	saveParam();
            }
            Log.v("onTouchEvent", "x=" + x + ",  y= " + y);
            Log.v("itemIndex", "= " + itemIndex);
    		break;
    	}
    	
        return true;
    }
   
    /**
     * Converts a touch point into the view's own coordinates by subtracting the view's offset in
     * the window: with the view at (0, 50), a touch at (100, 300) becomes (100, 250).
     */
    public void locationToView(View view, int[] location) {
    	int[] locationTmp = new int[2];
    	view.getLocationInWindow(locationTmp);
    	location[0] -= locationTmp[0];
    	location[1] -= locationTmp[1];
    }
}
