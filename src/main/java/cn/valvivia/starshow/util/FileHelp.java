/*
 * File helpers built on java.io: copy by reading a whole file into memory and writing it out,
 * delete, create directories and rename. Most methods catch exceptions, log them under TAG and
 * report success as a boolean. readFile and writeDataToFile instead declare throws Exception. The
 * Context is used only by deleteFile.
 */
package cn.valvivia.starshow.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileHelp {

	private static final String TAG = "cn.valvivia.starshow.FileHelp";
	
	private final Context mContext;
	
	public FileHelp(Context context){
		this.mContext = context;
	}
	
	// 复制文件
	public boolean copyFile(String oldPath, String newPath){
		
		// true only when both the read and the write finish without throwing.
		boolean ret = false;
		try {
			
			byte[] buffer = readFile(oldPath);
			writeDataToFile(buffer, newPath);
			ret = true;
		}catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return ret;
	}
	

	 // 删除文件
	public boolean deleteFile(String filePath)
	{
		boolean ret = false;
		try {
			// Context.deleteFile takes a name in the app's private files directory, not a full
			// path like the other methods. A name with a separator throws, which ends up here as
			// false.
			ret = mContext.deleteFile(filePath);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return ret;
	}
	
	// 读取文件
	public byte[] readFile(String filePath)			throws Exception
	{
		
		// The buffer is sized from available(). If the file cannot be opened, the exception is
		// only logged and null is returned.
		byte[] ret = null;
		File file = null;
		FileInputStream fi = null;
		try {
				file = new File(filePath);
				fi = new FileInputStream(file);
				ret = new byte[fi.available()];
                fi.read(ret);
		} catch (Exception e) {
			
			Log.e(TAG, e.toString());
			
		} finally {
			if(null != fi)
				fi.close();
		}
		
		return ret;
	}
	// 创建文件夹
	public boolean createDir(String path){
		
		// true only when directories were created here; an existing directory gives false.
		boolean ret = false;
		
		try {
			File file = new File(path);
			if(!file.isDirectory())
				ret = file.mkdirs();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		
		return ret;
		
	}
	
	// 写文件
	private void writeDataToFile(byte[] srcBuffer, String toFilePath)		 	throws Exception
	{
		FileOutputStream fo = null;
		try {
			// The parent is cut at the last slash, e.g. "/a/b/c.txt" gives "/a/b", which is
			// created when missing.
			String str = toFilePath.substring(0, toFilePath.lastIndexOf("/"));
			File tmpF = new File(str);
            if (!tmpF.exists()) {
                tmpF.mkdirs();
            }
			fo = new FileOutputStream(toFilePath);
			fo.write(srcBuffer);
			fo.flush();
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			throw e;
		} finally{
			if(null != fo)
				fo.close();
		}
	}
	
	
	/**
	 * An existing target is deleted before the rename.
	 */
	public static boolean renameFile(String srcFilePath, String toFilePath)
	{
		boolean ret = false;
		
		try {
			
			File srcfile = new File(srcFilePath);
			File tofile = new File(toFilePath);
			
			if(srcfile.exists())
			{
				if(tofile.exists())
				{
					tofile.delete();
				}
				srcfile.renameTo(tofile);
			}
			ret = true;
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		
		return ret;
	}
	
}
