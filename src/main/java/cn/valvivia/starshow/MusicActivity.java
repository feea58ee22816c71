/*
 * Plays audio entries chosen from a scrolling list through the MediaPlayer returned by
 * MusicHelp.getMediaPlayer, with a GIF that animates while a track plays. The list is loaded with
 * dm.loadXml, or with downMain behind a wait dialog when it is empty, and resetSongList turns
 * dataList into numbered rows for the SimpleAdapter. Tapping a row opens a wait dialog and runs
 * play_Music on a new thread. play_Music resets and starts the player and posts
 * MSG_REFRESH_PLAYSTATUS, or MSG_HIDEDLG on failure, carrying the seqid, so the handler updates
 * only for the current request. The arrow buttons page the list a few rows at a time.
 */
package cn.valvivia.starshow;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.valvivia.starshow.domain.StoryInfo;
import cn.valvivia.starshow.util.FileHelp;
import cn.valvivia.starshow.util.MusicHelp;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("HandlerLeak")
public class MusicActivity extends BaseActivity
{
	Button btnClose;
	ImageView ivPlay;
	ImageView ivArrowUp;
	ImageView ivArrowDown;
	TextView tvPlayStatus;
	TextView tvContent;
	SimpleAdapter saContent;
	ListView lvContent; 
	String content;
	private com.ant.liao.GifView gifView  ;
	ArrayList<StoryInfo> dataList;
	/**
	 * Obtained from MusicHelp rather than created here. This screen resets, starts and stops it,
	 * but does not release it.
	 */
	private MediaPlayer mplayer;
	private int selectIndex;
	private ImageAdapter adapter;
	/**
	 * Rows backing saContent. The adapter holds this list, so resetSongList clears and refills it
	 * in place instead of replacing it.
	 */
	ArrayList<HashMap<String, Object>> datas = new ArrayList<HashMap<String, Object>>();
	
	/**
	 * Shares one switch with the inherited MSG_ codes, so 7 must not equal any of them.
	 */
	public static final int MSG_REFRESH_PLAYSTATUS = 7;
	
