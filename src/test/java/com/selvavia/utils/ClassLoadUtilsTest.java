/*
 * Compiles a one-class jar once, then finds it and loads classes from it both by a file path and
 * by a knowledge-store version ID. It also checks the IllegalArgumentException or
 * ClassNotFoundException raised for directories, missing paths, bare names, empty versions,
 * unknown classes and database-held files. A system property points the file store at a temporary
 * directory from before the first test until after the last, so stored versions land there.
 */
package com.selvavia.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.niku.dms.util.FileUtil;
import com.niku.union.gel.GELContext;
import com.selvavia.TestDB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ClassLoadUtils as a GEL script calls it: files from a path or the knowledge store, classes from a jar on disk or in the
 * knowledge store
 * 
 */
public class ClassLoadUtilsTest {

	@TempDir
	static Path fileStore;
	@TempDir
	Path dir;
	/**
	 * Jar bytes cached across both tests so the compiler runs only once.
	 */
	private static byte[] jar;

	@BeforeAll
	public static void ownFileStore() {
		System.setProperty("clarity.filestore.dir", fileStore.toString());
	}

	@AfterAll
	public static void defaultFileStore() {
		System.clearProperty("clarity.filestore.dir");
	}

	/**
	 * @return the bytes of a jar holding the class sample.Version, whose static getVersion() answers "1.2.3" (compiled in dir
	 *         once per JVM)
	 */
	public static synchronized byte[] jar(Path dir) throws IOException {
		// Later calls return the cached bytes and ignore their dir argument, so only the first
		// caller's directory holds the compiled class.
		if (jar != null) return jar;
		Path source = Files.writeString(dir.resolve("Version.java"), "package sample; public class Version { public static String getVersion() { return \"1.2.3\"; } }");
		// -proc:none turns off annotation processing; -d writes the class to
		// dir/sample/Version.class, where the jar step reads it.
		ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", "-classpath", dir.toString(), "-d", dir.toString(), source.toString());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes)) {
			// The entry path must follow the package path for the class to be found as
			// sample.Version.
			jar.putNextEntry(new JarEntry("sample/Version.class"));
			jar.write(Files.readAllBytes(dir.resolve("sample/Version.class")));
		}
		// Assigns the static cache, not the JarOutputStream local that shares the name.
		jar = bytes.toByteArray();
		return jar;
	}

	/** @return the ID of a new knowledge-store file version holding the bytes (none when data is null) */
	private static long storedFile(byte[] data) throws Exception {
		// Creates a file row, then a version row for it; with null data the version has no bytes,
		// which the refusal tests use.
		long versionID = TestDB.insert("CLB_DMS_VERSIONS", "FILE_ID", TestDB.insert("CLB_DMS_FILES", "NAME", "sample.jar"));
		if (data != null) FileUtil.storeFileData(versionID, data, false);
		return versionID;
	}

	@Test
	public void findsFilesAndLoadsClasses() throws Exception {
		File jarFile = Files.write(dir.resolve("sample.jar"), jar(dir)).toFile();
		long versionID = storedFile(Files.readAllBytes(jarFile.toPath()));
		GELContext gelContext = new GELContext(null, null, null, new HashMap<String, Object>());

		assertEquals(jarFile, ClassLoadUtils.findFile(jarFile.getPath()));
		// A version ID resolves to the path FileUtil.getCompleteFilePath gives for it.
		assertEquals(FileUtil.getCompleteFilePath(versionID), ClassLoadUtils.findFile("sample.jar", versionID).getPath());
		assertEquals("1.2.3", ClassLoadUtils.loadClass(null, jarFile, "sample.Version").getMethod("getVersion").invoke(null));
		assertEquals("1.2.3", ClassLoadUtils.loadClass(gelContext, versionID, "sample.Version").getMethod("getVersion").invoke(null));
		// With a null file, java.lang.String still resolves to String.class.
		assertEquals(String.class, ClassLoadUtils.loadClass(null, (File) null, "java.lang.String"));
	}

	@Test
	public void refusesMissingFilesJarsAndClasses() throws Exception {
		File jarFile = Files.write(dir.resolve("sample.jar"), jar(dir)).toFile();
		long versionID = storedFile(Files.readAllBytes(jarFile.toPath()));
		long emptyVersionID = storedFile(null);

		// A directory is refused, as is a path that does not exist.
		assertThrows(IllegalArgumentException.class, () -> ClassLoadUtils.findFile(dir.toFile()));
		assertThrows(IllegalArgumentException.class, () -> ClassLoadUtils.findFile(dir.resolve("none.jar").toString()));
		// A bare file name with no version is refused, as is a version holding no bytes.
		assertThrows(IllegalArgumentException.class, () -> ClassLoadUtils.findFile("sample.jar"));
		assertThrows(IllegalArgumentException.class, () -> ClassLoadUtils.findFile("sample.jar", emptyVersionID));
		assertThrows(ClassNotFoundException.class, () -> ClassLoadUtils.loadClass(null, jarFile, "sample.Missing"));
		assertThrows(IllegalArgumentException.class, () -> ClassLoadUtils.loadClass(null, dir.resolve("none.jar").toFile(), "sample.Version"));
		assertThrows(IllegalArgumentException.class, () -> ClassLoadUtils.loadClass(null, emptyVersionID, "sample.Version"));

		// Files kept in the database have no path in the file store
		System.setProperty("clarity.filesInDatabase", "true");
		try {
			assertTrue(assertThrows(IllegalArgumentException.class, () -> ClassLoadUtils.findFile("sample.jar", versionID)).getMessage().contains("database"));
			assertThrows(IllegalArgumentException.class, () -> ClassLoadUtils.loadClass(null, versionID, "sample.Version"));
		} finally {
			System.clearProperty("clarity.filesInDatabase");
		}
	}
}
