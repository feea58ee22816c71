/*
 * Plays a list of video entries on a full-screen surface, with a thumbnail gallery for choosing
 * one. The list is loaded with dm.loadXml; if it is empty, downMain fetches it behind a wait
 * dialog and the results come back as handler messages. Tapping a thumbnail opens a wait dialog,
 * and its seqid goes through playNext to play_Movie on a new thread. play_Movie builds a fresh
 * MediaPlayer, starts it and posts status, picture and hide-dialog messages back to the handler,
 * which acts only when that seqid still equals getCurrentSeqid(). While a video plays, thread_One
 * moves the seek bar each second and a screen wake lock is held; pausing, completion, onPause and
 * stop_Movie cancel the tick and release the lock.
 */
package cn.valvivia.starshow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.valvivia.starshow.domain.StoryInfo;
import cn.valvivia.starshow.util.FileHelp;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class MovieActivity extends BaseActivity implements SurfaceHolder.Callback
{
	Button btnClose;
	ImageView ivPlay;
	TextView tvPlayStatus;
	ImageView ivPic;
	
    private SurfaceView mSurfaceView01;
    private SurfaceHolder mSurfaceHolder01;
    /**
     * Null until play_Movie creates it. stop_Movie releases it and sets it back to null, so the
     * click and seek handlers check for null before using it.
     */
    private MediaPlayer mMediaPlayer01 = null;
    private SeekBar seekBar;
    /**
     * Held only while playback runs. acquireWakeLock creates a lock only when this is null, and
     * releaseWakeLock sets it back to null, so repeated acquire calls never stack locks.
     */
    PowerManager.WakeLock wakeLock;
    
	ArrayList<StoryInfo> dataList;
	private int selectIndex;
	private ImageAdapter adapter;
	
	private Animation playbotton_Alpha;
	private Animation playbotton_Alpha1;
	/**
	 * Drawable last set by changePlayButton. A delayed MSG_PLAYBTN_ALPHA applies its alpha only if
	 * its arg2 still matches this, so a fade queued for the pause icon is dropped once the button
	 * has switched to play.
	 */
	private int ivPlayId;
	
	/**
	 * Values 7 to 9 share one switch with the inherited MSG_ codes, so they must not equal any of
	 * them.
	 */
	public static final int MSG_REFRESH_PLAYSTATUS = 7;
	public static final int MSG_PLAYBTN_ALPHA = 8;
	public static final int MSG_SHOW_PIC = 9;
	
	private View.OnClickListener playListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The button does nothing until play_Movie has created a player.
			if(null != mMediaPlayer01)
			{
				if (mMediaPlayer01.isPlaying()) {
					mMediaPlayer01.pause();
					changePlayButton(R.drawable.play_movie);
					handler.removeCallbacks(thread_One);
				} else {
					mMediaPlayer01.start();
					changePlayButton(R.drawable.pause_movie);
					
					// Restarts the one-second seek bar tick that pausing removed.
					handler.postDelayed(thread_One, 1000);
				}
			}
		}
	};
	
	MediaPlayer.OnCompletionListener playerListener = new MediaPlayer.OnCompletionListener() { 
        public void onCompletion(MediaPlayer arg0) { 
        	Log.v("----------------", "playerListener:onCompletion--------- ");
        	// The player reports its own end here. Once it is no longer playing, the button,
        	// progress, tick and wake lock are reset to the idle state.
        	if(!mMediaPlayer01.isPlaying())
        	{
	        	changePlayButton(R.drawable.play_movie);
	        	seekBar.setProgress(1);
	        	
	    		handler.removeCallbacks(thread_One);
	    		
	    		releaseWakeLock();
        	}
        } 
	}; 

	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {  
		@Override  
		//停止拖动  
		public void onStopTrackingTouch(SeekBar seekBar) {  
		}  
		@Override  
		//开始拖动  
		public void onStartTrackingTouch(SeekBar seekBar) {  
		}  
		@Override  
		//进度改变  
		public void onProgressChanged(SeekBar seekBar,  
				int progress, boolean fromUser) { 
			// Only drags by the user seek the player. The setProgress calls from thread_One and
			// play_Movie report fromUser as false, so they do not loop back into seekTo. Progress
			// is in milliseconds because play_Movie sets the max to getDuration().
			if(fromUser)
			{
				if(null != mMediaPlayer01)
					mMediaPlayer01.seekTo(progress);
			}
		}  
	};
	
	/* 线程1 */
	private Runnable thread_One = new Runnable() {		 
		@Override
		public void run() {
			//更新播放进度
			int currently_Progress = seekBar.getProgress() + 1000;
			seekBar.setProgress(currently_Progress);
			//在1秒后，再次运行该线程
			handler.postDelayed(thread_One, 1000);
		}
	};
	
	private void changePlayButton(int resource)
	{
		// Full opacity first, so a fade left over from an earlier pause icon does not hide the new
		// icon.
		ivPlay.setAlpha(255);
		ivPlayId = resource;
		if(resource == R.drawable.play_movie)
			ivPlay.startAnimation(playbotton_Alpha);
		else if(resource == R.drawable.pause_movie)
		{
			ivPlay.startAnimation(playbotton_Alpha1);
			
			// After 3 seconds of play, arg1 0 gives alpha 0 % 256 = 0, which makes the pause icon
			// transparent unless ivPlayId has changed meanwhile.
			Message message = new Message();
			message.what = MSG_PLAYBTN_ALPHA;
			message.arg1 = 0;
			message.arg2 = resource;
			handler.sendMessageDelayed(message, 3000);
		}
		ivPlay.setImageResource(resource);
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only the dialog of the current request is hidden; messages from older seqids are
			// ignored.
			case MSG_HIDEDLG:
		        if(getCurrentSeqid() == msg.arg1)
		        {
		        	hideWaitDlg(msg.arg1);
		        }
				break;
			// There is no break here, so this falls through to MSG_REFRESH_LIST_ERROR. The wait
			// dialog is hidden even when the seqid is stale.
			case MSG_REFRESH_LIST_OK:
				// For the current request, rebuilds the gallery from the new list and shows item
				// 0's picture.
				if(getCurrentSeqid() == msg.arg1)
				{
					refreshGallery();
					refreshAfterDownPic(0, true);
				}
			
			case MSG_REFRESH_LIST_ERROR:
				hideWaitDlg(msg.arg1);
				break;
			case MSG_REFRESH_PLAYSTATUS:
		        // Posted by play_Movie after a successful start. Hides the picture, shows the
		        // pause icon and the entry name; a bad index is caught and printed.
		        if(getCurrentSeqid() == msg.arg1)
		        {
					try
					{
						StoryInfo info = dataList.get(msg.arg2);
						refreshAfterDownPic(msg.arg2, false);
						changePlayButton(R.drawable.pause_movie);
						tvPlayStatus.setText(info.getName());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
		        }
				break;
			case MSG_SHOW_PIC:
				// Posted when playback setup throws; the entry's picture is shown in place of the
				// video.
				if(getCurrentSeqid() == msg.arg1)
				{
					try
					{
					    refreshAfterDownPic(msg.arg2, true);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				break;
			// Both detail results replay the index in arg2 for the current seqid.
			case MSG_REFRESH_DETAIL_OK:
			case MSG_REFRESH_DETAIL_ERROR:
		        if(getCurrentSeqid() == msg.arg1)
				playNext(getCurrentSeqid(), msg.arg2);
				break;
			case MSG_PLAYBTN_ALPHA:
				if(msg.arg2 == ivPlayId)
					ivPlay.setAlpha(msg.arg1%256);
				break;	
				default:
				break;
			}
		}
	};
	
	@Override
	protected ModuleType getModuleType() {
		return ModuleType.MOVIE;
	}

	@Override
	protected Handler getHandler() {
		return handler;
	}

	@Override
	protected void updateList_download(Object data) {
		// The list is replaced as a whole; the gallery picks it up only when refreshGallery runs.
		dataList = (ArrayList<StoryInfo>)data;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// The player keeps its state here. Only the tick and the wake lock stop, and onResume
		// restarts both if the player is still playing.
		handler.removeCallbacks(thread_One);
		
		releaseWakeLock();
	}


	@Override
	protected void onResume() {
		super.onResume();
		
		if(null != mMediaPlayer01 && mMediaPlayer01.isPlaying())
		{
			// Removing before posting keeps a resume from running two ticks at once, which would
			// move the bar 2000 per second.
			handler.removeCallbacks(thread_One);
			handler.postDelayed(thread_One, 1000);
			
			acquireWakeLock();
		}
		else
		
			handler.removeCallbacks(thread_One);
	}

	@SuppressWarnings("deprecation")
	protected void onDestroy(){
		
		super.onDestroy();
		// Frees the adapter's bitmaps, then stops the player, then detaches the surface callback
		// and closes the download thread.
		if(null != adapter)
		{
			adapter.recycle();
			adapter = null;
		}
		stop_Movie();
    	mSurfaceHolder01.removeCallback(this);
    	
    	closeDownThread(true);
    	
        Log.v("----------------", "ActivityMain--------- onDestroy");
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        setContentView(R.layout.movie);
        
		btnClose = (Button)findViewById(R.id.btnClose);
		ivPlay = (ImageView)findViewById(R.id.ivPlay);
		ivPic = (ImageView)findViewById(R.id.ivPic);
		tvPlayStatus = (TextView)findViewById(R.id.tvPlayStatus);
        seekBar = (SeekBar)findViewById(R.id.sbVideo);
        
		FileHelp fileHelp = new FileHelp(this);
		String srcRootPath = dm.getDirPath(getModuleType());
		fileHelp.createDir(srcRootPath);

		// 从本地加载数据列表
		dataList = (ArrayList<StoryInfo>) dm
				.loadXml(getModuleType());
		if (null == dataList)
			dataList = new ArrayList<StoryInfo>();
		

		// 从服务器更新数据列表
		boolean needdownload = false;
		// The server is asked only when the local list is empty; a non-empty cached list is used
		// as it is.
		if (dataList.size() == 0)
			needdownload = true;
		if(needdownload)
		{
			int seqid = showWaitDlg();
			downMain(seqid);
		}

		// Sized from the list as it is now. If a download fills the list later, refreshGallery
		// rebuilds the images.
		adapter = new ImageAdapter(this, dataList.size());
		adapter.createReflectedImages(getModuleType(), dataList);

		GalleryFlow galleryFlow = (GalleryFlow) findViewById(R.id.gallery);
		galleryFlow.setAdapter(adapter);
		galleryFlow.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id)
			{
				selectIndex = position;
				try
				{
					StoryInfo info = dataList.get(selectIndex);
					
					// The bitmap is used only to test whether a picture exists. Both branches open
					// a wait dialog and play; a missing picture also clears ivPic, and a found one
					// is recycled at once.
					Bitmap bmp = adapter.createPic(getModuleType(), info.getId());
					
					// 换缩略图
					ivPlay.setImageBitmap(null);
					tvPlayStatus.setText("");
					showPlayPic(false);

					if (null == bmp)
					{
						ivPic.setImageBitmap(null);
						int seqid = showWaitDlg();
						playNext(seqid, selectIndex);
					}
					else {
						bmp.recycle();
						int seqid = showWaitDlg();
						playNext(seqid, selectIndex);
					}
				}
				catch (Exception ex)
				{
				}
			}
		});
        
    	mSurfaceView01 = (SurfaceView) findViewById(R.id.svVideo); 
		
        mSurfaceHolder01 = mSurfaceView01.getHolder(); 
        mSurfaceHolder01.addCallback(this);
        // Fixed 320x200 buffer. SURFACE_TYPE_PUSH_BUFFERS is deprecated and ignored on newer
        // platform versions.
        mSurfaceHolder01.setFixedSize(320, 200); 
        mSurfaceHolder01.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); 
        
        // Tapping the video only pauses it; resuming goes through ivPlay.
        mSurfaceView01.setOnClickListener(new OnClickListener()
		{
            public void onClick(View view)
            {
                if(null != mMediaPlayer01 && mMediaPlayer01.isPlaying())
                {
                	mMediaPlayer01.pause();
                	handler.removeCallbacks(thread_One);
                	changePlayButton(R.drawable.play_movie);
                }
            }
        });	
        
        btnClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disabled so a second tap does not call finish again.
				btnClose.setClickable(false);
				finish();
			}
		});
        
		ivPlay.setOnClickListener(playListener);
		playbotton_Alpha = AnimationUtils.loadAnimation(this, R.anim.move_playbotton_action);
		playbotton_Alpha1 = AnimationUtils.loadAnimation(this, R.anim.move_playbotton_action1);
		seekBar.setOnSeekBarChangeListener(seekBarListener); 
		
		// Shows the first entry's picture; with an empty list, the bounds check in
		// refreshAfterDownPic makes this do nothing.
		refreshAfterDownPic(0, true);
    }

    private void stop_Movie()
    {
    	try
    	{
    		// The wake lock is released before the player is touched, so it goes even if stop or
    		// release throws.
    		releaseWakeLock();
	    	if(null != mMediaPlayer01)
	        {
	        	if(mMediaPlayer01.isPlaying())
	            	mMediaPlayer01.stop();
	            handler.removeCallbacks(thread_One);
	            mMediaPlayer01.release();
	            // Set to null after release, so the next play_Movie always works on a new player.
	            mMediaPlayer01 = null;
	        }
    	}
        catch (Exception ex)
		{
        	ex.printStackTrace();
		}
    }
    
    private void playNext(final int seqid, final int sIndex)
    {
    	// prepare() blocks, so playback is set up off the UI thread, and its results return as
    	// handler messages.
    	new Thread()
		{
            public void run() {
        		play_Movie(seqid, sIndex);
            }
    }.start();
    }
    
	/**
	 * Synchronized so quick repeated taps run one after another instead of sharing a half-built
	 * player. Each call stops the previous player first.
	 */
	private synchronized void play_Movie(int seqid, int sIndex)
	{
		try
		{
			stop_Movie();
			mMediaPlayer01 = new MediaPlayer();

			handler.removeCallbacks(thread_One);
			
			mMediaPlayer01.setOnCompletionListener(playerListener); 
	        
			StoryInfo info = dataList.get(sIndex);
			mMediaPlayer01.setAudioStreamType(AudioManager.STREAM_MUSIC);  
			mMediaPlayer01.setDisplay(mSurfaceHolder01);  
			mMediaPlayer01.setDataSource(info.getUrl());
			mMediaPlayer01.prepare();
			mMediaPlayer01.start();

	        // The max becomes the duration in milliseconds, matching the 1000 steps that
	        // thread_One adds each second.
	        seekBar.setMax(mMediaPlayer01.getDuration());
	        seekBar.setProgress(1);
	        
	        handler.postDelayed(thread_One, 1000);

	        Message message = new Message();
	        message.what = MSG_REFRESH_PLAYSTATUS;
	        message.arg1 = seqid;
	        message.arg2 = sIndex;
	        handler.sendMessageDelayed(message, 0);
	        
	        acquireWakeLock();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			
			Message message = new Message();
	        message.what = MSG_SHOW_PIC;
	        message.arg1 = seqid;
	        message.arg2 = sIndex;
	        handler.sendMessageDelayed(message, 0);
		}
        
		// Runs on both success and failure. The status or picture message was queued with no
		// delay, so the 100 ms delay lets the handler process it before the dialog of this seqid
		// is hidden.
		Message message = new Message();
		message.what = MSG_HIDEDLG;
		message.arg1 = seqid;
		message.arg2 = sIndex;
		handler.sendMessageDelayed(message, 100);
	}
	
	private void showPlayPic(boolean showPic)
	{
		if(showPic)
			ivPic.setVisibility(View.VISIBLE);
		else
			ivPic.setVisibility(View.INVISIBLE);
	}
	
	private void refreshAfterDownPic(int position, boolean showPic)
	{
		// Out-of-range positions, including any position when the list is empty, change nothing.
		if(position>=0 && position<dataList.size())
		{
			StoryInfo info = dataList.get(position);
			ivPic.setImageBitmap(adapter.createPic(getModuleType(), info.getId()));
			showPlayPic(showPic);
		}
	}
	
	private void refreshGallery()
	{
		adapter.createReflectedImages(getModuleType(), dataList);
		adapter.notifyDataSetChanged();						
	}
	
	@Override
	protected void stopPlaying()
	{
		
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		
	}
	
	private void acquireWakeLock()
    {
	    	if (wakeLock == null ) 
	    	{
	    		try
	    		{ 
	    			PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE); 
	    			// SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness.
	    			// ON_AFTER_RELEASE keeps it on briefly after release, and any failure here is
	    			// swallowed.
	    			wakeLock = powerManager.newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MyActivity"); 
	    			wakeLock.acquire(); 
	    		} 
	    		catch(Exception ex) 
	    		{ 
	    		} 
	    	} 
    }
	    
   private void releaseWakeLock()
	{ 
    	if (wakeLock != null) 
    	{ 
    		try 
    		{ 
    			wakeLock.release(); 
    			wakeLock = null; 
    		} 
    		catch(Exception ex) 
    		{ 
    		} 
    	} 
    }  

}
