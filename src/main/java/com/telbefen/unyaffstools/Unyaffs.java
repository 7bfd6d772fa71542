/*
 * Extracts a YAFFS2 image into a directory by reading it as fixed 2112-byte records, each a
 * 2048-byte chunk followed by a 64-byte spare. startUnyaffs opens the image, then loops read_chunk
 * and process_chunk until end of file or a thread interrupt. process_chunk acts only on header
 * chunks, and for a regular file it pulls the following data chunks itself through read_chunk.
 * obj_list maps object ids to output paths: root id 1 is seeded with the output directory, and
 * each header stores its own path so that children can resolve their parent. Progress is exposed
 * through getters and cleared by reset.
 */
package com.telbefen.unyaffstools;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Unyaffs {
	static final int  CHUNK_SIZE = 2048;
	static final int  SPARE_SIZE = 64;
	static final int  YAFFS_OBJECTID_ROOT = 1;
	/**
	 * Object ids index obj_list directly, so every id must be below this.
	 */
	static final int  MAX_OBJECTS = 10000;
	
	/**
	 * Counts each full 2112-byte record read, headers and data alike.
	 */
	private int      unzipCount = 0;
	/**
	 * 0 before or during a run, -1 on failure, otherwise elapsed milliseconds with a minimum of 1.
	 */
	private long     unzipDuration = 0;
	private long     threadID = -1;
	/**
	 * The whole record; file data is written straight from its first 2048 bytes.
	 */
	private byte[]   data = new byte[CHUNK_SIZE + SPARE_SIZE];
	private String[] obj_list = new String[MAX_OBJECTS];

	private FileInputStream fis = null;
	private byte[]          chunkData = new byte[CHUNK_SIZE];
	private byte[]          spareData = new byte[SPARE_SIZE];
	
	private ChunkData chunk = null;
	private SpareData spare = null;
	
	public int getUnzip_count(){
		return unzipCount;
	}
	
	public long getUnzipDuration() {
		return unzipDuration;
	}
	
	public long getCurrent_unyaffs_thread_id(){
		return threadID;
	}
	
	public void reset() {
		unzipCount = 0;
		unzipDuration = 0;
		threadID = -1;
	}
	
	private boolean openFile(String file_name, String outputDir) {
		boolean opened = false;
		try {
			if(fis != null){
				fis.close();
			}
			fis = new FileInputStream(file_name);
			// With no output directory, paths resolve under the working directory ".".
			if(outputDir == null) {
				obj_list[YAFFS_OBJECTID_ROOT] = ".";
			}
			else {
				obj_list[YAFFS_OBJECTID_ROOT] = outputDir;	
			}
			opened = true;
		}
		catch (Exception ex) {
			
		}
		return opened;
	}
	
	boolean closeFile() {
		boolean closed = false;
		try {
			if(fis != null){
				fis.close();
			}
			closed = true;
		} catch (Exception ex) {
			
		}
		return closed;
	}
	        
	private int  read_chunk()
	{
		int ret = -1;
		try {
			// Both structures are parsed before num is checked, so they are rebuilt even after a
			// short or empty read; only a full record returns a count.
			int num = fis.read(data);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis       = new DataInputStream(bais);
			
			dis.read(chunkData, 0, CHUNK_SIZE);
			dis.read(spareData, 0, SPARE_SIZE);
			
			chunk = new ChunkData(chunkData);
			spare = new SpareData(spareData);
			if (num != -1) {
				if(num == CHUNK_SIZE + SPARE_SIZE) {
					ret = num;
					unzipCount++;
				}
				else 
					System.out.println("Broken image file\n");
            } 
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	

	private  int process_chunk()
	{
		try {
			// a byte count of 0xffff marks an object header chunk
			if (spare.byteCount == 0xffff) {
				// An empty name gives the object its parent's path; with parent id 1 seeded as
				// "out", the name "bin" gives "out/bin".
				String fullPathName;
				if (chunk.name.equals("")) {
					fullPathName = new String(obj_list[(int) chunk.parentObjectId]);
				}
				else {
					fullPathName = new String(obj_list[(int) chunk.parentObjectId]) + File.separator + chunk.name;
				}
				
				// Canonical paths turn names like ".." into real locations, so entries resolving
				// outside the output directory are not created.
				if (!isInsideOutputDir(fullPathName)) {
					System.err.println("Skipping entry outside output directory: " + fullPathName + "\n");
					return 0;
				}
				
				// Stored before the type switch so that later headers naming this id as parent can
				// build their paths.
				obj_list[(int) spare.objectId] = fullPathName;
				int bytesLeft, file_size, written;
				
				switch (chunk.type) {
				case 1: //File
					File unyaffsFile = new File (fullPathName);
					if(!unyaffsFile.exists()){
						unyaffsFile.createNewFile();
					}
				
					FileOutputStream fos = new FileOutputStream(unyaffsFile);
					file_size = chunk.fileSize;
					 
					// Data chunks follow the header in order, each giving byteCount bytes until
					// fileSize is used up; with full 2048-byte chunks, 5000 bytes take 2048, 2048,
					// then 904.
					bytesLeft = file_size;
					 
					while (bytesLeft > 0) {
						 
						// A truncated image closes the partial file and ends this header with -1.
						if (read_chunk() < 0) {
							fos.close();
							return -1;
						}
						 
						if (bytesLeft < spare.byteCount)
							written = bytesLeft;
						else
							written = (int) spare.byteCount;
						 
						fos.write(data, 0, written);
						bytesLeft -= written; 
					} 
					fos.close();
					break;
				case 2: //Link
					// Symlinks and hard links are made with the ln command only when os.name is
					// exactly "Linux".
					if(System.getProperty("os.name").equals("Linux") && 
					   !chunk.alias.equals("") && !fullPathName.equals(""))
						Runtime.getRuntime().exec(new String[] {"ln", "-s", chunk.alias, fullPathName});
					break;
				case 3: //directory
					File unyaffsDir = new File(fullPathName);
					if(!unyaffsDir.exists()){
						if(!unyaffsDir.mkdir()){
							System.err.println("mkdir: " + fullPathName + " failed!\n");
						}
					}
					break;
				case 4: //Hard link
					// The hard link target must already be extracted and must resolve inside the
					// output directory.
					if(System.getProperty("os.name").equals("Linux") && 
					   obj_list[chunk.equivalentObjectId] != null && !fullPathName.equals("") &&
					   isInsideOutputDir(obj_list[chunk.equivalentObjectId]))
						Runtime.getRuntime().exec(new String[] {"ln", obj_list[chunk.equivalentObjectId], fullPathName});
					break;
				default:
					System.out.println("Unknown chunk type\n");
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}
	
	private boolean isInsideOutputDir(String path) throws IOException
	{
		// The root path is resolved on every call, so it follows obj_list[1] as seeded by
		// openFile.
		String base = new File(obj_list[YAFFS_OBJECTID_ROOT]).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}
	
	public void startUnyaffs(String imageFileName, String outputDirPath)
	{
		// Recorded so callers can tell which thread runs the extraction.
		threadID           = Thread.currentThread().getId();
		long startUnzip = System.currentTimeMillis();

		File file = new File(imageFileName);		
		if(!file.exists()){
			System.err.println("The image file does not exist!\n");
			// -1 ends a run that extracted nothing; 0 stays the mark of a run not ended
			unzipDuration = -1;
		}
		else {
			File outputDir = new File(outputDirPath);
			if(!outputDir.exists()){
				System.out.println("The output path " + outputDirPath + " specified does not exist, will be created!\n");
				// Only the last path component is created; after a failure extraction still
				// continues with the given path.
				if(!outputDir.mkdir()){
					System.out.println("mkdir: " +outputDirPath + " failed!\n");
					System.out.println("Files will be unyaffs to current directory!\n");
				}
				else {
					System.out.println("mkdir: " +outputDirPath + " succeed!\n");
				}
			}
			else if(!outputDir.isDirectory() || !outputDir.canWrite()) {
				System.err.println("The output path specified is not a directory or not writable!\n");
				unzipDuration = -1;
				return;
			}
			
			if(openFile(imageFileName, outputDirPath)){
				// The interrupt flag is checked only here, before each record read by this loop.
				while (!Thread.currentThread().isInterrupted() && read_chunk() != -1) {
					process_chunk();
				}
				if(!closeFile()) {
					System.out.println("Close image file failed\n");
				}
				long endUnzip  = System.currentTimeMillis();
				// a run can end within its first millisecond; 0 stays the mark of a run not ended
				unzipDuration = Math.max(1, endUnzip - startUnzip);
			}
			else{
				System.out.println("Open image file failed\n");
				unzipDuration = -1;
			}
		}
	}
}
