/*
 * Base screen for a content module that shows a cancelable wait dialog stamped with a sequence id,
 * runs one download thread at a time and turns each download result into a handler message. A
 * subclass takes the id from showWaitDlg, starts a list or detail download with it, and
 * resultFromDownload posts the matching MSG_ code with that id to the subclass handler. Any
 * dismissal of the dialog, including the user cancelling it, tells the thread to quit and calls
 * stopPlaying.
 */
package cn.valvivia.starshow;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

public abstract class BaseActivity extends Activity {
	public static final int MSG_HIDEDLG = 1;
	public static final int MSG_REFRESH_LIST_OK = 2;
	public static final int MSG_REFRESH_LIST_ERROR = 3;
	public static final int MSG_REFRESH_DETAIL_OK = 4;
	public static final int MSG_REFRESH_DETAIL_ERROR = 5;

	public static final int MSG_BASE_END = 6;

	protected DataManager dm = DataManager.getInstance();
	protected DownloadThread downThread = null;

	private ProgressDialog waitDlg = null;

	/**
	 * Set by showWaitDlg; hideWaitDlg(long) closes the dialog only when its argument equals this,
	 * so a result carrying an older id leaves a newer dialog open.
	 */
	private int dlgSeqid;

	private Object downLock = new Object();

	protected DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			// Runs for every dismissal, both from hideWaitDlg and from a back-press cancel, so the
			// thread is asked to quit even after a finished download.
			callBackFromDlgDismiss();
		}
	};

	protected void stopPlaying() {
		// do nothing
	}

	public Object getDownloadLockObject() {
		return downLock;
	}

	public int getCurrentSeqid() {
		return dlgSeqid;
	}

	public void hideWaitDlg() {
		if ((waitDlg != null) && waitDlg.isShowing()) {
			waitDlg.dismiss();
			// Cleared so that isShowDlg and showWaitDlg see no dialog afterwards.
			waitDlg = null;
		}
	}

	public void hideWaitDlg(long seqid) {
		if ((dlgSeqid == seqid) && (waitDlg != null) && waitDlg.isShowing()) {
			waitDlg.dismiss();
			waitDlg = null;
		}
	}

	public boolean isShowDlg() {
		if ((waitDlg != null) && (waitDlg.isShowing()))
			return true;

		return false;
	}

	public int showWaitDlg() {
		// Returns 0 with no new id while a dialog is already up.
		if ((waitDlg != null) && (waitDlg.isShowing()))
			return 0;
		
		showWaitDlg("精彩内容给力获取中，请稍候,你懂的^^");
		// The int cast keeps only the low 32 bits of the millisecond clock, so the id can be
		// negative; for example, 4294967297 ms gives 1.
		dlgSeqid = (int) System.currentTimeMillis();

		return dlgSeqid;
	}

	public void showWaitDlg(String message) {
		waitDlg = ProgressDialog.show(this, "Wait", message, true);
		waitDlg.setCancelable(true);
		waitDlg.setOnDismissListener(dismissListener);
	}

	protected void closeDownThread(boolean bWait) {
		if (downThread == null)
			return;

		try {
			if (bWait) {
				try {
					downThread.threadForceQuit();
					// Waits at most one second; a thread still alive afterwards is only logged,
					// and downThread keeps pointing at it.
					downThread.join(1000);
					Log.v("----------------", "closeDownThread---------  join end");
				} catch (Throwable e) {
					e.printStackTrace();
				}
				if (downThread.isAlive()) {
					Log.v("----------------",
							"closeDownThread--------- downThread  stop ");
				}
			} else
				downThread.threadForceQuit();

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 窗口消失，线程退出
	 * 
	 */
	protected void callBackFromDlgDismiss() {
		closeDownThread(false);
		stopPlaying();
	}

	/** 屏幕按键时的响应 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean ret = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) // 点击返回按钮
		{
			// Back finishes the screen at once and returns true so the key is consumed.
			finish();
			ret = true;
		} else
			ret = super.onKeyDown(keyCode, event);

		return ret;
	}

	// =============================== data update
	// =========================================

	protected abstract void updateList_download(Object result);

	/***************************************** download ******************************************/
	protected void downMain(final int seqid) {
		if (downThread != null)
			closeDownThread(true);

		downThread = new DownloadThread(seqid, -1, this, dm,
				DownloadThread.DOWNANDPARSE_LIST, null);
		downThread.start();
	}

	protected void downDetail(final int seqid, int selectIndex, String detailUrl) {
		if (downThread != null)
			closeDownThread(true);

		downThread = new DownloadThread(seqid, selectIndex, this, dm, DownloadThread.DOWN_DETAIL,
				detailUrl);
		downThread.start();
	}

	protected abstract ModuleType getModuleType();

	protected abstract Handler getHandler();

	public void resultFromDownload(final int seqid, int selectIndex,
			Object result, int downtype) {

		// This stays 0 for any other downtype.
		int msgwhat = 0;

		if (downtype == DownloadThread.DOWNANDPARSE_LIST) {
			if (result == null) {
				// 下载失败
				msgwhat = MSG_REFRESH_LIST_ERROR;
			} else {
				// The list is updated on the calling thread before the OK message is sent.
				updateList_download(result);
				msgwhat = MSG_REFRESH_LIST_OK;
			}

		} else if (downtype == DownloadThread.DOWN_DETAIL) {
			// Detail results are read as an Integer: null or a value of 0 or less means an error,
			// and any positive value means success.
			Integer ret = (Integer) result;
			if ((ret == null) || (ret.intValue() <= 0))
				msgwhat = MSG_REFRESH_DETAIL_ERROR;
			else
				msgwhat = MSG_REFRESH_DETAIL_OK;
		}

		Message message = new Message();
		message.what = msgwhat;
		// arg1 carries the sequence id so the handler can pass it to hideWaitDlg(seqid), and arg2
		// carries the selected index.
		message.arg1 = seqid;
		message.arg2 = selectIndex;

		// The message is delivered on the thread that the subclass handler belongs to, 10 ms
		// later.
		getHandler().sendMessageDelayed(message, 10);

	}

}
