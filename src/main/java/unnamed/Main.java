/*
 * Loads the properties file named by the first argument, builds Credentials from it, lets
 * LicenseChecker validate them, then prints the collected report.
 */
package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Main {
	
	public static void main(String[] args) throws IOException {
		Properties properties = new Properties();
		FileInputStream credentialsInput = new FileInputStream(args[0]);
		properties.load(credentialsInput);
		credentialsInput.close();
		
		// A missing email or key becomes an empty string; a missing or non-true parallel value
		// becomes false.
		Credentials creds = new Credentials(properties.getProperty("email", ""), properties.getProperty("key", ""),
				Boolean.parseBoolean(properties.getProperty("parallel")));
		MessageSink rep = new MessageSink();
		LicenseChecker.validateCredentials(rep, creds);
		rep.finish();
	}
}
