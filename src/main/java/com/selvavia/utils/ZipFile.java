package com.selvavia.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A zip file on disk: extracts its entries next to it, or writes files into it.
 */
public class ZipFile {

	private final File file;

	/**
	 * Wraps an existing zip file.
	 *
	 * @param zipFile
	 *            the zip file
	 */
	public ZipFile(File zipFile) {
		this.file = zipFile;
	}

	/**
	 * Creates a new empty temporary zip file (prefix + random part + ".zip") in a directory.
	 *
	 * @param directory
	 *            the directory of the new file
	 * @param prefix
	 *            the file name prefix
	 * @throws IOException
	 *             when the file cannot be created
	 */
	public ZipFile(File directory, String prefix) throws IOException {
		this.file = File.createTempFile(prefix, ".zip", directory);
	}

	/**
	 * Extracts the file entries into the zip's folder, dropping the folders of the entry names (existing files are
	 * overwritten).
	 *
	 * @param deleteZip
	 *            true to delete the zip file once extracted
	 * @return the extracted files, in entry order
	 * @throws IOException
	 *             when the zip cannot be read or a file cannot be written
	 */
	public ArrayList<File> unzipFile(boolean deleteZip) throws IOException {
		ArrayList<File> files = new ArrayList<File>();
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(file))) {
			for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
				if (!entry.isDirectory()) {
					File outFile = new File(file.getAbsoluteFile().getParentFile(), new File(entry.getName()).getName());
					Files.copy(zis, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					files.add(outFile);
				}
			}
		}
		if (deleteZip) {
			delete();
		}
		return files;
	}

	/**
	 * Writes the files into the zip, replacing its contents.
	 *
	 * @param flatten
	 *            true to store the file names only, false to store the paths as given
	 * @param files
	 *            the files to add
	 * @throws IOException
	 *             when a file cannot be read or the zip cannot be written
	 */
	public void addFiles(boolean flatten, ArrayList<File> files) throws IOException {
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
			for (File addFile : files) {
				zos.putNextEntry(new ZipEntry(flatten ? addFile.getName() : addFile.getPath().replace(File.separatorChar, '/')));
				try (InputStream is = new FileInputStream(addFile)) {
					is.transferTo(zos);
				}
				zos.closeEntry();
			}
		}
	}

	public File getFile() {
		return file;
	}

	/**
	 * Deletes the zip file.
	 *
	 * @return true if the file was deleted
	 */
	public boolean delete() {
		return file.delete();
	}

}
