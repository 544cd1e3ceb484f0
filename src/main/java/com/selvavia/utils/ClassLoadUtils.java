package com.selvavia.utils;

import com.niku.dms.util.FileUtil;
import com.niku.union.config.ConfigurationManager;
import com.niku.union.gel.GELContext;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * A set of static utility methods to load file, codebase, and class logic.
 */
public class ClassLoadUtils
{
	// ********************************************************************************
	// Public Static Methods
	// ********************************************************************************

	/**
	 * The supplied file path must be either the absolute, or a relative, path to the file. The method will then search
	 * for the file based on the Knowledge Store configuration and directory structure.
	 * <p>
	 * <b>Note</b>: If there is available, the method will look for the file in the supplied path, if it can't be found,
	 * then it will look in the Knowledge Store.
	 * 
	 * @param filePath
	 *        the path of the file to find
	 * @return the found file
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	public static File findFile(String filePath) throws IOException
	{
		// Without a version ID only an existing local file can be found; a missing bare name ends
		// in IllegalArgumentException.
		return findFile(filePath, null);
	}

	/**
	 * The supplied file path must be either the absolute, or a relative, path to the file. The method will then search
	 * for the file based on the Knowledge Store configuration and directory structure.
	 * <p>
	 * <b>Note</b>: If there is available, the method will look for the file in the supplied path, if it can't be found,
	 * then it will look in the Knowledge Store.
	 * 
	 * @param filePath
	 *        the path of the file to find
	 * @param fileVersionID
	 *        the Knowledge Store File Version ID to use to find and load the file
	 * @return the found file
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	public static File findFile(String filePath, Long fileVersionID) throws IOException
	{
		// A null path fails here with the NullPointerException of the File constructor, before the
		// null check of the File overload.
		return findFile(new File(filePath), fileVersionID);
	}

	/**
	 * The supplied file path must be either the absolute, or a relative, path to the file. The method will then search
	 * for the file based on the Knowledge Store configuration and directory structure.
	 * <p>
	 * <b>Note</b>: If there is available, the method will look for the file in the supplied path, if it can't be found,
	 * then it will look in the Knowledge Store.
	 * 
	 * @param file
	 *        the file to find
	 * @return the found file
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	public static File findFile(File file) throws IOException
	{
		return findFile(file, null);
	}

	/**
	 * The supplied file path must be either the absolute, or a relative, path to the file. The method will then search
	 * for the file based on the Knowledge Store configuration and directory structure.
	 * <p>
	 * <b>Note</b>: If there is available, the method will look for the file in the supplied path, if it can't be found,
	 * then it will look in the Knowledge Store.
	 * <p>
	 * A file given only by its name (no parent path) is looked up in the Knowledge Store directory using the supplied
	 * file version ID. This is not possible when files are stored in the database.
	 * 
	 * @param file
	 *        the file to find
	 * @param fileVersionID
	 *        the Knowledge Store File Version ID to use to find and load the file
	 * @return the found file
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	public static File findFile(File file, Long fileVersionID) throws IOException
	{
		// A null file is rejected before any lookup. After that an existing local file wins even
		// if a version ID is supplied; only a missing bare name with no parent goes on to the
		// Knowledge Store steps below.
		if (file == null)
		{
			throw new IllegalArgumentException("The file parameter cannot be null");
		}

		// Check that the file exists and isn't a directory.
		if (file.exists() && !file.isDirectory())
		{
			// The file exists here so we can return it directly.
			return file;
		}
		else if (file.exists() && file.isDirectory())
		{
			// Cannot use a directory.
			throw new IllegalArgumentException("The file cannot be a directory: " + file.getCanonicalPath());
		}
		else if (!file.exists() && file.getParentFile() != null)
		{
			// If the parent file is null here, then the file doesn't have a path and is a simple name file.
			// So we need to try to find it in the Knowledge Store. Any other path and if the file doesn't exists,
			// then we fail.
			throw new IllegalArgumentException("The file does not exist at the file path: "
					+ file.getCanonicalPath());
		}

		// Try to get the configuration manager but this might not be an active task and therefore might not exist.
		ConfigurationManager configManager = null;
		// Any failure is reported as IllegalArgumentException and the cause is dropped. The
		// database-storage check below needs the instance, so this step comes first.
		try
		{
			// This should provide access to the database so we can check and access the file stored in the database.
			configManager = ConfigurationManager.getInstance();
		}
		catch (Exception e)
		{
			// No database available.
			throw new IllegalArgumentException("Unable to locate a file in the Knowledge Store file "
					+ "without a Configuration Manager Instance: " + file.getCanonicalPath());
		}

		// Check the configuration setting for storing files in the database.
		if (configManager.getProperties().getSearchServer().getStoreFilesInDatabase())
		{
			// Files are stored in the DB so we can't use the file.
			throw new IllegalArgumentException("Unable to locate a file " + "when files are stored in the database");
		}

		// The file version ID is needed to locate the file in the Knowledge Store.
		if (fileVersionID == null)
		{
			// From here the version ID alone selects the file; the supplied name only appears in
			// messages.
			throw new IllegalArgumentException("Unable to locate a file in the Knowledge Store file "
					+ "without a file version id: " + file.getCanonicalPath());
		}

		// If we get here, then we need to go to the Knowledge Store and find and return the correct file.
		try
		{
			// Get the full file path for the file version.
			String ksFilePath = FileUtil.getCompleteFilePath(fileVersionID);

			// We can now use the file as if it were passed to us.
			file = new File(ksFilePath);

			if (file.exists())
			{
				return file;
			}
			// This exception is caught by the catch block below and rewrapped, so callers see the
			// "Unable to find" message with this text appended.
			throw new IllegalArgumentException(
					"The file does not exist in the Knowledge Store. File: " + file.getCanonicalPath() + ". Version ID: " + fileVersionID);
		}
		catch (Exception e)
		{
			// file still holds the supplied name if getCompleteFilePath failed, and the Knowledge
			// Store path otherwise.
			throw new IllegalArgumentException(
					"Unable to find the file in the Knowledge Store. File: " + file.getCanonicalPath() + ". Version ID: "
							+ fileVersionID + ". " + e.getMessage(), e);
		}
	}

	/**
	 * Loads a class from a Knowledge Store jar file/codebase file.
	 * 
	 * @param gelContext
	 *        a GEL Context or null if one is not available
	 * @param jarFileVersionID
	 *        the Knowledge Store File Version ID of the jar file
	 * @param className
	 *        the name of the class to find
	 * @return the found Class instance for the class.
	 * @throws ClassNotFoundException
	 * @throws IOException
	 * @throws IllegalArgumentException
	 * @throws MalformedURLException
	 */
	public static Class loadClass(GELContext gelContext, long jarFileVersionID, String className)
			throws ClassNotFoundException, IOException,
				IllegalArgumentException,
				MalformedURLException
	{
		// Try to get the configuration manager but this might not be an active task and therefore might not exist.
		// This should provide access to the database so we can check and access the file stored in the database.
		ConfigurationManager configManager = null;
		try
		{
			// This should provide access to the database so we can check and access the file stored in the database.
			configManager = ConfigurationManager.getInstance();
		}
		catch (Exception e)
		{
			// No database available.
			throw new IllegalArgumentException("Unable to locate a file in the Knowledge Store file "
					+ "without a Configuration Manager Instance. File Version ID: " + jarFileVersionID);
		}

		// Check the configuration setting for storing files in the database.
		if (configManager.getProperties().getSearchServer().getStoreFilesInDatabase())
		{
			// Files are stored in the DB so we can't use the file.
			throw new IllegalArgumentException(
					"Unable to load the class from a Knowledge Store file if files are stored in the database:" + className);
		}

		// The jar path is resolved before the classpath is tried, so a Knowledge Store failure
		// throws even when the class is already loadable from the classpath.
		try
		{
			// Get the absolute path to the jar file or codebase in the Knowledge Store.
			String jarFilePath = FileUtil.getCompleteFilePath(jarFileVersionID);

			// Now get the class and return it.
			return loadClass(gelContext, new File(jarFilePath), className);
		}
		catch (ClassNotFoundException e)
		{
			// ClassNotFoundException passes through unchanged so callers can tell a missing class
			// from a failure to locate or open the jar, which is wrapped below.
			throw e;
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException(
					"Unable to load the class from a Knowledge Store file: " + className + ". " + e.getMessage(), e);
		}
	}

