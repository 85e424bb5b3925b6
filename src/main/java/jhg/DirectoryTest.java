/*
 * Lists the png files with base name A in a test directory through IndexedFileSet, and prints the
 * index it gives each name.
 */
package jhg;

import java.util.List;

import jhg.alignment.task.IndexedFileSet;

public class DirectoryTest
{

  public static void main(final String[] args)
  {
    final String directory = ".\\testdata/focus\\";
    final String nameBase = "A";

    final IndexedFileSet fileNames = new IndexedFileSet(directory, nameBase, "png");

    final List<String> names = fileNames.names();
    for (final String ip: names)
    {
      final int i = fileNames.index(ip);
      System.out.println(i);
    }
  }

}
