/*
 * Parses one object-header chunk of a YAFFS2 image into fields, reading each value little-endian
 * from offset 0 of the given array. The constructor wraps the bytes in a DataInputStream and calls
 * the private readers in fixed header order, so field order and the name and alias widths set the
 * offset of everything after them. On short input the readers log the error and return 0 or an
 * empty string instead of failing. Unyaffs builds one per chunk and reads type, parentObjectId,
 * name, fileSize, alias and equivalentObjectId from it.
 */
package com.telbefen.unyaffstools;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

public class ChunkData implements Serializable{
	/**
	 * The name and alias buffers are one byte longer than these limits to hold the terminating
	 * zero: 256 and 160 bytes.
	 */
	static final int YAFFS_MAX_ALIAS_LENGTH = 159;
	static final int YAFFS_MAX_NAME_LENGTH  = 255;
	
	int      type;			    // file type
	long     parentObjectId;
	int      sum__NoLongerUsed; // checksum of name. No longer used
	String   name;			    // null terminated
	long     yst_mode;		    // protection
	long     yst_uid;		    // user ID of file owner 
    long     yst_gid;		    // group ID of file owner 
    long     yst_atime;		    // the last time the file was accessed 
    long     yst_mtime;		    // the last time the file was modified 
    long     yst_ctime;		    // the last time the file was changed 
    int      fileSize;	        // size of file in bytes. only valid for files of type=YAFFS_OBJECT_TYPE_FILE
    int      equivalentObjectId; // equivalent object, eg hard link has the equivalent objectID of the file
                                 // it is linked to.
    String   alias;	         	// alias, null terminated.
    long     yst_rdev;
    
    /**
     * roomToGrow and reservedSpace are read so that the fields after them land at the right
     * offsets.
     */
    long[]   roomToGrow = new long[6];
    
    long     inbandShadowsObject;
    long     inbandIsShrink;
    long[]   reservedSpace = new long[2]; // for future use
    int      shadowsObject; // This is the object number of the object we are shadowing.
    long     isShrink;
	
