/*
 * Writes each message to the console and, while a file is open, also as one line to that file. Any
 * failure to open or write prints a notice and drops the file, after which logging goes to the
 * console only.
 */
package jhg.uc;

import java.io.FileWriter;
import java.io.IOException;

public class LogFile {
	private FileWriter fw = null;
	
	public LogFile(String fileName) {
		try {
			fw = new FileWriter(fileName);
		}
		catch (IOException e) {
			System.out.println("Falied to create log file: " + e);
			fw = null;
		}
	}
	
	public void log(String message) {
		// Always log to the console
		System.out.println(message);
		
		// Also log to the file if it exists
		if (fw != null) {
			try {
				fw.write(String.format("%s%n", message));
				fw.flush();
			}
			catch (IOException e) {
				System.out.println("Falied to write to log file: " + e);
				fw = null;
			}
		}
	}
	
	public void close() {
		if (fw != null) {
			try {
				fw.close();
			}
			catch (IOException e) {
				System.out.println("Falied to close log file: " + e);
			}
			fw = null;
		}
	}
}
