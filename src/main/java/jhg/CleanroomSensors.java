/*
 * Converts a comma-separated temperature and humidity log into out.csv, with time given in days
 * since the start of 1900 and only complete rows with positive readings kept.
 */
package jhg;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public class CleanroomSensors {

	public static void main(String[] args) {
		String directory = "Z:\\543-S1\\Technical\\AIT\\Tower\\Imager 2\\20150106 - RLA alignment";
		String fileName = "Rayleigh Build.txt";

		// get a reference to the path
		Path path = Paths.get(directory).toAbsolutePath().normalize();
		String inputName = path.resolve(fileName).toString();

		try (FileReader rd = new FileReader(inputName);
				BufferedReader br = new BufferedReader(rd);
				FileWriter wr = new FileWriter("out.csv")
				) {
			
			wr.append("Time,Temperature (°C),Relative Humidity (%)\n");
			String line;
			String[] s = null;
			// The first line is read before the loop, so it never reaches the output.
			line = br.readLine();
			if (line != null) { s = line.split(","); }
			while ((line = br.readLine()) != null) {
				s = line.split(",");
				// Rows that do not split into exactly four fields are dropped; only the first
				// three fields are used.
				if (s.length != 4) continue;
				try {
					// Turning the space into a T lets ISO_LOCAL_DATE_TIME parse a date and time
					// written with a space between them.
					String dt = s[0].trim().replace(' ', 'T');
					LocalDateTime start = LocalDateTime.of(1900, 1, 1, 0, 0);
					LocalDateTime date = LocalDateTime.parse(dt, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
					Duration duration = Duration.between(start, date);
					// getSeconds drops any fraction of a second; 129600 seconds gives 1.500000
					// days.
					double time = duration.getSeconds() / 86400.0; // Convert seconds to days.
					
					// Parse temperature and humidity data
					double temperature = Double.parseDouble(s[1]);
					if (temperature <= 0.0) continue;
					double humidity = Double.parseDouble(s[2]);
					if (humidity <= 0.0) continue;
					wr.append(String.format("%.6f,%.1f,%.1f%n", time, temperature, humidity));
				} catch (NumberFormatException | DateTimeParseException e) { }
			}
			

		} catch (IOException e) { System.out.println(e.getMessage()); }
		
	}

}