	/**
	 * This allows for a class to be loaded. GEL or not. If a class is to exist in a GEL jar file to be loaded, then that
	 * jar file (and or dependency jar files) need to be added to the codebase. This method will return the Class
	 * instance for the requested class or throw a ClassNotFoundException.
	 * 
	 * @param gelContext
	 *        a GEL Context or null if one is not available which is fine. This is only needed for GEL classes, not
	 *        general classes.
	 * @param jarFile
	 *        a jar file known to contain the class if it is not accessible in the current Java classpath
	 * @param className
	 *        the name of the class to find
	 * @return the found Class instance for the class.
	 * @throws ClassNotFoundException
	 * @throws IOException
	 * @throws IllegalArgumentException
	 * @throws MalformedURLException
	 */
	public static Class loadClass(GELContext gelContext, File jarFile, String className)
			throws ClassNotFoundException, IOException,
				IllegalArgumentException,
				MalformedURLException
	{
		// Make sure we have a class name.
		if (className == null || className.length() == 0)
		{
			throw new IllegalArgumentException("A class name is requried to load a class from a jar file");
		}

		// Try to load it from the current classpath, we might be fortune and the class is already in the classpath.
		try
		{
			// Class.forName(String) uses the defining loader of this class, not the GEL or context
			// loader. A class visible there is returned and the jar is never consulted.
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// Eat this error and move on to try to load it from the jar file.
		}

		// The jar is checked only after the classpath attempt, so a null jar is accepted when the
		// class is already visible.
		if (jarFile == null)
		{
			throw new IllegalArgumentException(
					"A jar file is requried to load the class from a jar file: " + className);
		}

		// Make sure the jar file is legit.
		if (!jarFile.exists())
		{
			throw new IllegalArgumentException("The jar file does not exist so class cannot be loaded from it: "
					+ jarFile.getCanonicalPath());
		}

		// The class can't be found here so we need to load the class from the jar file.
		ClassLoader parentClassLoader = gelContext == null ? Thread.currentThread().getContextClassLoader()
				: gelContext.getClassLoader();
		// File.toURI ends the URL with '/' for an existing directory, which URLClassLoader reads
		// as a class directory, so an unpacked codebase works as well as a jar. Each call makes a
		// new loader, so two calls give distinct Class objects for the same name, and the loader
		// must stay reachable while the class is in use.
		URLClassLoader urlClassLoader = new URLClassLoader(new URL[] { jarFile.toURI().toURL() }, parentClassLoader);
		// initialize is true, so static initializers run here. The loader asks its parent first,
		// so a class the GEL or context loader already sees comes from there rather than from the
		// jar.
		Class clazz = Class.forName(className, true, urlClassLoader);
		return clazz;

	}

}
