package com.selvavia.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Files zipped into a new temporary zip come back out with the same names and contents
 * 
 */
class ZipFileTest {

	@TempDir
	Path source;

	@TempDir
	Path target;

	@Test
	void addedFilesUnzipWithTheSameContent() throws Exception {
		ArrayList<File> files = new ArrayList<File>();
		files.add(Files.writeString(source.resolve("a.csv"), "id,name\n1,Ann\n").toFile());
		files.add(Files.writeString(source.resolve("b.txt"), "second file").toFile());

		ZipFile zipFile = new ZipFile(target.toFile(), "dpdez");
		zipFile.addFiles(true, files);
		ArrayList<File> unzipped = new ZipFile(zipFile.getFile()).unzipFile(false);

		assertEquals(2, unzipped.size());
		assertEquals(target.resolve("a.csv").toFile(), unzipped.get(0));
		assertEquals("id,name\n1,Ann\n", Files.readString(unzipped.get(0).toPath()));
		assertEquals("second file", Files.readString(unzipped.get(1).toPath()));
	}

}
