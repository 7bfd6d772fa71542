/*
 * Appends chunks to an in-memory buffer, each written as its data followed by a 64-byte
 * little-endian spare area holding the object id, chunk id and byte count. Headers take chunk id 0
 * and file data counts from 1.
 */
package com.telbefen.unyaffstools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Writes small YAFFS2 images for the tests: 2048 data bytes and 64 spare bytes a chunk.
 */
public class YaffsImage {
	private final ByteArrayOutputStream image = new ByteArrayOutputStream();

	/** An object header; its types are 1 file, 2 symbolic link, 3 folder, 4 hard link. */
	public YaffsImage header(int type, int objectId, int parentId, String name, int fileSize, int equivalentId, String alias) {
		ByteBuffer chunk = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
		// Header fields: type at 0, parent id at 4, name from 10, file size at 292, equivalent id
		// at 296, alias from 300.
		chunk.putInt(0, type).putInt(4, parentId).putInt(292, fileSize).putInt(296, equivalentId);
		chunk.position(10);
		chunk.put(name.getBytes());
		chunk.position(300);
		chunk.put(alias.getBytes());
		return chunk(chunk.array(), objectId, 0, 0xffff);
	}

	/** A file's header and its data chunks. */
	public YaffsImage file(int objectId, int parentId, String name, byte[] content) {
		header(1, objectId, parentId, name, content.length, 0, "");
		// For 3000 bytes: chunk 1 holds 2048 bytes and chunk 2 holds 952, zero-padded by
		// copyOfRange to a full 2048.
		for (int offset = 0; offset < content.length; offset += 2048)
			chunk(Arrays.copyOfRange(content, offset, offset + 2048), objectId, offset / 2048 + 1, Math.min(2048, content.length - offset));
		return this;
	}

	private YaffsImage chunk(byte[] data, int objectId, int chunkId, int byteCount) {
		ByteBuffer spare = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
		spare.putInt(1).putInt(objectId).putInt(chunkId).putInt(byteCount);
		image.write(data, 0, data.length);
		image.write(spare.array(), 0, 64);
		return this;
	}

	public byte[] toByteArray() {
		return image.toByteArray();
	}

	public File write(File file) throws IOException {
		Files.write(file.toPath(), image.toByteArray());
		return file;
	}
}
