/*
 * A plain holder for one listing row: name and size are text, type and rights are ints, and the
 * setters store values as given without checks.
 */
package com.telbefen.utils;

/**
 * <p>One entry of a directory listing: type and rights are string resource ids.</p>
 */
public class FileInfo {
	private String fileName = null;
	private int    fileType = 0;
	/**
	 * Kept as text, so the size arrives already formatted.
	 */
	private String fileSize = null;
	private int    fileRight = 0;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public int getFileRight() {
		return fileRight;
	}

	public void setFileRight(int fileRight) {
		this.fileRight = fileRight;
	}
}
