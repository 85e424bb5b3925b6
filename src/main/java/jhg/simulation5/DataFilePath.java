/*
 * Splits a data file reference into a folder and a file name, letting an absolute name override
 * the given folder, and prints it relative to a default folder when it lies there.
 */
package jhg.simulation5;

import java.nio.file.FileSystems;
import java.nio.file.Path;

public class DataFilePath {
    private final String name;
    private final Path folder;

    public String name() {
        return name;
    }

    public Path folder() {
        return folder;
    }

    public Path fullPath() {
        return folder.resolve(name);
    }

    public String fullName() {
        return folder.resolve(name).toString();
    }
    
    public DataFilePath(Path folder, String name) {
        if (name == null) {
            throw new IllegalArgumentException("DataFilePath");
        }
        final Path p = FileSystems.getDefault().getPath(name).normalize();
        if (p.isAbsolute()) {
            this.folder = p.getParent();
            this.name = p.getFileName().toString();
        } else {
            this.folder = folder;
            this.name = name;
        }
    }

    /**
     * Returns just the name when the folder equals defaultPath, otherwise the full resolved path.
     */
    public String toString(Path defaultPath) {
        return defaultPath.equals(this.folder) ? this.name : fullName();
    }
}
