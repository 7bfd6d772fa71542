/*
 * Runs the extractor directly on images built by YaffsImage and checks the files, links, chunk
 * count and duration it leaves. The second test covers a missing image, an output path that is a
 * file, and a truncated trailing chunk.
 */
package com.telbefen.unyaffstools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnyaffsTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void extractsFoldersFilesAndLinks() throws Exception {
		byte[] content = new byte[3000];
		for (int i = 0; i < content.length; i++)
			content[i] = (byte) i;
		// Seven chunks in all: four headers besides the file's, plus the file's own header and its
		// two data chunks for 3000 bytes.
		File image = new YaffsImage()
				.header(3, 2, 1, "system", 0, 0, "")
				.file(3, 2, "data.bin", content)
				.header(2, 4, 2, "soft", 0, 0, "data.bin")
				.header(4, 5, 2, "hard", 0, 3, "")
				.header(3, 6, 1, "../escaped", 0, 0, "")
				.write(temp.newFile("system.img"));
		File out = new File(temp.getRoot(), "out");
		Unyaffs unyaffs = new Unyaffs();

		unyaffs.startUnyaffs(image.getPath(), out.getPath());

		Path data = out.toPath().resolve("system/data.bin");
		assertArrayEquals(content, Files.readAllBytes(data));
		Path soft = out.toPath().resolve("system/soft");
		Path hard = out.toPath().resolve("system/hard");
		// the links are made by ln processes that the run does not wait for
		for (int i = 0; i < 100 && !(Files.exists(hard) && Files.isSymbolicLink(soft)); i++)
			Thread.sleep(50);
		assertEquals("data.bin", Files.readSymbolicLink(soft).toString());
		assertTrue(Files.isSameFile(data, hard));
		// The ../escaped folder header would land in the temp root beside out; it must not.
		assertFalse(new File(temp.getRoot(), "escaped").exists());
		assertEquals(7, unyaffs.getUnzip_count());
		assertTrue(unyaffs.getUnzipDuration() > 0);

		// a hard link to an object that this image lacks links to nothing of an earlier run
		File other = new YaffsImage().header(4, 2, 1, "stale", 0, 3, "").write(temp.newFile("other.img"));
		File otherOut = new File(temp.getRoot(), "otherOut");
		unyaffs.startUnyaffs(other.getPath(), otherOut.getPath());
		// Gives any ln process time to finish before checking that nothing was made.
		Thread.sleep(500);
		assertFalse(new File(otherOut, "stale").exists());
	}

	@Test
	public void badInputsEndTheRunAsTheCodeSays() throws Exception {
		File image = new YaffsImage().header(3, 2, 1, "system", 0, 0, "").write(temp.newFile("system.img"));
		Unyaffs unyaffs = new Unyaffs();

		unyaffs.startUnyaffs(new File(temp.getRoot(), "missing.img").getPath(), temp.getRoot().getPath());
		// A missing image ends the run with duration -1 rather than an exception.
		assertEquals(-1, unyaffs.getUnzipDuration());

		File notAFolder = temp.newFile("notAFolder");
		unyaffs.reset();
		unyaffs.startUnyaffs(image.getPath(), notAFolder.getPath());
		assertEquals(0, unyaffs.getUnzip_count());
		assertEquals(-1, unyaffs.getUnzipDuration());

		// half a chunk after the first: the run stops there and still ends
		Files.write(image.toPath(), new byte[1056], StandardOpenOption.APPEND);
		File out = temp.newFolder("out");
		unyaffs.startUnyaffs(image.getPath(), out.getPath());
		assertTrue(new File(out, "system").isDirectory());
		assertEquals(1, unyaffs.getUnzip_count());
		assertTrue(unyaffs.getUnzipDuration() > 0);
	}
}
