package com.selvavia.ca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selvavia.gel.GELEntryPoint;
import com.selvavia.xml.XmlFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Clarity's properties.xml as a script reads it: PropertiesXml (file-store path, files-in-database flag) and, outside a GEL
 * context, GELEntryPoint's environment URL and XOG endpoint. $CLARITY_HOME / $NIKU_HOME are read by a JVM started with them
 * set, as Clarity's is.
 * 
 */
public class PropertiesXmlTest {

	/** Prints what a script reads from $CLARITY_HOME/config/properties.xml (or the exception) */
	public static void main(String[] args) {
		// An empty anonymous subclass built outside any GEL context, so its URLs come from the
		// properties.xml of the home this JVM was started with.
		try {
			PropertiesXml propertiesXml = new PropertiesXml();
			GELEntryPoint commandLine = new GELEntryPoint() {
			};
			System.out.print(propertiesXml.getFileStorePath() + " " + propertiesXml.getFilesStoredInDB() + " " + commandLine.getEnvronmentURL() + " "
					+ commandLine.getXogEndpoint());
		} catch (Exception e) {
			// Only the simple class name is printed, so a test can compare it as text, e.g.
			// FileNotFoundException when neither home variable is set.
			System.out.print(e.getClass().getSimpleName());
		}
	}

	/** @return the output of main in a JVM whose environment has the variable (if any) set to home */
	private static String run(String variable, Path home) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				PropertiesXmlTest.class.getName());
		// Both variables are removed so the child sees only the one the test sets, never one
		// inherited from the test JVM.
		builder.environment().remove("CLARITY_HOME");
		builder.environment().remove("NIKU_HOME");
		if (variable != null) builder.environment().put(variable, home.toString());
		// Stderr is discarded so nothing but main's output reaches the compared string.
		Process process = builder.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return output;
	}

	@Test
	public void readsPropertiesXml(@TempDir Path home) throws Exception {
		Files.createDirectories(home.resolve("config"));
		Files.writeString(home.resolve("config/properties.xml"), "<properties><webServer schedulerUrl=\"http://127.0.0.1:8090\"/>"
				+ "<searchServer filestoreDir=\"/srv/clarity/filestore\" storeFilesInDatabase=\"true\"/></properties>");
		// The file-store path is filestoreDir followed by clarity and Files; the XOG endpoint is
		// schedulerUrl followed by /niku/xog.
		String expected = "/srv/clarity/filestore" + File.separator + "clarity" + File.separator + "Files true http://127.0.0.1:8090 http://127.0.0.1:8090/niku/xog";
		assertEquals(expected, run("CLARITY_HOME", home));
		assertEquals(expected, run("NIKU_HOME", home));
	}

	@Test
	public void refusesMissingFileAndIllegalFlag() throws Exception {
		assertEquals("FileNotFoundException", run(null, null));
		// Upper-case FALSE still reads as false.
		assertFalse(new PropertiesXml(new XmlFile("<properties><searchServer storeFilesInDatabase=\"FALSE\"/></properties>")).getFilesStoredInDB());
		PropertiesXml illegal = new PropertiesXml(new XmlFile("<properties><searchServer storeFilesInDatabase=\"yes\"/></properties>"));
		// A flag that is neither true nor false throws rather than reading as false.
		assertThrows(ClassCastException.class, () -> illegal.getFilesStoredInDB());
	}
}
