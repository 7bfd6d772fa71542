/*
 * Parses the 64-byte spare area that follows each chunk into tag fields, of which Unyaffs reads
 * objectId and byteCount. Fields are read in fixed order from offset 0 with the same little-endian
 * four-byte reader as ChunkData. Short input leaves the remaining fields at 0.
 */
package com.telbefen.unyaffstools;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class SpareData {
	long sequenceNumber;
	long objectId;
	long chunkId;
	/**
	 * Unyaffs treats 0xFFFF here as the mark of an object header chunk, and otherwise as the
	 * number of valid data bytes in the chunk.
	 */
	long byteCount;
	int  colParity;
	long lineParity;
	long lineParityPrime;
	
	public SpareData(byte[] spare) {
		ByteArrayInputStream bais = new ByteArrayInputStream(spare);
		DataInputStream dinput    = new DataInputStream(bais);
		try {
			sequenceNumber   = readUInt(dinput);
			objectId         = readUInt(dinput);
			chunkId          = readUInt(dinput);
			byteCount        = readUInt(dinput);
			// This is a single byte, so lineParity starts at offset 17 rather than on a four-byte
			// boundary.
			colParity        = dinput.readUnsignedByte();
			lineParity       = readUInt(dinput);
			lineParityPrime  = readUInt(dinput);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	void debug(){
		System.out.printf("sequenceNumber:%d\n", sequenceNumber);
		System.out.printf("objectId:%d\n", objectId);
		System.out.printf("chunkId:%d\n", chunkId);
		System.out.printf("byteCount:%d\n", byteCount);
		System.out.printf("colParity:%d\n", colParity);
		System.out.printf("lineParity:%d\n", lineParity);
		System.out.printf("lineParityPrime:%d\n", lineParityPrime);
	}
	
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
}
