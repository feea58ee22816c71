/*
 * Shows a cover-flow gallery of story items whose list is loaded from cached XML for the STORY
 * module, or downloaded when that list is empty. Selecting an item shows its picture and a
 * 20-character subject taken from its text, and downloads the detail first when no picture is
 * available yet. Tapping the subject switches between the picture and the full scrolling text.
 * Download results come back through the handler, tagged with the wait-dialog sequence id. Looping
 * background music plays between onResume and onPause.
 */
package cn.valvivia.starshow;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.valvivia.starshow.domain.StoryInfo;
import cn.valvivia.starshow.util.FileHelp;

import java.util.ArrayList;

public class StoryActivity extends BaseActivity {

	/**
	 * Created by play_Music and released and nulled by stop_Music, so each resume builds a new
	 * player.
	 */
	private MediaPlayer mMusicMP = null;
	
	@Override
	protected void onPause() {
		stop_Music();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		play_Music();
	}
	
	@Override
	protected void onDestroy()
	{
		Log.v("----------------", "StoryActivity--------- onDestroy");
		super.onDestroy();
		// The adapter is recycled and dropped here, and content is cleared so the subject click
		// handler ignores taps.
		closeDownThread(true);
		
		if(adapter != null)
		{
			adapter.recycle();
			adapter = null;
		}
		
		content = null;
	}
	
	/**
	 * Positions from the gallery index into this list, and updateList_download replaces it as a
	 * whole.
	 */
	ArrayList<StoryInfo> dataList;
	int position;
	
	private ImageAdapter adapter;

	ImageView ivPic;

