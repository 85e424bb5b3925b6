/*
 * Holds a file name and the folder it lives in; a relative name is kept with the supplied folder,
 * while an absolute one is split into its parent and file name.
 */
package jhg.simulation4;

import java.nio.file.FileSystems;
import java.nio.file.Path;

public class DataFilePath {
    private final String name;
    private final Path folder;
    public String name() { return name; }
    public Path folder() { return folder; }
    public Path fullPath() { return folder.resolve(name); }
    public String fullName() { return folder.resolve(name).toString(); }
    
    public DataFilePath(Path folder, String file) {
        if (file == null)
            throw new IllegalArgumentException("DataFilePath");
        // could throw a InvalidPathException...
        Path p = FileSystems.getDefault().getPath(file).normalize();
        // Only absolute input replaces the supplied folder; a relative name is stored as typed,
        // not normalised.
        if (p.isAbsolute()) {
            this.folder = p.getParent();
            this.name = p.getFileName().toString();
        }
        else {
            this.folder = folder;
            this.name = file;
        }
    }
    /**
     * Prints just the name when the folder equals the data set's folder, and the full resolved
     * path otherwise.
     */
    public String toString(Path dataSetFolder) {
        return dataSetFolder.equals(folder) ? name : fullName();
    }
}