	private View.OnClickListener playListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Toggles the player and the GIF together: paused shows the cover frame, and playing
			// runs the animation.
			if(mplayer.isPlaying())
			{
				mplayer.pause();
				ivPlay.setImageResource(R.drawable.play);
	     	       gifView.showCover();
			}
			else
			{
				mplayer.start();
				ivPlay.setImageResource(R.drawable.pause);
	     	       gifView.showAnimation();
			}
		}
	};
	
	MediaPlayer.OnCompletionListener playerListener = new MediaPlayer.OnCompletionListener() { 
        public void onCompletion(MediaPlayer arg0) { 
        	ivPlay.setImageResource(R.drawable.play);
		       gifView.showCover();
        } 
	};

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HIDEDLG:
		        // Hide requests from an older seqid are ignored.
		        if(getCurrentSeqid() == msg.arg1)
		        {
		        	hideWaitDlg(msg.arg1);
		        }
				break;
			case MSG_REFRESH_LIST_OK:
				// There is no break, so this falls through to MSG_REFRESH_LIST_ERROR and hides the
				// wait dialog even when the seqid is stale.
				if(getCurrentSeqid() == msg.arg1)
				{
					resetSongList();
				}
			
			case MSG_REFRESH_LIST_ERROR:
				hideWaitDlg(msg.arg1);
				break;
			case MSG_REFRESH_PLAYSTATUS:
		        if(getCurrentSeqid() == msg.arg1)
		        {
					try
					{
						StoryInfo info = dataList.get(msg.arg2);
						ivPlay.setImageResource(R.drawable.pause);
						// The index is shown 1-based with two digits, so arg2 0 displays 01 and
						// arg2 11 displays 12.
						tvPlayStatus.setText(String.format("正在播放 %02d %s",msg.arg2+1, info.getName()));
						// The dialog is hidden here on success, because play_Music posts
						// MSG_HIDEDLG only from its catch.
						hideWaitDlg(msg.arg1);
						 gifView.showAnimation();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
		        }
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected ModuleType getModuleType() {
		return ModuleType.MUSIC;
	}

	@Override
	protected Handler getHandler() {
		return handler;
	}

	@Override
	protected void updateList_download(Object data) {
		dataList = (ArrayList<StoryInfo>)data;
	}
	
	@SuppressWarnings("deprecation")
	protected void onDestroy(){
		
		// Frees the adapter, stops the player and closes the download thread before
		// super.onDestroy runs.
		if(null != adapter)
		{
			adapter.recycle();
			adapter = null;
		}
		content=null;
		stop_Music();
		
		closeDownThread(true);
		
        Log.v("----------------", "ActivityMain--------- onDestroy");
        super.onDestroy();
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        setContentView(R.layout.music);
        
		btnClose = (Button)findViewById(R.id.btnClose);
		ivPlay = (ImageView)findViewById(R.id.ivPlay);
		tvPlayStatus = (TextView)findViewById(R.id.tvPlayStatus);
		ivArrowUp = (ImageView)findViewById(R.id.ivArrowUp);
		ivArrowDown = (ImageView)findViewById(R.id.ivArrowDown);
		lvContent = (ListView)findViewById(R.id.lvContent);
		 gifView = (com.ant.liao.GifView) findViewById(R.id.gifView);
        gifView.setGifImageType(com.ant.liao.GifView.GifImageType.COVER);
        gifView.setGifImage(R.drawable.music_play);
        gifView.showCover();
        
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
		// The server is asked only when the cached list is empty.
		if (dataList.size() == 0)
			needdownload = true;
		if(needdownload)
		{
			int seqid = showWaitDlg();
			downMain(seqid);
			
			showWaitDlg();
		}

		saContent = new SimpleAdapter(this,datas,R.layout.lv_music,new String[]{"label","name"},new int[]{R.id.tvItemLabel,R.id.tvItemName});
		
		lvContent.setAdapter(saContent);
		lvContent.setItemsCanFocus(true);
		
		// Fills the rows from the cached list. An empty list shows no rows until
		// MSG_REFRESH_LIST_OK calls this again.
		resetSongList();
		
		lvContent.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int idx, long id) {
				selectIndex = idx;
				ivPlay.setImageBitmap(null);
				tvPlayStatus.setText("");
				Log.v("----------------", "onItemClick--------- "+idx);

				int seqid = showWaitDlg();
				playNext(seqid, selectIndex);
			}
			
		});
		
		ivArrowUp.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.v("----------------", "getFirstVisiblePosition--------- "+lvContent.getFirstVisiblePosition()+","+lvContent.getLastVisiblePosition());
				
				// When the last row is visible, jumps back 7 from it; otherwise jumps to 4 above
				// the first visible row, never below 0. With 20 rows and row 19 visible this
				// selects 12; with row 10 first visible it selects 6.
				int pos = lvContent.getLastVisiblePosition();
				if(pos == lvContent.getCount()-1)
				{
					pos-=7;
				}
				else
				{
					pos = lvContent.getFirstVisiblePosition()-4;
				}
				
				pos = Math.max(pos, 0);
				lvContent.setSelection(pos);
			}
		});
		
		ivArrowDown.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.v("----------------", "getFirstVisiblePosition--------- "+lvContent.getFirstVisiblePosition()+","+lvContent.getLastVisiblePosition());
				
				// Moves 4 past the first visible row, capped at count-4. With 20 rows and row 14
				// first visible, min(18, 16) gives 16.
				int pos = lvContent.getFirstVisiblePosition()+4;
				pos = Math.min(pos, lvContent.getCount()-4);
				lvContent.setSelection(pos);
			}
		});
        
        btnClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnClose.setClickable(false);
				finish();
			}
		});
        
		ivPlay.setOnClickListener(playListener);
		mplayer = MusicHelp.getMediaPlayer();	
		// Set once. On completion the play icon and the GIF cover are shown.
		mplayer.setOnCompletionListener(playerListener);
    }

    
    private void resetSongList()
    {
    	datas.clear();
		int index = 1;
		// Labels are 1-based and zero-padded below 10: 01. to 09., then 10.
		for(StoryInfo info:dataList)
		{
			HashMap<String, Object> data = new HashMap<String, Object>();
			if(index<10)
				data.put("label", "0"+index+".");
			else 
				data.put("label", index+".");
			data.put("name", info.getName());
			datas.add(data);
			index++;
		}
		saContent.notifyDataSetChanged();  	
    }
    
    private void stop_Music()
    {
    	try
    	{
    		// Any error from stop is caught and printed, so onDestroy carries on.
    		mplayer.stop();
    	}
        catch (Exception ex)
		{
        	ex.printStackTrace();
		}
    }
    
    private void playNext(final int seqid, final int selectIndex)
    {
    	// prepare() blocks, so the player is set up off the UI thread.
    	new Thread()
		{
            public void run() {
        		play_Music(seqid, selectIndex);
            }
    }.start();
    }
    
	/**
	 * Synchronized so overlapping taps run one after another on the single player. reset() returns
	 * it to idle, so setDataSource is allowed whatever state it was in before.
	 */
	private synchronized void play_Music(int seqid, int selectIndex) {
		try {
			StoryInfo info = dataList.get(selectIndex);

			mplayer.reset();
			mplayer.setDataSource(info.getUrl());
			mplayer.prepare();
			mplayer.start();
			
			// arg1 and arg2 carry the seqid and the index, so the handler can drop stale results
			// and look up the entry.
			Message message = new Message();
			message.what = MSG_REFRESH_PLAYSTATUS;
			message.arg1 = seqid;
			message.arg2 = selectIndex;
			// If any step fails, no status message is posted; the catch hides the wait dialog.
			handler.sendMessageDelayed(message, 100);
		} catch (Exception e) {
			e.printStackTrace();
			handler.obtainMessage(MSG_HIDEDLG, seqid, selectIndex).sendToTarget();
		}
	}
	
}