	TextView tvSubject;
	ScrollView svContent;
	TextView tvContent;
	/**
	 * Full text of the shown item with CRLF turned into LF; when null or empty the subject tap
	 * does nothing.
	 */
	String content;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   //去掉信息栏
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.story);
		
		Log.v("----------------", "StoryActivity--------- onCreate");
		
		FileHelp fileHelp = new FileHelp(this);
		String srcRootPath = DataManager.getInstance().getDirPath(getModuleType());
		fileHelp.createDir(srcRootPath);
		
		ivPic = (ImageView)findViewById(R.id.story_pic);
		tvSubject = (TextView)findViewById(R.id.story_subject);
		svContent = (ScrollView)findViewById(R.id.story_scrollView);
		tvContent = (TextView)findViewById(R.id.story_content);
		
		
		dataList = (ArrayList)dm.loadXml(getModuleType());
		if(dataList == null)
			dataList = new ArrayList<StoryInfo>();
		
		boolean needdownload = false;
		
		// An empty or missing cached list starts a download; the gallery is still built from the
		// empty list and rebuilt when MSG_REFRESH_LIST_OK arrives.
		if(dataList.size() == 0)
		{
			needdownload = true;
		}
		
		if(needdownload)
		{
			// The sequence id lets the handler ignore results from a download whose dialog is no
			// longer current.
			int seqid = showWaitDlg();
			downMain(seqid);
		}
		
		// Sized from the current list, which may be empty until the list download finishes.
		adapter = new ImageAdapter(this, dataList.size()); 
		
		adapter.createReflectedImages(getModuleType(), dataList);
		
		GalleryFlow galleryFlow = (GalleryFlow) findViewById(R.id.story_gallery);

		

		galleryFlow.setAdapter(adapter);

		galleryFlow.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				selectIndex = position;
				StoryInfo info = dataList.get(position);
				String infoid = info.getId();
				
				// A null bitmap is taken to mean the detail still has to be downloaded; a non-null
				// one is only a probe and is recycled at once, since refreshAfterDownPic builds
				// its own.
				Bitmap bmp = adapter.createPic(getModuleType(), info.getId());
				
				// Clears the previous item so it is not shown while the new detail loads.
				ivPic.setImageBitmap(null);
				tvSubject.setText("");

				if(bmp == null)
				{
					int seqid = showWaitDlg();
					downDetail(seqid, selectIndex, infoid);
				}
				else
				{
					bmp.recycle();
					refreshAfterDownPic(position);
				}
				
			}

		});
		
		tvSubject.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(content == null || content.length() == 0)
					return;
					
				// If the text is showing, go back to the picture with a black subject; otherwise
				// show the text over the dimmed picture with a magenta subject.
				if(svContent.getVisibility() == ScrollView.VISIBLE)
				{
					changePicOrContent(true);
					tvSubject.setTextColor(Color.BLACK);
				}
				else
				{
					changePicOrContent(false);
					tvContent.setText(content);
					tvSubject.setTextColor(Color.MAGENTA);
				}
				
			}
		});
		btnClose = (Button)findViewById(R.id.story_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Stops a second tap from calling finish again while the activity closes.
				btnClose.setClickable(false);
				finish();
				
			}
		});
		
		// With an empty list this returns at once because of the bounds check in
		// refreshAfterDownPic.
		refreshAfterDownPic(0);
		
	}
	
	Button btnClose;

	/**
	 * true shows the picture fully opaque and hides the text; false dims it to 128 of 255 behind
	 * the visible text.
	 */
	protected void changePicOrContent(boolean boolpic) {
		
		if(boolpic)
		{
			ivPic.setAlpha(255);
			svContent.setVisibility(ScrollView.INVISIBLE);
		}
		else
		{
			ivPic.setAlpha(128);
			svContent.setVisibility(ScrollView.VISIBLE);
		}
		
	}

	private int selectIndex;
	/**
	 * arg1 carries the wait-dialog sequence id; results apply only while it still matches the
	 * current id, so a stale download cannot overwrite the screen. The OK results fall through so
	 * the dialog is hidden even for stale results. For MSG_REFRESH_DETAIL_OK, arg2 is the item
	 * position.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HIDEDLG:
			{
				if(getCurrentSeqid() == msg.arg1)
					hideWaitDlg(msg.arg1);
			}
				break;
				
			case MSG_REFRESH_LIST_OK:
			{
				if(getCurrentSeqid() == msg.arg1)
					refreshAfterDownList();
			}
			// falls through to hide the wait dialog
			case MSG_REFRESH_LIST_ERROR:
			{
				hideWaitDlg(msg.arg1);
			}
				break;
				
			case MSG_REFRESH_DETAIL_OK:
			{
				if(getCurrentSeqid() == msg.arg1)
					refreshAfterDownPic(msg.arg2);
			}
			// falls through to hide the wait dialog
			case MSG_REFRESH_DETAIL_ERROR:
			{

				hideWaitDlg(msg.arg1);
			}
				break;
			}
		}

	};


	/**
	 * Out-of-range positions are ignored, e.g. position 0 on an empty list. When content is null,
	 * the subject keeps its old text.
	 */
	private void refreshAfterDownPic(int position) {

		if(position < 0 || position >= dataList.size())
			return;

		StoryInfo info = dataList.get(position);
		
		
		ivPic.setImageBitmap(adapter.createPic(getModuleType(), info.getId()));

		
		content = adapter.createContent(getModuleType(), info.getId());
		if(content != null)
		{
			// Line endings are normalized before slicing, so a 50-character text gives a
			// 20-character subject and a 12-character text is used whole.
			content = content.replaceAll("\r\n", "\n");
			tvSubject.setText(content.substring(0, Math.min(content.length(), 20)));
		}
	
		// Each new item starts at the top of its text, in picture mode.
		svContent.scrollTo(0, 0);
		changePicOrContent(true);
		
		
	}

	private void refreshAfterDownList() {

		// Uses the list most recently stored by updateList_download.
		adapter.createReflectedImages(getModuleType(), dataList);
		
		refreshAfterDownPic(0);
		
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void updateList_download(Object datalist) {
		
		// Only the reference is swapped here; the gallery is rebuilt when MSG_REFRESH_LIST_OK
		// reaches the handler.
		dataList = (ArrayList)datalist;
		
	}
	
	@Override
	protected Handler getHandler() {
		return handler;
	}
	
	@Override
	protected ModuleType getModuleType() {
		return ModuleType.STORY;
	}
	
	private void play_Music() {

		// Because stop_Music nulls the player, a new looping player is created from the raw
		// resource on every call.
		this.stop_Music();
		
		if(mMusicMP == null)
		{
			mMusicMP = MediaPlayer.create(StoryActivity.this.getBaseContext(), R.raw.story_music_bg);
			mMusicMP.setLooping(true);
		}

		mMusicMP.start();
	}

	private void stop_Music() {
		
		if (null != mMusicMP) {
			// Exceptions from the player are printed and swallowed so that onPause still calls
			// through to the superclass.
			try {

				if (mMusicMP.isPlaying()) {
					mMusicMP.stop();
				}

				mMusicMP.release();
				mMusicMP = null;

			} catch (Exception e) {

				e.printStackTrace();

			}
		}
	}
}
