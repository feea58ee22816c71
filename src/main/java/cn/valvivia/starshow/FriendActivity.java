/*
 * Plays a list of media entries for the FRIEND module and shows their cover images in a
 * GalleryFlow. Entries come from a locally loaded XML list, and are downloaded when that list is
 * empty. Tapping an entry either starts a download of its picture or, if the picture is already
 * stored, prepares and starts MediaPlayer playback on a worker thread. Background work reports
 * back through handler with the wait dialog's seqid in arg1, and a result is ignored when that
 * seqid no longer matches getCurrentSeqid(). While playing, thread_One advances the SeekBar once
 * per second, and the play button fades out three seconds after it switches to the pause icon.
 */
package cn.valvivia.starshow;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.valvivia.starshow.domain.StoryInfo;
import cn.valvivia.starshow.util.FileHelp;

import java.util.ArrayList;

public class FriendActivity extends BaseActivity implements SurfaceHolder.Callback {
	Button btnClose;
	ImageView ivPlay, ivPic;
	TextView tvPlayStatus;
	ArrayList<StoryInfo> dataList;
	private SeekBar seekBar;
	/**
	 * Index of the last tapped gallery entry; it is passed to playNext and returned through
	 * messages as arg2.
	 */
	private int selectIndex;
	
	private MediaPlayer mMediaPlayer01 = new MediaPlayer();
	private ImageAdapter adapter;
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the progress ticker so it does not keep rescheduling itself while the activity is
		// hidden.
		handler.removeCallbacks(thread_One);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mMediaPlayer01.isPlaying()) {
			// Removing first keeps a single ticker chain; two chains would advance the bar two
			// seconds per second.
			handler.removeCallbacks(thread_One);
			handler.postDelayed(thread_One, 1000);
		} else {
			handler.removeCallbacks(thread_One);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stop_Movie();
		mMediaPlayer01.release();
		// The player is stopped and released before the download thread is closed and the
		// adapter's bitmaps are recycled.
		closeDownThread(true);
		if (adapter != null) {
			adapter.recycle();
			adapter = null;
		}
		Log.v("----------------" , "FriendActivity--------- onDestroy");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.friend);

		btnClose = (Button) findViewById(R.id.btnClose);
		ivPlay = (ImageView) findViewById(R.id.ivPlay);
		ivPic = (ImageView) findViewById(R.id.ivPic);
		tvPlayStatus = (TextView) findViewById(R.id.tvPlayStatus);
		seekBar = (SeekBar)findViewById(R.id.sbVideo);
		FileHelp fileHelp = new FileHelp(this);
		String srcRootPath = dm.getDirPath(getModuleType());
		fileHelp.createDir(srcRootPath);
		
		dataList = (ArrayList<StoryInfo>) dm.loadXml(getModuleType());
		if (dataList == null)
			dataList = new ArrayList<StoryInfo>();
	
		boolean needdownload = false;
		// An empty list triggers a download of the main list. The gallery below is still built
		// with the current size and is refreshed when MSG_REFRESH_LIST_OK arrives.
		if (dataList.size() == 0) {
			needdownload = true;
		}
		
		if (needdownload) {
			int seqid = showWaitDlg();
			downMain(seqid);
		}
		
		adapter = new ImageAdapter(this, dataList.size());
		adapter.createReflectedImages(getModuleType(), dataList);
		GalleryFlow galleryFlow = (GalleryFlow) findViewById(R.id.gallery);
		galleryFlow.setAdapter(adapter);
		galleryFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				selectIndex = position;
				StoryInfo info = dataList.get(position);
				String infoid = info.getId();
				// createPic is used only to check whether the entry's picture is stored. Null
				// means it must be downloaded first, and MSG_REFRESH_DETAIL_* then starts
				// playback. Otherwise the bitmap is recycled at once, because only its existence
				// matters here.
				Bitmap bmp = adapter.createPic(getModuleType(), info.getId());
				ivPlay.setImageBitmap(null);
				tvPlayStatus.setText("");
				if (bmp == null) {
					ivPic.setImageBitmap(null);
					int seqid = showWaitDlg();
					downDetail(seqid, selectIndex, infoid);				
				} else {
					bmp.recycle();
					int seqid = showWaitDlg();
					playNext(seqid, selectIndex);	
				}
			}
		});

		btnClose.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				btnClose.setClickable(false);
				finish();
			}
		});
		ivPlay.setOnClickListener(playListener);
		ivPic.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Tapping the picture can only pause; resuming goes through ivPlay.
				if (mMediaPlayer01.isPlaying()) {
					mMediaPlayer01.pause();
					handler.removeCallbacks(thread_One);
					changePlayButton(R.drawable.play_movie);
				} 
			}
		});
		
		
		mMediaPlayer01.setOnCompletionListener(playerListener);
		
		
			
		playbotton_Alpha = AnimationUtils.loadAnimation(this,
				R.anim.move_playbotton_action);
		playbotton_Alpha1 = AnimationUtils.loadAnimation(this,
				R.anim.move_playbotton_action1);

		seekBar.setOnSeekBarChangeListener(seekBarListener);
		// Shows the first entry's picture and name; on an empty list the range check in
		// refreshAfterDownPic makes this do nothing.
		refreshAfterDownPic(0);
	}

	private Animation playbotton_Alpha, playbotton_Alpha1;
	/**
	 * Resource id of the icon now on ivPlay; MSG_PLAYBTN_ALPHA compares against it, so a fade
	 * queued for an older icon has no effect.
	 */
	private int ivPlayId;
	/**
	 * Shows the icon at full opacity and runs its animation. For the pause icon it also queues
	 * MSG_PLAYBTN_ALPHA with arg1 0 and arg2 the resource. Three seconds later, if ivPlayId still
	 * equals that icon, alpha becomes 0 % 256 = 0 and the button is hidden. Switching to the play
	 * icon in the meantime changes ivPlayId, so the fade is skipped.
	 */
	private void changePlayButton(int resource) {
		ivPlay.setAlpha(255);
		ivPlayId = resource;
		if (resource == R.drawable.play_movie) {
			ivPlay.startAnimation(playbotton_Alpha);
		} else if (resource == R.drawable.pause_movie) {
			ivPlay.startAnimation(playbotton_Alpha1);
			Message message = new Message();
			message.what= MSG_PLAYBTN_ALPHA;
			message.arg1 = 0;
			message.arg2 = resource;
			handler.sendMessageDelayed(message, 3000);
		}
		ivPlay.setImageResource(resource);
	}
	
	public static final int MSG_REFRESH_PLAYSTATUS = 7;
	public static final int MSG_PLAYBTN_ALPHA = 8;
	public static final int MSG_PLAY = 9;
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HIDEDLG:
				// arg1 carries the seqid from showWaitDlg; a message tagged with an older seqid is
				// ignored.
				if (getCurrentSeqid() == msg.arg1) {
					hideWaitDlg(msg.arg1);
				}
				break;
			case MSG_REFRESH_LIST_OK:
				if (getCurrentSeqid() == msg.arg1) {
					refreshGallery();
					refreshAfterDownPic(0);
			}
			// MSG_REFRESH_LIST_OK has no break, so after refreshing it continues into this case
			// and hides the wait dialog in both outcomes.
			case MSG_REFRESH_LIST_ERROR:
				hideWaitDlg(msg.arg1);
				break;
			// Both detail results are handled the same way.
			case MSG_REFRESH_DETAIL_OK:
			case MSG_REFRESH_DETAIL_ERROR:
				if (getCurrentSeqid() == msg.arg1) {
					// The return value of showWaitDlg is not kept; playback is tagged with
					// whatever getCurrentSeqid() returns afterwards, and arg2 carries the selected
					// index.
					showWaitDlg();
					playNext(getCurrentSeqid(), msg.arg2);
				}
				break;
			case MSG_REFRESH_PLAYSTATUS:
				// Sent by play_Movie after playback starts; it shows the playing entry's picture
				// and name, sets the pause icon and closes the wait dialog.
				if (getCurrentSeqid() == msg.arg1) {
					refreshAfterDownPic(msg.arg2);
					changePlayButton(R.drawable.pause_movie);
					hideWaitDlg(msg.arg1);
				}
				break;
			case MSG_PLAYBTN_ALPHA:
				if (msg.arg2 == ivPlayId)
					ivPlay.setAlpha(msg.arg1%256);
				break;
			}
		}
	};
	
	private Button.OnClickListener playListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Pausing also stops the progress ticker; starting restarts it one second later.
			if (mMediaPlayer01.isPlaying()) {
				mMediaPlayer01.pause();
				changePlayButton(R.drawable.play_movie);
				handler.removeCallbacks(thread_One);
			} else {
				mMediaPlayer01.start();
				changePlayButton(R.drawable.pause_movie);
				// 每秒钟调用Handler一次，用于改变当前进度条
				handler.postDelayed(thread_One, 1000);
			}
		}
	};

	MediaPlayer.OnCompletionListener playerListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// On completion the bar returns to near its start and the ticker stops, leaving the
			// play icon ready for a restart.
			changePlayButton(R.drawable.play_movie);
			seekBar.setProgress(1);
			handler.removeCallbacks(thread_One);
		}
	};

	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only user drags seek; the ticker's own setProgress calls report fromUser as false,
			// so they never feed back into seekTo.
			if (fromUser) {
				mMediaPlayer01.seekTo(progress);
			}

		}

	};

	private Runnable thread_One = new Runnable() {
		@Override
		public void run() {
			// The bar's maximum is the duration in milliseconds, set in play_Movie, so adding 1000
			// per one-second tick follows playback time; a 90000 ms clip fills the bar after about
			// 90 ticks.
			int currently_Progress = seekBar.getProgress() + 1000;

			seekBar.setProgress(currently_Progress);
			handler.postDelayed(thread_One, 1000);

			Log.v("----------------", "thread_One---------" + currently_Progress + ","+seekBar.getMax());
		}
	};
	
	private void stop_Movie() 
	{
		try 
		{
			mMediaPlayer01.stop();		
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
	}


	/**
	 * prepare() blocks until the source is ready, so play_Movie runs on a new thread instead of
	 * the UI thread.
	 */
	private void playNext(final int seqid, final int selectIndex) {
		new Thread() {
			@Override
			public void run() {
				play_Movie(seqid, selectIndex);
			}
		}.start();
	}
	
	/**
	 * synchronized so two quick taps cannot interleave reset, setDataSource and prepare on the
	 * shared player. On success it sizes the bar to the duration, starts the ticker and posts
	 * MSG_REFRESH_PLAYSTATUS after 100 ms. On any exception it only posts MSG_HIDEDLG for the same
	 * seqid.
	 */
	private synchronized void play_Movie(final int seqid, final int selectIndex) {
		try {
			handler.removeCallbacks(thread_One);
			StoryInfo info = dataList.get(selectIndex);
			// reset returns the player to its idle state, which setDataSource requires whether or
			// not something was playing.
			mMediaPlayer01.reset();
			mMediaPlayer01.setDataSource(info.getUrl());
			
            mMediaPlayer01.prepare();
            mMediaPlayer01.start();
            
            seekBar.setMax(mMediaPlayer01.getDuration());
            seekBar.setProgress(1);
            handler.postDelayed(thread_One, 1000);
			
			Message msg = new Message();
			msg.what = MSG_REFRESH_PLAYSTATUS;
			msg.arg1 = seqid;
			msg.arg2 = selectIndex;
			handler.sendMessageDelayed(msg, 100);
			
		} catch (Exception e) {
			e.printStackTrace();
			handler.obtainMessage(MSG_HIDEDLG, seqid, selectIndex).sendToTarget();
		}
	}
	
	/**
	 * Positions outside the list are ignored, which also covers the empty list.
	 */
	private void refreshAfterDownPic(int position) {
		if (position >= 0 && position < dataList.size()) {
			StoryInfo info = dataList.get(position);
			ivPic.setImageBitmap(adapter.createPic(getModuleType(), info.getId()));
			tvPlayStatus.setText(info.getName());
		}
	}
	
	private void refreshGallery() {
		// Rebuilds the reflected images from the current dataList, which updateList_download may
		// have replaced, then makes the gallery redraw.
		adapter.createReflectedImages(getModuleType(), dataList);
		adapter.notifyDataSetChanged();
	}
	
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	protected Handler getHandler() {
		return handler;
	}

	@Override
	protected ModuleType getModuleType() {
		return ModuleType.FRIEND;
	}

	@Override
	protected void updateList_download(Object data) {
		// Replaces the list with the downloaded data; the gallery only shows it after
		// refreshGallery runs.
		dataList = (ArrayList<StoryInfo>)data;
	}

}