	public ChunkData(byte[] chunk) {
		ByteArrayInputStream bais = new ByteArrayInputStream(chunk);
		DataInputStream dinput    = new DataInputStream(bais);
		try {
			// Each readUInt consumes four bytes; Unyaffs switches on type values 1 to 4.
			type              = (int)readUInt(dinput);
			parentObjectId    = readUInt(dinput);
			sum__NoLongerUsed = readUShort(dinput);
			// Always consumes all 256 name bytes even when the zero comes early, which keeps later
			// offsets fixed.
			name              = readNullEndedCharSequence(dinput, YAFFS_MAX_NAME_LENGTH + 1);
			// Skips two padding bytes so yst_mode starts at offset 268 (4+4+2+256+2), a multiple
			// of four.
			dinput.skipBytes(2);
			yst_mode          = readUInt(dinput);
			yst_uid           = readUInt(dinput);
			yst_gid           = readUInt(dinput);
			yst_atime         = readUInt(dinput);
			yst_mtime		  = readUInt(dinput);
			yst_ctime		  = readUInt(dinput);
			fileSize		  = readInt(dinput);
			equivalentObjectId= readInt(dinput);
			alias		      = readNullEndedCharSequence(dinput, YAFFS_MAX_ALIAS_LENGTH + 1);
			yst_rdev		  = readUInt(dinput);
			roomToGrow[0]     = readUInt(dinput);
			roomToGrow[1]     = readUInt(dinput);
			roomToGrow[2]     = readUInt(dinput);
			roomToGrow[3]     = readUInt(dinput);
			roomToGrow[4]     = readUInt(dinput);
			roomToGrow[5]     = readUInt(dinput);
			inbandShadowsObject = readUInt(dinput);
			inbandIsShrink    = readUInt(dinput);
			reservedSpace[0]  = readUInt(dinput);
			reservedSpace[1]  = readUInt(dinput);
			shadowsObject     = readInt(dinput);
			isShrink          = readUInt(dinput);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Prints every parsed field to standard output, one per line.
	 */
	void debug(){
		System.out.printf("type:%d\n", type);
		System.out.printf("parentObjectId:%d\n", parentObjectId);
		System.out.printf("sum__NoLongerUsed:%d\n", sum__NoLongerUsed);
		System.out.println("Name:" + name);
		System.out.printf("yst_mode:%d\n", yst_mode);
		System.out.printf("yst_uid:%d\n", yst_uid);
		System.out.printf("yst_gid:%d\n", yst_gid);
		System.out.printf("yst_atime:%d\n", yst_atime);
		System.out.printf("yst_mtime:%d\n", yst_mtime);
		System.out.printf("yst_ctime:%d\n", yst_ctime);
		System.out.printf("fileSize:%d\n", fileSize);
		System.out.printf("equivalentObjectId:%d\n", equivalentObjectId);
		System.out.println("Alias:" + alias);
		System.out.printf("yst_rdev:%d\n", yst_rdev);
		System.out.printf("roomToGrow[0]:%d\n", roomToGrow[0]);
		System.out.printf("roomToGrow[1]:%d\n", roomToGrow[1]);
		System.out.printf("roomToGrow[2]:%d\n", roomToGrow[2]);
		System.out.printf("roomToGrow[3]:%d\n", roomToGrow[3]);
		System.out.printf("roomToGrow[4]:%d\n", roomToGrow[4]);
		System.out.printf("roomToGrow[5]:%d\n", roomToGrow[5]);
		System.out.printf("inbandShadowsObject:%d\n", inbandShadowsObject);
		System.out.printf("inbandIsShrink:%d\n", inbandIsShrink);
		System.out.printf("reservedSpace[0]:%d\n", reservedSpace[0]);
		System.out.printf("reservedSpace[1]:%d\n", reservedSpace[1]);
		System.out.printf("shadowsObject:%d\n", shadowsObject);
		System.out.printf("isShrink:%d\n", isShrink);	
	}
	
    /**
     * Builds four bytes little-endian into a long so values up to 0xFFFFFFFF stay positive; bytes
     * FF FF 00 00 give 65535, and an end of input mid-read gives 0.
     */
    private long readUInt(DataInputStream dinput) 
	{
	   	long rv = 0;
	   	try {
	   		long byte0 = dinput.readUnsignedByte();
	   		long byte1 = dinput.readUnsignedByte();
	   		long byte2 = dinput.readUnsignedByte();
	   		long byte3 = dinput.readUnsignedByte();
	    	rv = (byte3 << 24) + (byte2 << 16) + (byte1 << 8) + (byte0);
	    	if(rv > 0xFFFFFFFFL)
	    		rv = 0;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rv;
	}
	
	/**
	 * Same little-endian read as readUInt, but returned as int, so values from 0x80000000 upward
	 * come back negative through the cast; FF FF FF FF gives -1.
	 */
	private int readInt(DataInputStream dinput) 
	{
	   	int rv = 0;
	   	try {
	   		long byte0 = dinput.readUnsignedByte();
	   		long byte1 = dinput.readUnsignedByte();
	   		long byte2 = dinput.readUnsignedByte();
	   		long byte3 = dinput.readUnsignedByte();
	    	long result= (byte3 << 24) + (byte2 << 16) + (byte1 << 8) + (byte0);
	    	if(result > 0xFFFFFFFFL) 
	    		rv = 0;
	    	else
	    		rv = (int)result;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rv;
	}
	
	/**
	 * Two bytes little-endian, range 0 to 65535; bytes 34 12 give 0x1234.
	 */
	private int readUShort(DataInputStream dinput) 
	{
	   	int rv = 0;
	   	try {
	   		int byte0 = dinput.readUnsignedByte();
	   		int byte1 = dinput.readUnsignedByte();
	    	rv = (byte1 << 8) + (byte0);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rv;
	}
	
	private String readNullEndedCharSequence(DataInputStream dinput,
			                                 int length)
	{
		// The buffer starts all zero, so any bytes a short read leaves unfilled act as
		// terminators.
		byte[] rawName = new byte[length];
		try {
			// read may return fewer bytes than asked; its count is not checked, and the zeroed
			// buffer covers the gap.
			dinput.read(rawName, 0, length);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		int counter = 0;
		// counter stops at the first zero byte, or at length when there is none, so an
		// unterminated name keeps all its bytes.
		while (counter < length) {
			if (rawName[counter] == 0x00) {
				break;
			}
			counter++;
		}
		if (counter > 0) {
			byte[] newName = new byte[counter];
			for (int i = 0; i < counter; i++) {
				newName[i] = rawName[i];
			}
			// Decoded with the platform default charset.
			return new String(newName);
		} else {
			return "";
		}
	}

}
