/*
 * Lists a directory's entries as FileInfo records for a file browser. browseTo returns every entry
 * with its type, size and access right, while browseToDir returns only subdirectories. Both put a
 * ".." entry first, sort with sDisplayNameComparator and return null for a non-directory. The
 * constructor reads the external storage state once into two flags that the getters report;
 * SdcardState can be called again to refresh them.
 */
package com.telbefen.utils;

import android.os.Environment;

import com.telbefen.android.unyaffs2.R;

import java.io.File;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileUtils {
	
	private boolean mExternalStorageAvailable = false;
	private boolean mExternalStorageWriteable = false;

	public boolean ismExternalStorageAvailable() {
		return mExternalStorageAvailable;
	}

	public boolean ismExternalStorageWriteable() {
		return mExternalStorageWriteable;
	}

	public FileUtils() {
		SdcardState();
	}

	/**
	 * Returns null for a path that does not exist, so callers must check before use.
	 */
	public static File convertStringToFile(String FilePath) {
		File file = new File(FilePath);
		if (file.exists()) {
			return file;
		}
		return null;
	}

	public List<FileInfo> browseTo(File file) {
		FileInfo parentUp = new FileInfo();
		List<FileInfo> items = new ArrayList<FileInfo>();
		if (file.isDirectory()){
			parentUp.setFileName("..");
			parentUp.setFileType(R.string.file_type_dir);
			items.add(parentUp);
			// listFiles gives null for an unreadable directory; the loop guard then leaves only
			// the ".." entry.
			File arrayFiles[] = file.listFiles();
			for (int i=0;arrayFiles != null && i < arrayFiles.length;i++){
				FileInfo fileInfo = new FileInfo();
				fileInfo.setFileName(arrayFiles[i].getName());
				// Null for any non-directory, so every entry that is not a directory gets a size;
				// one that is neither a directory nor a regular file is typed as a link file.
				File[] files = arrayFiles[i].listFiles();
				if (arrayFiles[i].isDirectory()){
					fileInfo.setFileType(R.string.file_type_dir);
				}else if(arrayFiles[i].isFile() || files == null){
					if (arrayFiles[i].isFile()){
						fileInfo.setFileType(R.string.file_type_file);
					}else if(files == null){
						fileInfo.setFileType(R.string.file_type_link_file);
					}
					NumberFormat formatter = DecimalFormat.getInstance();
					formatter.setMaximumFractionDigits(2);
					formatter.setMinimumFractionDigits(2);
					// Bytes to megabytes with exactly two decimals, e.g. 1572864 / 1024 / 1024 =
					// 1.5, shown as "1.50MB" with the default locale's separator. Directories get
					// no size.
					double size = (double)arrayFiles[i].length()/1024/1024;		
					fileInfo.setFileSize(formatter.format(size)+"MB");
				}
				// The four read/write combinations map to four right labels.
				if (arrayFiles[i].canRead() && arrayFiles[i].canWrite()){
					fileInfo.setFileRight(R.string.file_right_read_write);
				}else if(arrayFiles[i].canRead() && !arrayFiles[i].canWrite()){
					fileInfo.setFileRight(R.string.file_right_read);
				}else if(!arrayFiles[i].canRead() && arrayFiles[i].canWrite()){
					fileInfo.setFileRight(R.string.file_right_write);
				}else {
					fileInfo.setFileRight(R.string.file_right_no);
				}
				items.add(fileInfo);
			}
			Collections.sort(items, sDisplayNameComparator);
		}else {
			return null;
		}
		return items;
	}

	// keeps the ".." entry first, the rest sorted by name
	private static final Comparator<FileInfo> sDisplayNameComparator =
		new Comparator<FileInfo>() {
		// Compares names by the default locale's rules rather than by raw character codes.
		private final Collator   collator = Collator.getInstance();

		public int compare(FileInfo first, FileInfo second){
			// Compares by reference, which matches the parentUp entry because its name is set from
			// the same interned literal.
			if (first.getFileName() == "." || first.getFileName() == ".."){
				return -1;
			}else if(second.getFileName() == "." || second.getFileName() == "..") {
				return 1;
			}else {
				return collator.compare(first.getFileName(), second.getFileName());
			}
		}
	};
	
	public List<FileInfo> browseToDir(File file) {
		FileInfo parentUp = new FileInfo();
		List<FileInfo> items = new ArrayList<FileInfo>();
		if (file.isDirectory()){
			parentUp.setFileName("..");
			parentUp.setFileType(R.string.file_type_dir);
			items.add(parentUp);
			File arrayFiles[] = file.listFiles();
			for (int i=0;arrayFiles != null && i < arrayFiles.length;i++){
				FileInfo fileInfo = new FileInfo();
				// Anything that is not a directory is skipped, so only subdirectories and ".." are
				// returned.
				if (arrayFiles[i].isDirectory()){
					fileInfo.setFileName(arrayFiles[i].getName());
					fileInfo.setFileType(R.string.file_type_dir);
					if (arrayFiles[i].canRead() && arrayFiles[i].canWrite()){
						fileInfo.setFileRight(R.string.file_right_read_write);
					}else if(arrayFiles[i].canRead() && !arrayFiles[i].canWrite()){
						fileInfo.setFileRight(R.string.file_right_read);
					}else if(!arrayFiles[i].canRead() && arrayFiles[i].canWrite()){
						fileInfo.setFileRight(R.string.file_right_write);
					}else {
						fileInfo.setFileRight(R.string.file_right_no);
					}
				}else {
					continue;
				}
				items.add(fileInfo);
			}
			Collections.sort(items, sDisplayNameComparator);
		}else {
			return null;
		}
		return items;
	}

	
	/**
	 * MEDIA_MOUNTED sets both flags, MEDIA_MOUNTED_READ_ONLY sets available only, and any other
	 * state clears both.
	 */
	public void SdcardState(){
		String state = Environment.getExternalStorageState();		
		if (Environment.MEDIA_MOUNTED.equals(state)){
			mExternalStorageWriteable = true;
			mExternalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)){
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		}else {
			mExternalStorageWriteable = false;
			mExternalStorageAvailable = false;
		}
	}
}
