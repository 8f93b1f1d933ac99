/*
 * Runs Main in a separate JVM inside a fresh temporary directory, feeding it a credentials file
 * and checking its exit code, output and the files written under the application folder. Each test
 * decides whether that folder exists before the run.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
	
	private static final String APP_FOLDER = "application - Examplesoft API Automator";
	
	@TempDir
	Path workDir;
	
	private int exitCode;
	
	private String run(String credentials) throws Exception {
		Files.writeString(workDir.resolve("credentials.properties"), credentials);
		// The child runs in workDir, so the relative credentials path resolves there. Reusing this
		// JVM's classpath lets it load the main classes, and merging stderr into stdout captures
		// messages from either stream.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "unnamed.Main", "credentials.properties")
				.directory(workDir.toFile()).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		exitCode = process.waitFor();
		return output;
	}
	
	private static Properties load(Path file) throws IOException {
		Properties properties = new Properties();
		try (FileInputStream input = new FileInputStream(file.toFile())) {
			properties.load(input);
		}
		return properties;
	}
	
	@Test
	void emailWithoutAtIsRefusedAndNothingWritten() throws Exception {
		Files.createDirectory(workDir.resolve(APP_FOLDER));
		String output = run("email=nobody\nkey=abc\n");
		assertEquals(1, exitCode);
		assertTrue(output.contains("ERROR: Email required in credentials file!"), output);
		// An empty folder shows that the bad email stops the run before any file is written.
		assertEquals(0, new File(workDir.toFile(), APP_FOLDER).list().length);
	}
	
	@Test
	void missingApplicationFolderGivesError2() throws Exception {
		String output = run("email=user@example.com\nkey=abc\n");
		assertEquals(1, exitCode);
		assertTrue(output.contains("Examplesoft error 2. Contact Examplesoft for more info"), output);
		// Without the folder, the run ends before key validation begins.
		assertFalse(output.contains("Validating key"), output);
	}
	
	@Test
	void firstRunRegistersMachineWritesTrialDataAndRefusesKey() throws Exception {
		Files.createDirectory(workDir.resolve(APP_FOLDER));
		String output = run("email=user@example.com\nkey=abc\nparallel=true\n");
		
		Properties license = load(workDir.resolve(APP_FOLDER).resolve("license.properties"));
		// The license file's property names are not fixed here, so any value that decrypts to the
		// email passes.
		assertTrue(license.values().stream().anyMatch(value -> "user@example.com".equals(CryptoUtil.decrypt((String) value, CryptoUtil.defaultKey()))));
		
		Properties data = load(workDir.resolve(APP_FOLDER).resolve(".ExamplesoftAutomationData"));
		// ECB with a fixed key always gives the same ciphertext for the same text, so both the
		// stored name and its value match fixed Base64 strings.
		assertEquals("Do9d+lYwTSFiINo8PaOixA==", data.getProperty("ZAAkv7CDg7jwMQYUG/vH1g=="));
		assertEquals("25", CryptoUtil.decrypt(data.getProperty("RDhLxpdL4NR6hI60NFfp0A=="), CryptoUtil.defaultKey()));
		
		assertEquals(1, exitCode);
		assertTrue(output.contains(">>> INVALID KEY: Contact application owner for valid key"), output);
		assertTrue(output.contains("INVALID KEY. INVALID KEY. Contact application owners to get a valid key."), output);
	}
}
