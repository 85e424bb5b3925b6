package jhg.alignment.task;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps between integer indexes and file names of the form directory/nameBase + index + extension.
 */
public class IndexedFileSet
{
	// ---- private helper class ----

	private static class IndexPath implements Comparable<IndexPath>
	{
		private final int index;
		private final String path;

		public String path() { return path; }

		public IndexPath(int index, String path)
		{
			this.index = index;
			this.path = path;
		}

		@Override
		public int compareTo(IndexPath o)
		{
			// Orders by index only; equal indexes written differently, e.g. "007" and "0007",
			// compare equal.
			return Integer.compare(index, o.index);
		}
	}


	// ---- working class ----

	private final Path directory;
	private final String nameBase;
	private final String extension;

	/**
	 * Create the indexed file set.
	 *
	 * @param directory directory where the indexed files are located
	 * @param nameBase name part of files preceding the index
	 * @param extension extension part of files; if it doesn't start with a dot, the dot will be added
	 */
	public IndexedFileSet(String directory, String nameBase, String extension)
	{
		if (directory == null || nameBase == null || extension == null)
		{
			throw new IllegalArgumentException();
		}
		// Normalised absolute path, so names() returns absolute paths independent of later working
		// directory changes.
		this.directory = Paths.get(directory).toAbsolutePath().normalize();
		this.nameBase = nameBase;
		this.extension = extension.startsWith(".") ? extension : "." + extension;
	}

	/**
	 * Create file name given index. Index is written as 5 decimal digits.
	 *
	 * @param index index of the file
	 * @return file name for the given index
	 */
	public String name(int index)
	{
		// index will be written to format BASE00123.tiff
		String name = nameBase + Integer.toString(100000 + index).substring(1) + extension;
		return directory.resolve(name).toString();
	}

	/**
	 * Extract index from file name. The part of the name between the name base and the extension
	 * is parsed as the index; return -1 if we couldn't extract the index.
	 *
	 * @param name the file name to extract index from
	 * @return extracted index or -1
	 */
	public int index(String name)
	{
		Path path = Paths.get(name);

		try
		{
			String s = path.getFileName().toString();
			// Uses the first occurrence of the extension; a nameBase that doesn't prefix the name,
			// or a missing extension, throws and yields -1.
			s = s.substring(nameBase.length(), s.indexOf(extension));
			return Integer.parseInt(s);
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/**
	 * Extract index from file name. The part of the name between the name base and the extension
	 * is parsed as the index; return -1 if we couldn't extract the index.
	 *
	 * @param path the file name to extract index from
	 * @return extracted index or -1
	 */
	private int index(Path path)
	{
		String name = path.getFileName().toString();
		try
		{
			String s = name.substring(nameBase.length(), name.indexOf(extension));
			// Any sign or non-digit text between base and extension fails the parse and gives -1;
			// "+5" parses to 5.
			return Integer.parseInt(s);
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/**
	 * Wildcard file name pattern for searching in directory.
	 *
	 * @return string pattern
	 */
	public String namePattern()
	{
		return nameBase + "*" + extension;
	}

	/**
	 * Find all files in directory matching the file name pattern. Any file built according to name
	 * pattern and having improper index set is ignored. If the directory does not exist or is not
	 * accessible, return null. If the directory has no matching files, return empty list.
	 *
	 * @return list of file names in ascending order, or null
	 */
	public List<String> names()
	{
		List<IndexPath> pairs = new ArrayList<>();
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, namePattern())) {
			for (Path entry: stream) {
				int i = index(entry);
				if (i >= 0) pairs.add(new IndexPath(i, entry.toString()));
			}
			// Ascending index order, not file name order, so "x10" comes after "x9".
			pairs.sort(null);
		} catch (DirectoryIteratorException ex) {
			// Iteration errors and an absent or unreadable directory both give null, distinct from
			// an empty list.
			return null;
		} catch (IOException ex) {
			return null;
		}

		List<String> names = new ArrayList<>(pairs.size());
		for (IndexPath ip : pairs) names.add(ip.path());
		return names;
	}
}
