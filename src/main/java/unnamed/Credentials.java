/*
 * Holds the email, key and parallel flag read from the credentials file; email and key are fixed
 * once built, while the parallel flag can be changed later.
 */
package unnamed;

public class Credentials {
	
	private final String email;
	private final String key;
	private boolean parallel;
	
	public Credentials(String email, String key, boolean parallel) {
		this.email = email;
		this.key = key;
		this.parallel = parallel;
	}
	
	public String getEmail() {
		return email;
	}
	
	public String getKey() {
		return key;
	}
	
	public boolean isParallel() {
		return parallel;
	}
	
	public void setParallel(boolean parallel) {
		this.parallel = parallel;
	}
}
