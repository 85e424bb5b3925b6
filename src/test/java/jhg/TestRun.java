package jhg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Helpers for the tests, which run in the run folder (target/run, a copy of src/test/run) where the
 * programs find their inputs at the names written in them.
 */

public final class TestRun
{
	public interface Job {void run() throws Exception;}

	private TestRun() {}

	/**
	 * Runs the job and returns what it printed to standard output
	 */

	public static String stdout (Job job) throws Exception
	{
		// Restored in finally, so a failing job leaves later output uncaptured.
		final PrintStream saved = System.out;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// UTF-8 on both the write and the read, so text such as ° comes back unchanged.
		System.setOut (new PrintStream (bytes, true, StandardCharsets.UTF_8));
		try {job.run();}
		finally {System.setOut (saved);}
		return bytes.toString (StandardCharsets.UTF_8);
	}

	/**
	 * Writes a text file in the run folder, making its folders
	 */

	public static Path write (String name, String text) throws IOException
	{
		final Path path = Paths.get (name);
		// A bare file name has no parent and needs no folders.
		if (path.getParent() != null) Files.createDirectories (path.getParent());
		return Files.writeString (path, text);
	}
}
