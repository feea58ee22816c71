/*
 * Fetches a packed binary bundle over HTTP into a temp file, then splits byte ranges of it into
 * separate files under a module directory. run picks the list or detail path by downtype; each
 * path calls getDataSource, then, under the activity's download lock, a detachFile_ method that
 * reads big-endian header ints via bytesToInt and copies ranges out with detachFileToFile. The
 * list path also reloads the parsed XML and renames the single picture and text file after the
 * first record's id. The conn field is shared so handleThreadQuit can cut off a download in
 * progress, and results go back through activity.resultFromDownload.
 */
package cn.valvivia.starshow;

import android.util.Log;
import android.webkit.URLUtil;

import cn.valvivia.starshow.domain.StoryInfo;
import cn.valvivia.starshow.util.FileHelp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadThread extends BaseThread {
		
		public static final int DOWNANDPARSE_LIST= 1;
		public static final int DOWN_DETAIL= 2;
		
		private DataManager dm;
		private BaseActivity activity;
		private int downtype;
		private String id;
		/**
		 * Passed back unchanged with the result, together with selectIndex, so the activity can
		 * match the reply to its request.
		 */
		private int seqid;
		private int selectIndex;

		/**
		 * Set while getDataSource runs and reset to null in its finally block, so handleThreadQuit
		 * only disconnects a live transfer.
		 */
		HttpURLConnection conn = null;
		
		/**
		 * Status codes: 1 means success, and every code here is zero or below, so callers test
		 * results with > 0 or <= 0.
		 */
		public static final int ERROR_NO = 0;
		public static final int ERROR_UNKNOWN = -1;
		public static final int ERROR_ARGUMENT = -2;
		public static final int ERROR_DOWN_FORCEEXIT = -3;
		public static final int ERROR_DOWN_NULLPOINT = -4;
		public static final int ERROR_PARSE_GETINT = -5;
		
		public DownloadThread(int seqid, int selectIndex, BaseActivity activity, DataManager dataManager,
				int type, String id) { 
			this.activity=activity;
			this.dm=dataManager;
			this.downtype=type;
			this.id=id;
			this.seqid=seqid;	
			this.selectIndex=selectIndex;
		}
		
		/**
		 * Disconnecting makes a blocked read in getDataSource throw, which ends the download; any
		 * error from the disconnect itself is swallowed.
		 */
		public void handleThreadQuit(){
			if(conn!=null){
				try{conn.disconnect();}catch (Exception e2) {}
			}
		}
		
		public void run(){
			try {
				switch (downtype) {
				case DOWNANDPARSE_LIST:
					activity.resultFromDownload(seqid, selectIndex,
							downAndParseXml(activity.getModuleType()),
							downtype);
					break;
				case DOWN_DETAIL:
					activity.resultFromDownload(seqid,
							selectIndex,
							new Integer(downDetail(activity.getModuleType(),
									id)), downtype);
					break;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
	    public int downDetail(ModuleType moduleType,String id){
			// Uses the same temp file as the list download for this module, which is why both the
			// write and the split run under the activity's download lock.
			String strTempFilePath = dm.getListXmlPath(moduleType)+".tmp";
			StringBuffer sbUrl = new StringBuffer(200);
			sbUrl.append("http://service.sample.example:3380/mtk/starshowdetail.ashx?appid=3");
			switch (moduleType) {
				case STORY:sbUrl.append("&classic=1&rettype=36&id="+id);break;
				case FRIEND:sbUrl.append("&classic=3&rettype=4&id="+id);break;
				case MOVIE:sbUrl.append("&classic=4&rettype=4&id="+id);
				System.out.print("---------------sbUrl="+sbUrl.toString());
				break;
			}
			// Only a positive download result goes on to the split; otherwise the download error
			// code is returned as is.
			int ret =getDataSource(sbUrl.toString(),strTempFilePath);
			if(ret>0){
				System.out.print("---------------ret="+ret);
				String dirPath = dm.getDirPath(moduleType);
				synchronized (activity.getDownloadLockObject()) {
					ret = detachFile_detail(dirPath ,strTempFilePath, id);
				}
			}
			return ret;

		}
		
		/**
		 * Returns null when the split fails, and otherwise whatever dm.loadXml yields for the
		 * module.
		 */
		public List<?> downAndParseXml(ModuleType moduleType){
			List<?> records = null;
			String strTempFilePath = dm.getListXmlPath(moduleType)+".tmp";
			StringBuffer sbUrl = new StringBuffer(200);
			sbUrl.append("http://service.sample.example:3380/mtk/starshow.ashx?appid=3&id=0");
			switch (moduleType) {
				case STORY:sbUrl.append("&classic=1&rettype=39");break;
				case MUSIC:sbUrl.append("&classic=2&rettype=1");break;
				case FRIEND:sbUrl.append("&classic=3&rettype=7");break;
				case MOVIE:sbUrl.append("&classic=4&rettype=7");break;
			}
			if(getDataSource(sbUrl.toString(),strTempFilePath)>0){
				String dirPath = dm.getDirPath(moduleType);
				synchronized (activity.getDownloadLockObject()) {
					if (detachFile_xmllist(dirPath, strTempFilePath) <= 0)
						return null;
					records = dm.loadXml(moduleType);
					if (records != null && !records.isEmpty()) {
						
						// MUSIC has no case here, so its 0.jpg and 0.txt keep their names.
						switch (moduleType) {
							case STORY:
							case FRIEND:
							case MOVIE:{
								ArrayList<StoryInfo> dl = (ArrayList<StoryInfo>)records;
								StoryInfo info = dl.get(0);
								// The id comes from the loaded XML, so both target names are
								// checked to resolve inside dirPath before renaming.
								if (isInsideDir(dirPath, dirPath+info.getId()+".jpg")
										&& isInsideDir(dirPath, dirPath+info.getId()+".txt")) {
									FileHelp.renameFile(dirPath+"0.jpg", dirPath+info.getId()+".jpg");
									FileHelp.renameFile(dirPath+"0.txt", dirPath+info.getId()+".txt");
								}
							}break;
						}
						
					}
				}
			}
			return records;
		}
		
		public int detachFile_detail(String dirPath ,String strTempFilePath ,String id){
			// Rejects ids such as "../x" whose output files would land outside dirPath.
			if (!isInsideDir(dirPath, dirPath+id+".jpg") || !isInsideDir(dirPath, dirPath+id+".txt"))
				return ERROR_ARGUMENT;
			byte[]bufInt = new byte[4];
			int headersize = 0,picFileOffset = 0,picFileSize = 0,textFileOffset = 0,textFileSize = 0;
			RandomAccessFile file = null;
			try {
				file = new RandomAccessFile(strTempFilePath, "r");
				// Header ints begin at byte 13, each four bytes big-endian: header size, picture
				// offset, picture size, four ignored ints, text offset, text size.
				file.seek(13);
				if(file.read(bufInt, 0, 
						4)<4)return ERROR_PARSE_GETINT;
				headersize = bytesToInt(bufInt);
				
				if(file.read(bufInt, 0, 
						4)<4)return ERROR_PARSE_GETINT;
				picFileOffset = bytesToInt(bufInt);
				if(file.read(bufInt, 0, 
						4)<4)return ERROR_PARSE_GETINT;
				picFileSize = bytesToInt(bufInt);
				if(file.read(bufInt, 0, 
						4)<4)return ERROR_PARSE_GETINT;
				// Read and dropped only to move the file pointer past this field.
				bytesToInt(bufInt);
				if(file.read(bufInt, 0, 
						4)<4)return ERROR_PARSE_GETINT;
				bytesToInt(bufInt);
				if(file.read(bufInt, 0, 
						4)<4)return ERROR_PARSE_GETINT;
				bytesToInt(bufInt);
				if(file.read(bufInt, 0, 
						4)<4)return ERROR_PARSE_GETINT;
				bytesToInt(bufInt);
				if(file.read(bufInt, 0, 
						4)<4)return ERROR_PARSE_GETINT;
				textFileOffset = bytesToInt(bufInt);
				
				if(file.read(bufInt, 0, 
						4)<4)return ERROR_PARSE_GETINT;
				textFileSize = bytesToInt(bufInt);
				
				System.out.println( "------------------headersize="+headersize );
				System.out.println( "------------------picFileSize="+picFileSize );
				System.out.println( "------------------textFileSize="+textFileSize );
				
				// A failed copy returns ERROR_NO (0); a size of zero or less skips that file.
				if(picFileSize>0 && detachFileToFile(file, picFileSize, picFileOffset, dirPath+id+".jpg") <= 0)
					return ERROR_NO;
				if(textFileSize>0 && detachFileToFile(file, textFileSize, textFileOffset, dirPath+id+".txt") <= 0)
					return ERROR_NO;
				return 1;
			} catch (Exception e) {
				e.printStackTrace();
				return ERROR_NO;
			} finally {
				if (file != null)
					try {
						file.close();
					} catch (Exception e2) {
					}
			}
		}
		
		public int detachFile_xmllist(String dirPath ,String strTempFilePath ){
			byte[]bufInt = new byte[4];
			int listFileOffset = 0,listFileSize = 0,sPicFileCount = 0,
			picFileOffset = 0,picFileSize = 0,textFileOffset = 0,textFileSize = 0;
			RandomAccessFile file = null;
			try {
				file = new RandomAccessFile(strTempFilePath, "r");
				// Header from byte 13: an ignored int, list offset, list size, thumbnail count;
				// the thumbnail table starts at 13 + 4*4 = 29.
				file.seek(13);
				if(file.read(bufInt, 0, 
						4)<4)return ERROR_PARSE_GETINT;
				bytesToInt(bufInt);
				
				if(file.read(bufInt, 0, 
						4)<4)return ERROR_PARSE_GETINT;
				listFileOffset = bytesToInt(bufInt);
				
				if(file.read(bufInt, 0, 
						4)<4)return ERROR_PARSE_GETINT;
				listFileSize = bytesToInt(bufInt);
				
				if(file.read(bufInt, 0, 
						4)<4)return ERROR_PARSE_GETINT;
				sPicFileCount = bytesToInt(bufInt);
				// Each table entry is an offset int and a size int, 8 bytes, so with 3 thumbnails
				// the picture and text entry after the table starts at 3*8+29 = 53.
				file.seek(sPicFileCount*8+29);
				// These four reads tolerate a short file: a missing value stays 0, so that file is
				// skipped below.
				if(file.read(bufInt, 0, 
						4)==4)
					picFileOffset = bytesToInt(bufInt);
				
				if(file.read(bufInt, 0, 
						4)==4)
					picFileSize = bytesToInt(bufInt);
				
				if(file.read(bufInt, 0, 
						4)==4)
					textFileOffset = bytesToInt(bufInt);
				
				if(file.read(bufInt, 0, 
						4)==4)
					textFileSize = bytesToInt(bufInt);
				
				if(listFileSize<=0)
					return ERROR_PARSE_GETINT;
				if(detachFileToFile(file, listFileSize, listFileOffset, dirPath+"list.xml") <= 0)
					return ERROR_NO;
				// Thumbnails are written as 1_s.jpg, 2_s.jpg and so on; entry i=2 is read at
				// 2*8+29 = 45, and a failed copy does not stop the loop.
				for(int i= 0 ;i<sPicFileCount ;i++){
					file.seek(i*8+29);
					if(file.read(bufInt, 0, 
							4)<4)return ERROR_PARSE_GETINT;
					
				    int sPicFileOffset = bytesToInt(bufInt);
				    if(file.read(bufInt, 0, 
							4)<4)return ERROR_PARSE_GETINT;
					
				    int sPicFileSize = bytesToInt(bufInt);
				    detachFileToFile(file, sPicFileSize, sPicFileOffset, dirPath+(i+1)+"_s.jpg");
				}
				if(picFileSize>0)
					detachFileToFile(file, picFileSize, picFileOffset, dirPath+"0.jpg");
				
				if(textFileSize>0)
					detachFileToFile(file, textFileSize, textFileOffset, dirPath+"0.txt");
				
				return 1;
			} catch (Exception e) {
				e.printStackTrace();
				return ERROR_NO;
			} finally {
				if (file != null)
					try {
						file.close();
					} catch (Exception e2) {
					}
			}
		}
		
		public int detachFileToFile(RandomAccessFile file ,int fileSize ,int fileOffset ,String filePath){
			FileOutputStream fos = null;
			byte[] buf = null;
			// A zero size returns success without creating the file; a negative size creates an
			// empty file because the loop never runs.
			if(fileSize==0)
				return 1;
			try {
				File newFile = new File(filePath);
				fos = new FileOutputStream(newFile);
				buf = new byte[1024];
				int numread = -1,readTotalLen = 0;
				file.seek(fileOffset);
				// Copies in chunks of at most 1024 bytes, e.g. a size of 2500 reads 1024, 1024,
				// then 452; hitting end of file early stops the loop but still returns 1.
				while ( readTotalLen<fileSize){
					int willReadLen = fileSize - readTotalLen;
					if(willReadLen>buf.length)
						willReadLen = buf.length ;
					numread = file.read(buf, 0, willReadLen);
					if(numread<=0)
						break;
					readTotalLen+=numread;
					fos.write(buf, 0, numread);
				}
				return 1;
			} catch (Exception e) {
				Log.e("detachFileToFile","error: "+e.getMessage(), e);
				return ERROR_NO;
			} finally {
				if (fos != null)
					try {
						fos.close();
					} catch (Exception e2) {
					}
			}
		}
		
		private static boolean isInsideDir(String dirPath, String filePath) {
			try {
				// Appending "0" and taking the parent gives the canonical directory itself when
				// dirPath ends with a separator.
				File base = new File(dirPath + "0").getCanonicalFile().getParentFile();
				File target = new File(filePath).getCanonicalFile().getParentFile();
				// Walks up the target's ancestors, so files in subdirectories of the base also
				// pass; any IOException while resolving paths counts as outside.
				while (target != null) {
					if (target.equals(base))
						return true;
					target = target.getParentFile();
				}
				return false;
			} catch (IOException e) {
				return false;
			}
		}
		
		public static int bytesToInt(byte[] bytes)
	    {
	    	// Big-endian: bytes {0x00,0x00,0x01,0x02} give 258. The masks stop Java's signed bytes
	    	// from sign-extending, e.g. 0x80 alone would become -128 instead of 128.
	    	int num = bytes[3] & 0xFF;
	    	num |= ((bytes[2] << 8) & 0xFF00) ;
	    	num |= ((bytes[1] << 16) & 0xFF0000) ;
	    	num |= ((bytes[0] << 24) & 0xFF000000) ;
	    	return num;
	    }
		
		public int getDataSource(String strUrl ,String strTempFilePath) {
			InputStream input = null;
			byte[] buf = null;
			// A URL that is not http or https returns ERROR_UNKNOWN without touching the temp
			// file.
			if (URLUtil.isNetworkUrl(strUrl)) {
					FileOutputStream fos = null;
					try {
						URL myURL = new URL(strUrl);
						conn = (HttpURLConnection) myURL.openConnection();

						// Connect timeout 30 seconds, read timeout 120 seconds; a timeout throws
						// and ends as ERROR_UNKNOWN.
						conn.setConnectTimeout(30000);
						conn.setReadTimeout(120000);
						conn.connect();
						input = conn.getInputStream();
						if(isThreadForceQuit())
							return ERROR_DOWN_FORCEEXIT;
						if(input != null)
							synchronized(activity.getDownloadLockObject()) {
								File myTempFile = new File(strTempFilePath);
								fos = new FileOutputStream(myTempFile);
								buf = new byte[1024];
								int numread = -1;
								// Checks isThreadQuit before each chunk, so a quit request stops
								// the copy after the current 1024-byte read.
								while (!isThreadQuit() && (numread = input.read(buf)) > 0)
									fos.write(buf, 0, numread);
							}
						else
							return ERROR_DOWN_NULLPOINT;

					    // A forced quit reports ERROR_DOWN_FORCEEXIT even when data was written,
					    // so the caller does not split a partial file.
					    if(isThreadForceQuit())
					    	return ERROR_DOWN_FORCEEXIT;
					    
						return 1;
					} catch (Exception e) {
						Log.e("getDataSource","error: "+e.getMessage(), e);
						return ERROR_UNKNOWN;
					} finally {
						if (fos != null)
							try {
								fos.close();
							} catch (Exception e2) {
							}
						if (input != null)
							try {
								input.close();
							} catch (Exception e2) {
							}
						if (conn != null) {
							try {
								conn.disconnect();
								conn=null;
							} catch (Exception e2) {
							}
						}
					}	
			} else
				return ERROR_UNKNOWN;
		}
	}
