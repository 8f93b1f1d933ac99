/*
 * Gates each run of the program behind a trial or license check, keeping counters and flags as
 * encrypted values in a properties data file. validateCredentials is the entry point.
 * registerMachine derives licenseKey from the email and machineId from the host's hardware
 * addresses and saves both. ensureDataFile seeds the data file on first run. checkTrialLicense
 * then reads that file and looks the stored license up in a remote HTML page; it either unlocks,
 * counts down a trial run, or hands off to checkFallbackLicense and consumeKeyUse. These steps
 * share the static fields licenseKey, machineId, trialMode and testMode, so registerMachine must
 * run before any check. Every failing path reports to the MessageSink, calls finish and exits the
 * JVM with status 1.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LicenseChecker {

	/**
	 * Set from the data file and cleared after a successful license match; callers read it only
	 * after validateCredentials returns.
	 */
	public static boolean trialMode = false;
	private static boolean testMode = false;
	private static String licenseKey;
	/**
	 * Stays empty until registerMachine runs; the mac comparisons and the remote record both rely
	 * on it being set first.
	 */
	private static String machineId = "";
	
	/**
	 * TRIAL_RUNS is written on first run and after a license match, RESET_RUNS after a fallback
	 * match, and MAX_KEY_USES caps the per-key counters read by consumeKeyUse.
	 */
	private static final int TRIAL_RUNS = 25;
	private static final int RESET_RUNS = 10;
	private static final int MAX_KEY_USES = 15;
	
	/**
	 * Opaque encrypted values written into the data file; the ones seeded for KeyTables entries
	 * are later decrypted as use counts by consumeKeyUse.
	 */
	private static final String codeValueA = "Aj23cch17Ysc4Lc8x6ZeuA==";
	private static final String codeValueB = "WYXqYcDn5KYk2++5+RJ8KQ==";
	private static final String codeValueC = "+sCRJe8pLSUXUwQ8ZWT3Hw==";
	
	/**
	 * Property names in the data file, kept in their encrypted form.
	 */
	private static final String trialFlagKey = "ZAAkv7CDg7jwMQYUG/vH1g==";
	private static final String trueValue = "Do9d+lYwTSFiINo8PaOixA==";
	private static final String remainingRunsKey = "RDhLxpdL4NR6hI60NFfp0A==";
	private static final String licenseKeyKey = "qdotRCBpaj9Sx/WfJwlQbI==";
	private static final String machineKey = "zYJjPrXigZtqQrlRKKNmXQ==";
	
	private static final String testFlagKey = "hO8eHdbECDbAqO6elWFGUw==";
	
	/**
	 * Runs registration, file seeding and the key check in that order; each failure inside them
	 * ends the process instead of returning.
	 */
	public static void validateCredentials(MessageSink rep, Credentials creds) {
		String email = creds.getEmail();
		String key = creds.getKey();
		
		// Only the presence of '@' is checked before the email is encrypted and used as the
		// license identity.
		if(!email.contains("@")){
			System.out.println(">>> ERROR: Email required in credentials file!");
			rep.addLine("ERROR: Email required in credentials file!");
			rep.finish();
			System.exit(1);
		}
		
		System.out.println(">>> Validating app");

		registerMachine(rep, email);
		
		ensureDataFile(rep);
		
		System.out.println(">>> Validating key");

		// The key is encrypted before comparison. This lets it match the encrypted data attributes
		// of the remote record, and it is also the property name for its use counter in the data
		// file.
		checkTrialLicense(rep, CryptoUtil.encrypt(key, CryptoUtil.defaultKey()), email);
		
		System.out.println(">>> DONE");
		
		// Parallel execution is switched off only when the check left the run in trial mode.
		if(trialMode && creds.isParallel()) {
			rep.addLine("Parallel execution is not supported in this trial version. Contact Examplesoft to license and support the development of our codeless automation framework");
			creds.setParallel(false);
		}
	}
	
	private static void ensureDataFile(MessageSink rep) {
		// Resolved against the working directory; the same path is rebuilt in checkTrialLicense
		// and writeDefaultData.
		File data = new File("application - Examplesoft API Automator/" + ".ExamplesoftAutomationData");
		if(!data.exists()) {
			writeDefaultData(rep);
		}
	}
	
	/**
	 * Loads the data file and branches on the trial flag. It rewrites the file only if no exit
	 * happened along the way.
	 */
	private static void checkTrialLicense(MessageSink rep, String key, String email) {		
		try{			
			Properties properties = new Properties();
			File data = new File("application - Examplesoft API Automator/" + ".ExamplesoftAutomationData");
			
			String yesValue = "yes";
			FileInputStream revisionInput = new FileInputStream(data);
			properties.load(revisionInput);
			revisionInput.close();
			
			// A flag counts as set only when it equals trueValue, so an absent or different value
			// reads as false.
			trialMode = trueValue.equals(properties.getProperty(trialFlagKey));
			testMode = trueValue.equals(properties.getProperty(testFlagKey));
			// replace changes only an existing entry, so the stored license becomes the current
			// encrypted email whenever the file already holds one.
			properties.replace(licenseKeyKey, licenseKey);
			
			if(trialMode) {
				
				String license = properties.getProperty(licenseKeyKey);
								
				// Any failure fetching or parsing the remote page falls into the catch below and
				// ends with INVALID KEY.
				Document licenseFile = Jsoup.connect(
						CryptoUtil.decrypt("kS7gRy8mxhz4x9rpvv/cSZXbVlHOpNDyMT6ZbzT98BYkQmiPbzcsWm3zuxJHK1X9", CryptoUtil.defaultKey())).get();						
				String subData = "";
				String copyData = "";
				String subMac = "";
				String copyMac = "";
				boolean isCompanyDeployment = false;
				
				// Only the first entry whose data-code contains the license is used; if it holds
				// no element with a data attribute, the loop stops and the empty defaults make the
				// match fail.
				Elements items = licenseFile.body().getElementsByAttribute("data-code");
				for (Element element : items) {					
					String code = element.attr("data-code");
					if(code.contains(license)) {
						Document doc = Jsoup.parse(code);
						Elements codeElements = doc.getElementsByAttribute("data");
						if(codeElements.size() < 1)break;
						subData = codeElements.get(0).attr("data");
						copyData = codeElements.get(0).attr("data_1");
						subMac = codeElements.get(0).attr("mac");
						copyMac = codeElements.get(0).attr("mac_2");
						isCompanyDeployment = yesValue.equalsIgnoreCase(codeElements.get(0).attr("is_company"));
						testMode = yesValue.equalsIgnoreCase(codeElements.get(0).attr("is_test"));
						break;
					}
				}
				
				// Called before the decision; it swallows its own errors, so it never changes the
				// outcome.
				reportUsage(email);
				
				// A match needs the key to equal either data attribute, plus either mac value
				// equal to machineId or the company flag.
				boolean keyMatch = (key.equals(subData) || key.equals(copyData));
				if((keyMatch && machineId.equals(subMac)) || (keyMatch && machineId.equals(copyMac)) || (keyMatch && isCompanyDeployment)) {
					// Overwrites the trial flag with a value other than trueValue, so later runs
					// read trialMode as false.
					properties.replace(trialFlagKey, "ufY/Ebxv6/1WmFT4o3jJMQ==");
					properties.replace(remainingRunsKey, CryptoUtil.encrypt(Integer.toString(TRIAL_RUNS), CryptoUtil.defaultKey()));
					if(testMode) {
						properties.replace(testFlagKey, trueValue);
					}
					else {
						properties.replace(testFlagKey, codeValueB);
					}
					System.out.println(">>> Thank you for supporting Examplesoft!");
					trialMode = false;
				}
				else {
										
					// Trial countdown example: a stored 25 is reported as 24 runs left and written
					// back as 24.
					int remainingRuns = Integer.parseInt(CryptoUtil.decrypt(properties.getProperty(remainingRunsKey), CryptoUtil.defaultKey()));
					
					// Exits before the write below, so the counter stays at zero and every later
					// trial run exits here too.
					if(remainingRuns <= 0){
						rep.addLine("YOUR TRIAL HAS EXPIRED. IF YOU LIKE OUR PRODUCT, PLEASE CONTACT EXAMPLESOFT TO LICENSE AND SUPPORT US");
						System.out.println(">>> YOUR TRIAL HAS EXPIRED. IF YOU LIKE OUR PRODUCT, PLEASE CONTACT EXAMPLESOFT TO LICENSE AND SUPPORT US");
						rep.finish();
						System.exit(1);
					}
					else {
						rep.addLine("YOU ARE ON A TRIAL VERSION");rep.addLine("CONTACT EXAMPLESOFT TO LICENSE AND SUPPORT THE DEVELOPMENT OF THE FULL VERSION");
						rep.addLine("YOU ARE ON A TRIAL VERSION");rep.addLine("CONTACT EXAMPLESOFT TO LICENSE AND SUPPORT THE DEVELOPMENT OF THE FULL VERSION");
						rep.addLine("YOU ARE ON A TRIAL VERSION");rep.addLine("CONTACT EXAMPLESOFT TO LICENSE AND SUPPORT THE DEVELOPMENT OF THE FULL VERSION");

						remainingRuns--;
						properties.replace(remainingRunsKey, CryptoUtil.encrypt(Integer.toString(remainingRuns), CryptoUtil.defaultKey()));
						
						rep.addLine("You have " + (remainingRuns) + " trial run(s) left");
						
						System.out.println(">>> YOU ARE ON A TRIAL VERSION");
						System.out.println(">>> CONTACT EXAMPLESOFT TO LICENSE AND SUPPORT THE DEVELOPMENT OF THE FULL VERSION");
						System.out.println(">>> You have " + (remainingRuns) + " trial run(s) left");
						
						rep.addLine("");

					}	
				}
			}
			else{
				
				// Licensed runs decrement the counter without a network check. After a match
				// stores 25, runs 1 to 25 take it to 0, and run 26 triggers checkFallbackLicense.
				int remainingRuns = Integer.parseInt(CryptoUtil.decrypt(properties.getProperty(remainingRunsKey), CryptoUtil.defaultKey()));
				if(remainingRuns <= 0){					
					checkFallbackLicense(rep, key, email, properties);
				}
				else {
					remainingRuns--;
					properties.replace(remainingRunsKey, CryptoUtil.encrypt(Integer.toString(remainingRuns), CryptoUtil.defaultKey()));
				}
			}
			
			// Rewrites the whole file with the counters changed above.
			FileOutputStream revisionOutput = new FileOutputStream(data);
			properties.store(revisionOutput, "ExamplesoftAutomation Data");
			revisionOutput.close();
		}
		catch(Exception e){
			rep.addLine("INVALID KEY. INVALID KEY. Contact application owners to get a valid key. INVALID KEY. INVALID KEY.");
			System.out.println(">>> INVALID KEY: Contact application owner for valid key");
			rep.finish();
			System.exit(1);
		}
	}
	
	/**
	 * Repeats the remote lookup when a licensed countdown reaches zero. A match restarts the
	 * countdown; a mismatch charges one use to the key's own counter.
	 */
	private static void checkFallbackLicense(MessageSink rep, String key, String email, Properties properties) {
		try{
			String license = properties.getProperty(licenseKeyKey);
			Document licenseFile = Jsoup.connect(CryptoUtil.decrypt("kS7gRy8mxhz4x9rpvv/cSZXbVlHOpNDyMT6ZbzT98BYkQmiPbzcsWm3zuxJHK1X9", CryptoUtil.defaultKey())).get();
			
			String yesValue = "yes";
			String subData = "";
			String copyData = "";
			String subMac = "";
			String copyMac = "";
			boolean isCompanyDeployment = false;
			
			Elements items = licenseFile.body().getElementsByAttribute("data-code");
			for (Element element : items) {					
				String code = element.attr("data-code");
				if(code.contains(license)) {
					Document doc = Jsoup.parse(code);
					Elements codeElements = doc.getElementsByAttribute("data");
					if(codeElements.size() < 1)break;
					subData = codeElements.get(0).attr("data");
					copyData = codeElements.get(0).attr("data_1");
					subMac = codeElements.get(0).attr("mac");
					copyMac = codeElements.get(0).attr("mac_2");
					isCompanyDeployment = yesValue.equalsIgnoreCase(codeElements.get(0).attr("is_company"));
					testMode = yesValue.equalsIgnoreCase(codeElements.get(0).attr("is_test"));
					break;
				}
			}
			
			reportUsage(email);
			
			boolean keyMatch = (key.equals(subData) || key.equals(copyData));
			if((keyMatch && isCompanyDeployment) || (keyMatch && machineId.equals(subMac)) || (keyMatch && machineId.equals(copyMac))) {
				// Ten more runs then pass without a network check before this lookup happens
				// again.
				properties.replace(remainingRunsKey, CryptoUtil.encrypt(Integer.toString(RESET_RUNS), CryptoUtil.defaultKey()));
				if(testMode) {
					properties.replace(testFlagKey, trueValue);
				}
				else {
					properties.replace(testFlagKey, codeValueB);
				}
			}
			else {
				consumeKeyUse(rep, key, properties);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			consumeKeyUse(rep, key, properties);
			rep.finish();
			System.exit(1);
		}
	}
	
	/**
	 * The encrypted key must already be a property name, seeded from KeyTables by
	 * writeDefaultData. Its decrypted count must lie between 1 and MAX_KEY_USES; for example, 3 is
	 * stored back as 2, while 0 or 16 exits.
	 */
	private static void consumeKeyUse(MessageSink rep, String key, Properties properties) {
		try{
			int keyUses;
			
			if(!properties.containsKey(key)) {
				rep.addLine("INVALID KEY. INVALID KEY. Contact application owners to get a valid key. INVALID KEY. INVALID KEY.");
				System.out.println(">>> INVALID KEY: Contact application owner for valid key");
				rep.finish();
				System.exit(1);
			}
			
			keyUses = Integer.parseInt(CryptoUtil.decrypt(properties.getProperty(key), CryptoUtil.defaultKey()));
			if(keyUses > MAX_KEY_USES) {
				rep.addLine("INVALID KEY. INVALID KEY. Contact application owners to get a valid key. INVALID KEY. INVALID KEY.");
				System.out.println(">>> INVALID KEY: Contact application owner for valid key");
				rep.finish();
				System.exit(1);
			}
			if(keyUses <= 0) {
				rep.addLine("INVALID KEY. INVALID KEY. Contact application owners to get a valid key. INVALID KEY. INVALID KEY.");
				System.out.println(">>> INVALID KEY: You've already used this key " + MAX_KEY_USES + " times.  Contact application owner for valid key");
				rep.finish();
				System.exit(1);
			}
			keyUses--;
			properties.replace(key, CryptoUtil.encrypt(Integer.toString(keyUses), CryptoUtil.defaultKey()));
		}
		catch(Exception e) {
			rep.addLine("INVALID KEY. INVALID KEY. Contact application owners to get a valid key. INVALID KEY. INVALID KEY.");
			System.out.println(">>> INVALID KEY: Contact application owner for valid key");
			rep.finish();
			System.exit(1);
		}
	}
	
	/**
	 * Builds a fresh data file in trial state. It relies on registerMachine having set licenseKey
	 * first.
	 */
	private static void writeDefaultData(MessageSink rep){
		Properties properties = new Properties();
		
		properties.setProperty(licenseKeyKey, licenseKey);
		properties.setProperty(testFlagKey, codeValueB);
		properties.setProperty(remainingRunsKey, CryptoUtil.encrypt(Integer.toString(TRIAL_RUNS), CryptoUtil.defaultKey()));
		properties.setProperty(trialFlagKey, trueValue);
		
		// Seeds a use counter for every key in the three tables, each table with its own initial
		// encrypted value.
		for(String key: KeyTables.primaryKeys) {
			properties.setProperty(key, codeValueB);
		}
		for(String key: KeyTables.secondaryKeys) {
			properties.setProperty(key, codeValueA);
		}
		for(String key: KeyTables.tertiaryKeys) {
			properties.setProperty(key, codeValueC);
		}
		
		File data;
		try {
			data = new File("application - Examplesoft API Automator/" + ".ExamplesoftAutomationData");
			FileOutputStream revisionOutput = new FileOutputStream(data);
			properties.store(revisionOutput, "ExamplesoftAutomation Data");
			revisionOutput.close();
		}
		catch (Exception e) {
			System.out.println(">>> Examplesoft error 1. Contact Examplesoft for more info");
			rep.addLine("Examplesoft error 1. Contact Examplesoft for more info");
			rep.finish();
			System.exit(1);
		}
	}
	
	private static void registerMachine(MessageSink rep, String email){
		StringBuilder macAddressBuilder = new StringBuilder();
		try{
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			while(networkInterfaces.hasMoreElements()){
				NetworkInterface network = networkInterfaces.nextElement();
				byte[] mac = network.getHardwareAddress();
				if(mac != null){					
					// Each byte becomes two uppercase hex digits joined by dashes, one line per
					// interface; bytes 0x0A and 0x1B give "0A-1B".
					String[] hexadecimal = new String[mac.length];
					for (int i = 0; i < mac.length; i++) {
						hexadecimal[i] = String.format("%02X", mac[i]);
					}
					macAddressBuilder.append(String.join("-", hexadecimal)).append("\n");
				}				
			}
		}
		catch(Exception e){
			System.out.println(">>> Please check network connection if this error is preventing you from running.");
		}
		
		licenseKey = CryptoUtil.encrypt(email, CryptoUtil.defaultKey());
		machineId = CryptoUtil.encrypt(macAddressBuilder.toString(), CryptoUtil.defaultKey());
		
		//write to file
		Properties properties = new Properties();
		File propertiesFile = new File("application - Examplesoft API Automator/" + "license.properties");
		// Loading keeps any other entries already in the file. If loading throws, the two
		// setProperty calls are skipped and the file is rewritten with whatever was loaded.
		if(propertiesFile.exists()){
			try{
				properties.load(new FileInputStream(propertiesFile));
				
				properties.setProperty(licenseKeyKey, licenseKey);
				properties.setProperty(machineKey, machineId);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		else{			
			properties.setProperty(licenseKeyKey, licenseKey);
			properties.setProperty(machineKey, machineId);
		}
		
		try {
			FileOutputStream propertiesOutput = new FileOutputStream(propertiesFile);
			properties.store(propertiesOutput, "Examplesoft - Do not delete this file");
			propertiesOutput.close();
		}
		catch (Exception e) {
			System.out.println(">>> Examplesoft error 2. Contact Examplesoft for more info");
			rep.addLine("Examplesoft error 2. Contact Examplesoft for more info");
			rep.finish();
			System.exit(1);
		}
	}
	
	private static void reportUsage(String userName) {
		final String escape = ".";
		final String dbChars = "---dot---";
		
		userName = userName.replace(escape, dbChars);
		
		try{
			final String dbUrl = CryptoUtil.decrypt("SQDlk6YJU6MOf2Xm6vnrQMBbbrpfNKBF5gOIKt4ELL1AroEYcVdOMY+XF6rk5uVQDRwOjEomQ19UEWSEODyqJw==", CryptoUtil.defaultKey());
			String dBValue = fetchRemoteFlag(dbUrl, userName);
						
			// A missing record can come back as the literal text null, which is handled the same
			// as no body; the machine id is then stored under this user.
			if(dBValue == null || dBValue.equals("null") ) {
				pushRemoteFlag(dbUrl, userName);
			}
			else if(!dBValue.equals(machineId)) {
                // When the stored id differs from this machine, the pair is sent to a second
                // endpoint instead of overwriting the first.
                final String dbService = CryptoUtil.decrypt("SQDlk6YJU6MOf2Xm6vnrQMBbbrpfNKBF5gOIKt4ELL1AroEYcVdOMY+XF6rk5uVQilu979EiNtahv3rW70yrCA==", CryptoUtil.defaultKey());
                pushRemoteFlag(dbService, userName);
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * Issues GET on url/key.json and returns the body as text, or null when the response has no
	 * entity.
	 */
	private static String fetchRemoteFlag(String dbUrl, String accessKey) throws IOException {
		HttpResponse httpGetResponse = Request.Get(dbUrl + "/" + accessKey 
                                               + ".json").execute().returnResponse();
		
		if(httpGetResponse.getEntity()!=null){
			return EntityUtils.toString(httpGetResponse.getEntity());
		}
		
		return null;
	}
	
	/**
	 * Sends a PATCH to url.json whose body is a one-field JSON object mapping accessKey to
	 * machineId, built by string concatenation.
	 */
	private static void pushRemoteFlag(String dbUrl, String accessKey) throws IOException {
		
		Request request = Request.Patch(dbUrl + ".json");
		request.bodyString("{\"" + accessKey + "\" : \"" + machineId + "\"}",ContentType.APPLICATION_FORM_URLENCODED);
		request.setHeader("Content-Type", "application/x-www-form-urlencoded");
		
		request.execute().returnResponse();
	}
	
	/**
	 * Reflects the last value set during validation, taken either from the data file flag or from
	 * the remote is_test attribute.
	 */
	public static boolean isTestMode() {
		return testMode;
	}
}
