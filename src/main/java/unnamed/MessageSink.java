/*
 * Buffers lines, each ending in the platform separator, and prints them together on finish.
 */
package unnamed;

public class MessageSink {
	
	private final StringBuilder report = new StringBuilder();
	
	public void addLine(String line) {
		report.append(line).append(System.lineSeparator());
	}
	
	public void finish() {
		System.out.print(report);
		System.out.flush();
	}
}
