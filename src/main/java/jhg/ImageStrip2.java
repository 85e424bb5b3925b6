/*
 * Builds one horizontal PNG strip from a chosen series of camera images, cropping each image to a
 * square tile of fixed edge length. main picks a series by index from three parallel tables of set
 * names, folder paths and file-name lists, creates an ImageStrip2 sized for that series, and
 * passes each file to addImage in array order before calling save. addImage reads a file, finds a
 * crop centre, copies a size-by-size window into the next free tile of the shared output image and
 * advances imageIndex. save then encodes that output as PNG, so the calls go constructor, then
 * addImage up to imageCount times, then save.
 */
package jhg;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import jhg.alignment.camera.CameraImage;
import jhg.math.Point2;

/**
 * Collects up to imageCount square tiles side by side in one CameraImage, filled left to right in
 * the order addImage is called; an instance is used once, since tiles are never cleared or moved.
 */
public class ImageStrip2
{
	/**
	 * Number of tile slots; fixed at construction, it sets the output width and is the limit past
	 * which addImage refuses further images.
	 */
	private int imageCount;
	/**
	 * Edge length in pixels of every tile; it is the output height, the width of each slot and the
	 * side of the crop window taken from each source image.
	 */
	private int size;
	/**
	 * Index of the next free tile; it starts at 0, rises by one only after a successful copy, and
	 * its value times size gives that tile's left column in the output.
	 */
	private int imageIndex;
	/**
	 * Composite image of size * imageCount by size pixels that every addImage call writes into and
	 * save encodes.
	 */
	private CameraImage output;
	
	/**
	 * Builds and saves the strip for a single series chosen by setIndex, printing each file name
	 * as it goes, with no command-line arguments read.
	 */
	public static void main(String[] args)
	{
		// Must lie in 0..17, because it indexes set, path and names together; for example 17
		// selects the eleven-entry names2014114D list and writes RLA20141114-D.png.
		int setIndex = 17;							//************* selects which set of images to put in a strip ************
		
		// Output base names, one per series; index k here must describe the same series as path[k]
		// and names[k], since all three are read with the same setIndex.
		String[] set = new String[18];
		set[0] = "FocusB";
		set[1] = "FocusC";
		set[2] = "ZE";
		set[3] = "RlaNewA";
		set[4] = "RlaNewC";
		set[5] = "RlaNewD";
		set[6] = "RlaNewE";
		set[7] = "RlaNewF";
		set[8] = "RlaNewG";
		set[9] = "RlaNewH";
		set[10] = "RlaNewI";
		set[11] = "RLA20141111-A";
		set[12] = "RLA20141111-B";
		set[13] = "RLA20141112-A";
		set[14] = "RLA20141113-A";
		set[15] = "RLA20141114-A";
		set[16] = "RLA20141114-C";
		set[17] = "RLA20141114-D";

		// Folder prefixes, each ending in a slash, because main builds a full file name by plain
		// concatenation of a folder with an entry from the matching name list.
		String pathB = "Z:/543-S1/Technical/AIT/Tower/Imager 3/20141023/FocusB/";
		String pathC = "Z:/543-S1/Technical/AIT/Tower/Imager 3/20141023/FocusC/";
		String pathE = "Z:/543-S1/Technical/AIT/Tower/Imager 3/20141024/ZE/";
		String pathRlaNewA = "Z:/543-S1/Technical/AIT/Tower/Imager 3/20141031 - RLA in new position/FirstFocus/";
		String pathRlaNewC = "Z:/543-S1/Technical/AIT/Tower/Imager 3/20141031 - RLA in new position/HexapodY/";
		String pathRlaNewD = "Z:/543-S1/Technical/AIT/Tower/Imager 3/20141031 - RLA in new position/HexapodZ/";
		String pathRlaNewE = "Z:/543-S1/Technical/AIT/Tower/Imager 3/20141031 - RLA in new position/BackOfTower/";
		String pathRlaNewF = "Z:/543-S1/Technical/AIT/Tower/Imager 3/20141031 - RLA in new position/FrontOfTower/";
		String pathRlaNewG = "Z:/543-S1/Technical/AIT/Tower/Imager 3/20141031 - RLA in new position/FinalBack/";
		String pathRlaNewH = "Z:/543-S1/Technical/AIT/Tower/Imager 3/20141031 - RLA in new position/FinalCentre/";
		String pathRlaNewI = "Z:/543-S1/Technical/AIT/Tower/Imager 3/20141031 - RLA in new position/FinalFront/";
		
		String path20141111A = "Z:/543-S1/Technical/AIT/Tower/Imager 3/20141111 - Alignment/A - Hexapod Y movement/";
		String path20141111B = "Z:/543-S1/Technical/AIT/Tower/Imager 3/20141111 - Alignment/B - Hexapod Z movement/";
		String path20141112A = "Z:/543-S1/Technical/AIT/Tower/Imager 3/20141112 - RLA alignment/A Hexapod Y/";
		String path20141113A = "Z:/543-S1/Technical/AIT/Tower/Imager 3/20141113 - RLA Alignment/";
		String path20141114A = "Z:/543-S1/Technical/AIT/Tower/Imager 3/20141114 - RLA Alignment/A/";
		String path20141114C = "Z:/543-S1/Technical/AIT/Tower/Imager 3/20141114 - RLA Alignment/C/";
		String path20141114D = "Z:/543-S1/Technical/AIT/Tower/Imager 3/20141114 - RLA Alignment/D/";



		// Folder table in the same index order as set and names; inserting or removing a series
		// means changing all three arrays at the same position.
		String[] path = new String[18];
		path[0] = pathB;
		path[1] = pathC;
		path[2] = pathE;
		path[3] = pathRlaNewA;
		path[4] = pathRlaNewC;
		path[5] = pathRlaNewD;
		path[6] = pathRlaNewE;
		path[7] = pathRlaNewF;
		path[8] = pathRlaNewG;
		path[9] = pathRlaNewH;
		path[10] = pathRlaNewI;
		path[11] = path20141111A;
		path[12] = path20141111B;
		path[13] = path20141112A;
		path[14] = path20141113A;
		path[15] = path20141114A;
		path[16] = path20141114C;
		path[17] = path20141114D;

		
		// Each entry is a file name inside the folder for this series; the position of an entry in
		// its array, not the numeric suffix in the name, decides which tile it fills in the strip.
		String[] namesB = new String[19];
		namesB[0] = "x 33.806 y  0.932 z -0.887 u -0.0070 v -2.0200 w -0.2420 FocusB00000.png";
		namesB[1] = "x 33.806 y  0.932 z -0.887 u -0.0070 v -2.0200 w -0.2420 FocusB00001.png";
		namesB[2] = "x 33.806 y  0.932 z -0.887 u -0.0070 v -2.0200 w -0.2420 FocusB00002.png";
		namesB[3] = "x 33.806 y  0.932 z -0.887 u -0.0070 v -2.0200 w -0.2420 FocusB00003.png";
		namesB[4] = "x 33.806 y  0.932 z -0.887 u -0.0070 v -2.0200 w -0.2420 FocusB00004.png";
		namesB[5] = "x 33.806 y  0.932 z -0.887 u -0.0070 v -2.0200 w -0.2420 FocusB00005.png";
		namesB[6] = "x 33.806 y  0.932 z -0.887 u -0.0070 v -2.0200 w -0.2420 FocusB00006.png";
		namesB[7] = "x 33.806 y  0.932 z -0.887 u -0.0070 v -2.0200 w -0.2420 FocusB00007.png";
		namesB[8] = "x 33.806 y  0.932 z -0.887 u -0.0070 v -2.0200 w -0.2420 FocusB00008.png";
		namesB[9] = "x 33.806 y  0.932 z -0.887 u -0.0070 v -2.0200 w -0.2420 FocusB00009.png";
		namesB[10] = "x 33.806 y  0.932 z -0.887 u -0.0070 v -2.0200 w -0.2420 FocusB00010.png";
		namesB[11] = "x 33.806 y  0.932 z -0.887 u -0.0070 v -2.0200 w -0.2420 FocusB00011.png";
		namesB[12] = "x 33.806 y  0.932 z -0.887 u -0.0070 v -2.0200 w -0.2420 FocusB00012.png";
		namesB[13] = "x 33.806 y  0.932 z -0.887 u -0.0070 v -2.0200 w -0.2420 FocusB00013.png";
		namesB[14] = "x 33.806 y  0.932 z -0.887 u -0.0070 v -2.0200 w -0.2420 FocusB00014.png";
		namesB[15] = "x 33.806 y  0.932 z -0.887 u -0.0070 v -2.0200 w -0.2420 FocusB00015.png";
		namesB[16] = "x 33.806 y  0.932 z -0.887 u -0.0070 v -2.0200 w -0.2420 FocusB00016.png";
		namesB[17] = "x 33.806 y  0.932 z -0.887 u -0.0070 v -2.0200 w -0.2420 FocusB00017.png";
		namesB[18] = "x 33.806 y  0.932 z -0.087 u -0.0070 v -2.0200 w -0.2420 FocusB00018.png";

		String[] namesC = new String[15];
		namesC[0] = "x 33.806 y  0.932 z -0.087 u -0.0070 v -2.0200 w -0.2420 FocusC00000.png";
		namesC[1] = "x 33.806 y  0.932 z -0.087 u -0.0070 v -2.0200 w -0.2420 FocusC00001.png";
		namesC[2] = "x 33.806 y  0.932 z -0.087 u -0.0070 v -2.0200 w -0.2420 FocusC00002.png";
		namesC[3] = "x 33.806 y  0.932 z -0.087 u -0.0070 v -2.0200 w -0.2420 FocusC00003.png";
		namesC[4] = "x 33.806 y  0.932 z -0.087 u -0.0070 v -2.0200 w -0.2420 FocusC00004.png";
		namesC[5] = "x 33.806 y  0.932 z -0.087 u -0.0070 v -2.0200 w -0.2420 FocusC00005.png";
		namesC[6] = "x 33.806 y  0.932 z -0.087 u -0.0070 v -2.0200 w -0.2420 FocusC00006.png";
		namesC[7] = "x 33.806 y  0.932 z -0.087 u -0.0070 v -2.0200 w -0.2420 FocusC00007.png";
		namesC[8] = "x 33.806 y  0.932 z -0.087 u -0.0070 v -2.0200 w -0.2420 FocusC00008.png";
		namesC[9] = "x 33.806 y  0.932 z -0.087 u -0.0070 v -2.0200 w -0.2420 FocusC00009.png";
		namesC[10] = "x 33.806 y  0.932 z -0.087 u -0.0070 v -2.0200 w -0.2420 FocusC00010.png";
		namesC[11] = "x 33.806 y  0.932 z -0.087 u -0.0070 v -2.0200 w -0.2420 FocusC00011.png";
		namesC[12] = "x 33.806 y  0.932 z -0.087 u -0.0070 v -2.0200 w -0.2420 FocusC00012.png";
		namesC[13] = "x 33.806 y  0.932 z -0.087 u -0.0070 v -2.0200 w -0.2420 FocusC00013.png";
		namesC[14] = "x 33.806 y  0.932 z -0.087 u -0.0070 v -2.0200 w -0.2420 FocusC00014.png";

		String[] namesE = new String[19];
		namesE[0] = "x 33.806 y  0.932 z -1.587 u -0.0070 v -2.0200 w -0.2420 ZE00000.png";
		namesE[1] = "x 33.806 y  0.932 z -1.487 u -0.0070 v -2.0200 w -0.2420 ZE00001.png";
		namesE[2] = "x 33.806 y  0.932 z -1.387 u -0.0070 v -2.0200 w -0.2420 ZE00002.png";
		namesE[3] = "x 33.806 y  0.932 z -1.287 u -0.0070 v -2.0200 w -0.2420 ZE00003.png";
		namesE[4] = "x 33.806 y  0.932 z -1.187 u -0.0070 v -2.0200 w -0.2420 ZE00004.png";
		namesE[5] = "x 33.806 y  0.932 z -1.087 u -0.0070 v -2.0200 w -0.2420 ZE00005.png";
		namesE[6] = "x 33.806 y  0.932 z -0.987 u -0.0070 v -2.0200 w -0.2420 ZE00006.png";
		namesE[7] = "x 33.806 y  0.932 z -0.887 u -0.0070 v -2.0200 w -0.2420 ZE00007.png";
		namesE[8] = "x 33.806 y  0.932 z -0.787 u -0.0070 v -2.0200 w -0.2420 ZE00008.png";
		namesE[9] = "x 33.806 y  0.932 z -0.587 u -0.0070 v -2.0200 w -0.2420 ZE00010.png";
		namesE[10] = "x 33.806 y  0.932 z -0.487 u -0.0070 v -2.0200 w -0.2420 ZE00011.png";
		namesE[11] = "x 33.806 y  0.932 z -0.387 u -0.0070 v -2.0200 w -0.2420 ZE00012.png";
		namesE[12] = "x 33.806 y  0.932 z -0.287 u -0.0070 v -2.0200 w -0.2420 ZE00013.png";
		namesE[13] = "x 33.806 y  0.932 z -0.187 u -0.0070 v -2.0200 w -0.2420 ZE00014.png";
		// Because tiles follow array position, the file with suffix 00009 sits here at index 14
		// and becomes the fifteenth tile, after the files with suffixes 00010 to 00014.
		namesE[14] = "x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.2420 ZE00009.png";
		namesE[15] = "x 33.806 y  0.932 z -0.087 u -0.0070 v -2.0200 w -0.2420 ZE00015.png";
		namesE[16] = "x 33.806 y  0.932 z  0.013 u -0.0070 v -2.0200 w -0.2420 ZE00016.png";
		namesE[17] = "x 33.806 y  0.932 z  0.113 u -0.0070 v -2.0200 w -0.2420 ZE00017.png";
		namesE[18] = "x 33.806 y  0.932 z  0.213 u -0.0070 v -2.0200 w -0.2420 ZE00018.png";

	
		String[] namesRlaNewA = new String[31];
		namesRlaNewA[0] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00000.png";
		namesRlaNewA[1] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00001.png";
		namesRlaNewA[2] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00002.png";
		namesRlaNewA[3] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00003.png";
		namesRlaNewA[4] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00004.png";
		namesRlaNewA[5] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00005.png";
		namesRlaNewA[6] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00006.png";
		namesRlaNewA[7] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00007.png";
		namesRlaNewA[8] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00008.png";
		namesRlaNewA[9] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00009.png";
		namesRlaNewA[10] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00010.png";
		namesRlaNewA[11] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00011.png";
		namesRlaNewA[12] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00012.png";
		namesRlaNewA[13] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00013.png";
		// Here the suffixes run 00016, 00015, 00014 at indices 14 to 16, so those three files
		// appear in the strip in the reverse of their numbering.
		namesRlaNewA[14] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00016.png";
		namesRlaNewA[15] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00015.png";
		namesRlaNewA[16] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00014.png";
		namesRlaNewA[17] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00017.png";
		namesRlaNewA[18] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00018.png";
		namesRlaNewA[19] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00019.png";
		namesRlaNewA[20] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00020.png";
		namesRlaNewA[21] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00021.png";
		namesRlaNewA[22] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00022.png";
		namesRlaNewA[23] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00023.png";
		namesRlaNewA[24] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00024.png";
		namesRlaNewA[25] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00025.png";
		namesRlaNewA[26] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00026.png";
		namesRlaNewA[27] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00027.png";
		namesRlaNewA[28] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00028.png";
		namesRlaNewA[29] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00029.png";
		namesRlaNewA[30] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_A00030.png";
		
		String[] namesRlaNewC = new String[11];
		namesRlaNewC[0] = "x 32.408 y  0.237 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_C00000.png";
		namesRlaNewC[1] = "x 32.408 y  0.337 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_C00001.png";
		namesRlaNewC[2] = "x 32.408 y  0.437 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_C00002.png";
		namesRlaNewC[3] = "x 32.408 y  0.537 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_C00003.png";
		namesRlaNewC[4] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_C00004.png";
		namesRlaNewC[5] = "x 32.408 y  0.737 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_C00005.png";
		namesRlaNewC[6] = "x 32.408 y  0.837 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_C00006.png";
		namesRlaNewC[7] = "x 32.408 y  0.937 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_C00007.png";
		namesRlaNewC[8] = "x 32.408 y  1.037 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_C00008.png";
		namesRlaNewC[9] = "x 32.408 y  1.137 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_C00009.png";
		namesRlaNewC[10] = "x 32.408 y  1.237 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_C00010.png";

		
		String[] namesRlaNewD = new String[11];
		namesRlaNewD[0] = "x 32.408 y  0.637 z -0.338 u -0.0070 v -2.0200 w -0.2420 NewRLA_D00000.png";
		namesRlaNewD[1] = "x 32.408 y  0.637 z -0.438 u -0.0070 v -2.0200 w -0.2420 NewRLA_D00001.png";
		namesRlaNewD[2] = "x 32.408 y  0.637 z -0.538 u -0.0070 v -2.0200 w -0.2420 NewRLA_D00002.png";
		namesRlaNewD[3] = "x 32.408 y  0.637 z -0.638 u -0.0070 v -2.0200 w -0.2420 NewRLA_D00003.png";
		namesRlaNewD[4] = "x 32.408 y  0.637 z -0.738 u -0.0070 v -2.0200 w -0.2420 NewRLA_D00004.png";
		namesRlaNewD[5] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_D00005.png";
		namesRlaNewD[6] = "x 32.408 y  0.637 z -0.938 u -0.0070 v -2.0200 w -0.2420 NewRLA_D00006.png";
		namesRlaNewD[7] = "x 32.408 y  0.637 z -1.038 u -0.0070 v -2.0200 w -0.2420 NewRLA_D00007.png";
		namesRlaNewD[8] = "x 32.408 y  0.637 z -1.138 u -0.0070 v -2.0200 w -0.2420 NewRLA_D00008.png";
		namesRlaNewD[9] = "x 32.408 y  0.637 z -1.238 u -0.0070 v -2.0200 w -0.2420 NewRLA_D00009.png";
		namesRlaNewD[10] = "x 32.408 y  0.637 z -1.338 u -0.0070 v -2.0200 w -0.2420 NewRLA_D00010.png";

		String[] namesRlaNewE = new String[11];
		namesRlaNewE[0] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_E00000.png";
		namesRlaNewE[1] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_E00001.png";
		namesRlaNewE[2] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_E00002.png";
		namesRlaNewE[3] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_E00003.png";
		namesRlaNewE[4] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_E00004.png";
		namesRlaNewE[5] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_E00005.png";
		namesRlaNewE[6] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_E00006.png";
		namesRlaNewE[7] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_E00007.png";
		namesRlaNewE[8] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_E00008.png";
		namesRlaNewE[9] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_E00009.png";
		namesRlaNewE[10] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_E00010.png";

		String[] namesRlaNewF = new String[11];
		namesRlaNewF[0] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_F00000.png";
		namesRlaNewF[1] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_F00001.png";
		namesRlaNewF[2] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_F00002.png";
		namesRlaNewF[3] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_F00003.png";
		namesRlaNewF[4] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_F00004.png";
		namesRlaNewF[5] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_F00005.png";
		namesRlaNewF[6] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_F00006.png";
		namesRlaNewF[7] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_F00007.png";
		namesRlaNewF[8] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_F00008.png";
		namesRlaNewF[9] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_F00009.png";
		namesRlaNewF[10] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_F00010.png";
		
		String[] namesRlaNewG = new String[10];
		namesRlaNewG[0] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_G00000.png";
		namesRlaNewG[1] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_G00001.png";
		namesRlaNewG[2] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_G00002.png";
		namesRlaNewG[3] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_G00003.png";
		namesRlaNewG[4] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_G00004.png";
		namesRlaNewG[5] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_G00005.png";
		namesRlaNewG[6] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_G00006.png";
		namesRlaNewG[7] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_G00007.png";
		namesRlaNewG[8] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_G00008.png";
		namesRlaNewG[9] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_G00009.png";

		String[] namesRlaNewH = new String[10];
		namesRlaNewH[0] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_H00000.png";
		namesRlaNewH[1] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_H00001.png";
		namesRlaNewH[2] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_H00002.png";
		namesRlaNewH[3] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_H00003.png";
		namesRlaNewH[4] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_H00004.png";
		namesRlaNewH[5] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_H00005.png";
		namesRlaNewH[6] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_H00006.png";
		namesRlaNewH[7] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_H00007.png";
		namesRlaNewH[8] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_H00008.png";
		namesRlaNewH[9] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_H00009.png";

		String[] namesRlaNewI = new String[10];
		namesRlaNewI[0] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_I00000.png";
		namesRlaNewI[1] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_I00001.png";
		namesRlaNewI[2] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_I00002.png";
		namesRlaNewI[3] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_I00003.png";
		namesRlaNewI[4] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_I00004.png";
		namesRlaNewI[5] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_I00005.png";
		namesRlaNewI[6] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_I00006.png";
		namesRlaNewI[7] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_I00007.png";
		namesRlaNewI[8] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_I00008.png";
		namesRlaNewI[9] = "x 32.408 y  0.637 z -0.838 u -0.0070 v -2.0200 w -0.2420 NewRLA_I00009.png";

		String[] names2014111A = new String[21];
		names2014111A[0] = "x 32.408 y  1.000 z  0.838 u -0.0070 v -2.0200 w -0.2420 20141111_A_00000.png";
		names2014111A[1] = "x 32.408 y  0.900 z  0.838 u -0.0070 v -2.0200 w -0.2420 20141111_A_00001.png";
		names2014111A[2] = "x 32.408 y  0.800 z  0.838 u -0.0070 v -2.0200 w -0.2420 20141111_A_00002.png";
		names2014111A[3] = "x 32.408 y  0.700 z  0.838 u -0.0070 v -2.0200 w -0.2420 20141111_A_00003.png";
		names2014111A[4] = "x 32.408 y  0.600 z  0.838 u -0.0070 v -2.0200 w -0.2420 20141111_A_00004.png";
		names2014111A[5] = "x 32.408 y  0.500 z  0.838 u -0.0070 v -2.0200 w -0.2420 20141111_A_00005.png";
		names2014111A[6] = "x 32.408 y  0.400 z  0.838 u -0.0070 v -2.0200 w -0.2420 20141111_A_00006.png";
		names2014111A[7] = "x 32.408 y  0.300 z  0.838 u -0.0070 v -2.0200 w -0.2420 20141111_A_00007.png";
		names2014111A[8] = "x 32.408 y  0.200 z  0.838 u -0.0070 v -2.0200 w -0.2420 20141111_A_00008.png";
		names2014111A[9] = "x 32.408 y  0.100 z  0.838 u -0.0070 v -2.0200 w -0.2420 20141111_A_00009.png";
		names2014111A[10] = "x 32.408 y  0.000 z  0.838 u -0.0070 v -2.0200 w -0.2420 20141111_A_00010.png";
		names2014111A[11] = "x 32.408 y -0.100 z  0.838 u -0.0070 v -2.0200 w -0.2420 20141111_A_00011.png";
		names2014111A[12] = "x 32.408 y -0.200 z  0.838 u -0.0070 v -2.0200 w -0.2420 20141111_A_00012.png";
		names2014111A[13] = "x 32.408 y -0.300 z  0.838 u -0.0070 v -2.0200 w -0.2420 20141111_A_00013.png";
		names2014111A[14] = "x 32.408 y -0.400 z  0.838 u -0.0070 v -2.0200 w -0.2420 20141111_A_00014.png";
		names2014111A[15] = "x 32.408 y -0.500 z  0.838 u -0.0070 v -2.0200 w -0.2420 20141111_A_00015.png";
		names2014111A[16] = "x 32.408 y -0.600 z  0.838 u -0.0070 v -2.0200 w -0.2420 20141111_A_00016.png";
		names2014111A[17] = "x 32.408 y -0.700 z  0.838 u -0.0070 v -2.0200 w -0.2420 20141111_A_00017.png";
		names2014111A[18] = "x 32.408 y -0.800 z  0.838 u -0.0070 v -2.0200 w -0.2420 20141111_A_00018.png";
		names2014111A[19] = "x 32.408 y -0.900 z  0.838 u -0.0070 v -2.0200 w -0.2420 20141111_A_00019.png";
		names2014111A[20] = "x 32.408 y -1.000 z  0.838 u -0.0070 v -2.0200 w -0.2420 20141111_A_00020.png";

		// Combines files with two different name prefixes, all read from the single folder
		// path[12], ordered so the z field in the names rises from -1.700 to 0.000; entries 7 and
		// 8 both carry z -1.000, so the strip holds two tiles for that value.
		String[] names2014111B = new String[19];
		names2014111B[0] = "x 32.408 y -0.300 z -1.700 u -0.0070 v -2.0200 w -0.2420 20141111_C_00007.png";
		names2014111B[1] = "x 32.408 y -0.300 z -1.600 u -0.0070 v -2.0200 w -0.2420 20141111_C_00006.png";
		names2014111B[2] = "x 32.408 y -0.300 z -1.500 u -0.0070 v -2.0200 w -0.2420 20141111_C_00005.png";
		names2014111B[3] = "x 32.408 y -0.300 z -1.400 u -0.0070 v -2.0200 w -0.2420 20141111_C_00004.png";
		names2014111B[4] = "x 32.408 y -0.300 z -1.300 u -0.0070 v -2.0200 w -0.2420 20141111_C_00003.png";
		names2014111B[5] = "x 32.408 y -0.300 z -1.200 u -0.0070 v -2.0200 w -0.2420 20141111_C_00002.png";
		names2014111B[6] = "x 32.408 y -0.300 z -1.100 u -0.0070 v -2.0200 w -0.2420 20141111_C_00001.png";
		names2014111B[7] = "x 32.408 y -0.300 z -1.000 u -0.0070 v -2.0200 w -0.2420 20141111_C_00000.png";
		// First file of the second prefix group; its z field repeats the previous entry's, which
		// puts two tiles with the same z field next to each other.
		names2014111B[8] = "x 32.408 y -0.300 z -1.000 u -0.0070 v -2.0200 w -0.2420 20141111_B_00000.png";
		names2014111B[9] = "x 32.408 y -0.300 z -0.900 u -0.0070 v -2.0200 w -0.2420 20141111_B_00001.png";
		names2014111B[10] = "x 32.408 y -0.300 z -0.800 u -0.0070 v -2.0200 w -0.2420 20141111_B_00002.png";
		names2014111B[11] = "x 32.408 y -0.300 z -0.700 u -0.0070 v -2.0200 w -0.2420 20141111_B_00003.png";
		names2014111B[12] = "x 32.408 y -0.300 z -0.600 u -0.0070 v -2.0200 w -0.2420 20141111_B_00004.png";
		names2014111B[13] = "x 32.408 y -0.300 z -0.500 u -0.0070 v -2.0200 w -0.2420 20141111_B_00005.png";
		names2014111B[14] = "x 32.408 y -0.300 z -0.400 u -0.0070 v -2.0200 w -0.2420 20141111_B_00006.png";
		names2014111B[15] = "x 32.408 y -0.300 z -0.300 u -0.0070 v -2.0200 w -0.2420 20141111_B_00007.png";
		names2014111B[16] = "x 32.408 y -0.300 z -0.200 u -0.0070 v -2.0200 w -0.2420 20141111_B_00008.png";
		names2014111B[17] = "x 32.408 y -0.300 z -0.100 u -0.0070 v -2.0200 w -0.2420 20141111_B_00009.png";
		names2014111B[18] = "x 32.408 y -0.300 z  0.000 u -0.0070 v -2.0200 w -0.2420 20141111_B_00010.png";

		// Ordered by the y field in the names, rising from -1.300 to 0.300, which puts the
		// suffixes 00016 down to 00007 first and 00000 to 00006 after them.
		String[] names2014112A = new String[17];
		names2014112A[0] = "x 32.408 y -1.300 z -1.000 u -0.0070 v -2.0200 w -0.2420 20141112_A_00016.png";
		names2014112A[1] = "x 32.408 y -1.200 z -1.000 u -0.0070 v -2.0200 w -0.2420 20141112_A_00015.png";
		names2014112A[2] = "x 32.408 y -1.100 z -1.000 u -0.0070 v -2.0200 w -0.2420 20141112_A_00014.png";
		names2014112A[3] = "x 32.408 y -1.000 z -1.000 u -0.0070 v -2.0200 w -0.2420 20141112_A_00013.png";
		names2014112A[4] = "x 32.408 y -0.900 z -1.000 u -0.0070 v -2.0200 w -0.2420 20141112_A_00012.png";
		names2014112A[5] = "x 32.408 y -0.800 z -1.000 u -0.0070 v -2.0200 w -0.2420 20141112_A_00011.png";
		names2014112A[6] = "x 32.408 y -0.700 z -1.000 u -0.0070 v -2.0200 w -0.2420 20141112_A_00010.png";
		names2014112A[7] = "x 32.408 y -0.600 z -1.000 u -0.0070 v -2.0200 w -0.2420 20141112_A_00009.png";
		names2014112A[8] = "x 32.408 y -0.500 z -1.000 u -0.0070 v -2.0200 w -0.2420 20141112_A_00008.png";
		names2014112A[9] = "x 32.408 y -0.400 z -1.000 u -0.0070 v -2.0200 w -0.2420 20141112_A_00007.png";
		// Suffix 00000 lands at index 10 here, so it becomes the eleventh tile rather than the
		// first.
		names2014112A[10] = "x 32.408 y -0.300 z -1.000 u -0.0070 v -2.0200 w -0.2420 20141112_A_00000.png";
		names2014112A[11] = "x 32.408 y -0.200 z -1.000 u -0.0070 v -2.0200 w -0.2420 20141112_A_00001.png";
		names2014112A[12] = "x 32.408 y -0.100 z -1.000 u -0.0070 v -2.0200 w -0.2420 20141112_A_00002.png";
		names2014112A[13] = "x 32.408 y  0.000 z -1.000 u -0.0070 v -2.0200 w -0.2420 20141112_A_00003.png";
		names2014112A[14] = "x 32.408 y  0.100 z -1.000 u -0.0070 v -2.0200 w -0.2420 20141112_A_00004.png";
		names2014112A[15] = "x 32.408 y  0.200 z -1.000 u -0.0070 v -2.0200 w -0.2420 20141112_A_00005.png";
		names2014112A[16] = "x 32.408 y  0.300 z -1.000 u -0.0070 v -2.0200 w -0.2420 20141112_A_00006.png";
		
		// Across this list the x, y and w fields in the names all change from entry to entry,
		// while the order still follows the y field, rising from -0.824 to 1.370.
		String[] names2014113A = new String[21];
		names2014113A[0] = "x 32.995 y -0.824 z -1.002 u -0.0920 v -2.0200 w -0.3040 20141113_A_00010.png";
		names2014113A[1] = "x 32.996 y -0.713 z -1.002 u -0.0920 v -2.0200 w -0.3190 20141113_A_00009.png";
		names2014113A[2] = "x 32.997 y -0.602 z -1.002 u -0.0920 v -2.0200 w -0.3340 20141113_A_00008.png";
		names2014113A[3] = "x 32.998 y -0.491 z -1.002 u -0.0920 v -2.0200 w -0.3490 20141113_A_00007.png";
		names2014113A[4] = "x 32.999 y -0.380 z -1.002 u -0.0920 v -2.0200 w -0.3640 20141113_A_00006.png";
		names2014113A[5] = "x 33.000 y -0.269 z -1.002 u -0.0920 v -2.0200 w -0.3790 20141113_A_00005.png";
		names2014113A[6] = "x 33.001 y -0.158 z -1.002 u -0.0920 v -2.0200 w -0.3940 20141113_A_00004.png";
		names2014113A[7] = "x 33.002 y -0.047 z -1.002 u -0.0920 v -2.0200 w -0.4090 20141113_A_00003.png";
		names2014113A[8] = "x 33.003 y  0.064 z -1.002 u -0.0920 v -2.0200 w -0.4240 20141113_A_00002.png";
		names2014113A[9] = "x 33.004 y  0.175 z -1.002 u -0.0920 v -2.0200 w -0.4390 20141113_A_00001.png";
		names2014113A[10] = "x 33.005 y  0.286 z -1.002 u -0.0920 v -2.0200 w -0.4540 20141113_A_00000.png";
		// From this entry onwards the suffixes rise with the index again, after indices 0 to 10
		// took suffixes 00010 down to 00000.
		names2014113A[11] = "x 33.009 y  0.389 z -1.001 u -0.0920 v -2.0200 w -0.4690 20141113_A_00011.png";
		names2014113A[12] = "x 33.010 y  0.498 z -1.001 u -0.0920 v -2.0200 w -0.4840 20141113_A_00012.png";
		names2014113A[13] = "x 33.011 y  0.607 z -1.001 u -0.0920 v -2.0200 w -0.4990 20141113_A_00013.png";
		names2014113A[14] = "x 33.012 y  0.716 z -1.001 u -0.0920 v -2.0200 w -0.5140 20141113_A_00014.png";
		names2014113A[15] = "x 33.013 y  0.825 z -1.001 u -0.0920 v -2.0200 w -0.5290 20141113_A_00015.png";
		names2014113A[16] = "x 33.015 y  0.934 z -1.001 u -0.0920 v -2.0200 w -0.5440 20141113_A_00016.png";
		names2014113A[17] = "x 33.017 y  1.043 z -1.001 u -0.0920 v -2.0200 w -0.5590 20141113_A_00017.png";
		names2014113A[18] = "x 33.019 y  1.152 z -1.001 u -0.0920 v -2.0200 w -0.5740 20141113_A_00018.png";
		names2014113A[19] = "x 33.021 y  1.261 z -1.001 u -0.0920 v -2.0200 w -0.5890 20141113_A_00019.png";
		names2014113A[20] = "x 33.023 y  1.370 z -1.001 u -0.0920 v -2.0200 w -0.6040 20141113_A_00020.png";
		
		// Twelve entries ordered by the y field from -0.314 to 0.786; suffixes 00011 down to 00006
		// come first, then 00000 to 00005.
		String[] names2014114A = new String[12];
		names2014114A[0] = "x 33.000 y -0.314 z -1.002 u -0.0920 v -2.0200 w -0.4540 20141114_A_00011.png";
		names2014114A[1] = "x 33.000 y -0.214 z -1.002 u -0.0920 v -2.0200 w -0.4540 20141114_A_00010.png";
		names2014114A[2] = "x 33.000 y -0.114 z -1.002 u -0.0920 v -2.0200 w -0.4540 20141114_A_00009.png";
		names2014114A[3] = "x 33.000 y -0.014 z -1.002 u -0.0920 v -2.0200 w -0.4540 20141114_A_00008.png";
		names2014114A[4] = "x 33.000 y  0.086 z -1.002 u -0.0920 v -2.0200 w -0.4540 20141114_A_00007.png";
		names2014114A[5] = "x 33.000 y  0.186 z -1.002 u -0.0920 v -2.0200 w -0.4540 20141114_A_00006.png";
		names2014114A[6] = "x 33.000 y  0.286 z -1.002 u -0.0920 v -2.0200 w -0.4540 20141114_A_00000.png";
		names2014114A[7] = "x 33.000 y  0.386 z -1.002 u -0.0920 v -2.0200 w -0.4540 20141114_A_00001.png";
		names2014114A[8] = "x 33.000 y  0.486 z -1.002 u -0.0920 v -2.0200 w -0.4540 20141114_A_00002.png";
		names2014114A[9] = "x 33.000 y  0.586 z -1.002 u -0.0920 v -2.0200 w -0.4540 20141114_A_00003.png";
		names2014114A[10] = "x 33.000 y  0.686 z -1.002 u -0.0920 v -2.0200 w -0.4540 20141114_A_00004.png";
		names2014114A[11] = "x 33.000 y  0.786 z -1.002 u -0.0920 v -2.0200 w -0.4540 20141114_A_00005.png";
		
		String[] names2014114C = new String[12];
		names2014114C[0] = "x 32.999 y -0.314 z -1.002 u -0.0920 v -2.0200 w -0.4390 20141114_C_00011.png";
		names2014114C[1] = "x 32.999 y -0.214 z -1.002 u -0.0920 v -2.0200 w -0.4390 20141114_C_00010.png";
		names2014114C[2] = "x 32.999 y -0.114 z -1.002 u -0.0920 v -2.0200 w -0.4390 20141114_C_00009.png";
		names2014114C[3] = "x 32.999 y -0.014 z -1.002 u -0.0920 v -2.0200 w -0.4390 20141114_C_00008.png";
		names2014114C[4] = "x 32.999 y  0.086 z -1.002 u -0.0920 v -2.0200 w -0.4390 20141114_C_00007.png";
		names2014114C[5] = "x 32.999 y  0.186 z -1.002 u -0.0920 v -2.0200 w -0.4390 20141114_C_00006.png";
		names2014114C[6] = "x 32.999 y  0.286 z -1.002 u -0.0920 v -2.0200 w -0.4390 20141114_C_00000.png";
		names2014114C[7] = "x 32.999 y  0.386 z -1.002 u -0.0920 v -2.0200 w -0.4390 20141114_C_00001.png";
		names2014114C[8] = "x 32.999 y  0.486 z -1.002 u -0.0920 v -2.0200 w -0.4390 20141114_C_00002.png";
		names2014114C[9] = "x 32.999 y  0.586 z -1.002 u -0.0920 v -2.0200 w -0.4390 20141114_C_00003.png";
		names2014114C[10] = "x 32.999 y  0.686 z -1.002 u -0.0920 v -2.0200 w -0.4390 20141114_C_00004.png";
		names2014114C[11] = "x 32.999 y  0.786 z -1.002 u -0.0920 v -2.0200 w -0.4390 20141114_C_00005.png";
		
		// Ordered by the z field falling from -0.502 to -1.502, with suffix 00000 at index 5 in
		// the middle of the strip and the other suffixes descending on either side.
		String[] names2014114D = new String[11];
		names2014114D[0] = "x 32.999 y  0.286 z -0.502 u -0.0920 v -2.0200 w -0.4390 20141114_D_00010.png";
		names2014114D[1] = "x 32.999 y  0.286 z -0.602 u -0.0920 v -2.0200 w -0.4390 20141114_D_00009.png";
		names2014114D[2] = "x 32.999 y  0.286 z -0.702 u -0.0920 v -2.0200 w -0.4390 20141114_D_00008.png";
		names2014114D[3] = "x 32.999 y  0.286 z -0.802 u -0.0920 v -2.0200 w -0.4390 20141114_D_00007.png";
		names2014114D[4] = "x 32.999 y  0.286 z -0.902 u -0.0920 v -2.0200 w -0.4390 20141114_D_00006.png";
		names2014114D[5] = "x 32.999 y  0.286 z -1.002 u -0.0920 v -2.0200 w -0.4390 20141114_D_00000.png";
		names2014114D[6] = "x 32.999 y  0.286 z -1.102 u -0.0920 v -2.0200 w -0.4390 20141114_D_00005.png";
		names2014114D[7] = "x 32.999 y  0.286 z -1.202 u -0.0920 v -2.0200 w -0.4390 20141114_D_00004.png";
		names2014114D[8] = "x 32.999 y  0.286 z -1.302 u -0.0920 v -2.0200 w -0.4390 20141114_D_00003.png";
		names2014114D[9] = "x 32.999 y  0.286 z -1.402 u -0.0920 v -2.0200 w -0.4390 20141114_D_00002.png";
		names2014114D[10] = "x 32.999 y  0.286 z -1.502 u -0.0920 v -2.0200 w -0.4390 20141114_D_00001.png";

		
		// Ragged table of name lists; every row may have its own length, so the tile count is read
		// from the chosen row instead of being fixed.
		String[][] names = new String[18][];
		names[0] = namesB;
		names[1] = namesC;
		names[2] = namesE;
		names[3] = namesRlaNewA;
		names[4] = namesRlaNewC;
		names[5] = namesRlaNewD;
		names[6] = namesRlaNewE;
		names[7] = namesRlaNewF;
		names[8] = namesRlaNewG;
		names[9] = namesRlaNewH;
		names[10] = namesRlaNewI;
		names[11] = names2014111A;
		names[12] = names2014111B;
		names[13] = names2014112A;
		names[14] = names2014113A;
		names[15] = names2014114A;
		names[16] = names2014114C;
		names[17] = names2014114D;
		
		// Sizing the strip from the chosen list gives it exactly one slot per file, so no addImage
		// call in the loop below is refused for lack of room.
		int n = names[setIndex].length;

		// Tile edge in pixels; with setIndex 17 and its 11 files the output becomes 11 * 300 =
		// 3300 pixels wide and 300 high.
		int size = 300;
		
		ImageStrip2 imageStrip = new ImageStrip2(n, size);
		
		// Adds the files in array order, so file i fills columns i*size to i*size + size - 1 of
		// the output.
		for (int i = 0; i < n; i++)
		{
			// Plain concatenation of folder and name, which depends on every entry in path ending
			// with a separator.
			String fileName = path[setIndex] + names[setIndex][i];
			
			System.out.println(fileName);
			
			// Stops at the first file that fails and returns without calling save, so no partial
			// strip is written.
			if (!imageStrip.addImage(fileName))
			{
				System.out.println("Failed to load " + fileName);
				return;
			}
		}
		
		// The output name has no folder, so the PNG is written relative to the process's working
		// directory.
		if (!imageStrip.save(set[setIndex] + ".png"))
		{
			System.out.println("Failed to save image strip ");
		}

		System.out.println("Done");
	}

	/**
	 * Records the slot count and tile edge and allocates the composite up front, so its dimensions
	 * are fixed before any image is added.
	 */
	public ImageStrip2(int imageCount, int size)
	{
		this.imageCount = imageCount;
		this.size = size;
		imageIndex = 0;
		
		// Width is one tile per expected image and height is a single tile; the third argument is
		// passed through to CameraImage unchanged.
		output = new CameraImage(size * imageCount, size, 128);			
	}
	
	/**
	 * Reads one image file, crops a size-by-size window around a centre point and copies it into
	 * the next free tile. Returns false without changing any state when every slot is already used
	 * or the file cannot be read, and true after a copy.
	 */
	public boolean addImage(final String fileName)
	{
		// Guards the slot count: once imageIndex reaches imageCount, another tile would start at
		// column imageCount * size, which is past the output's width.
		if (imageIndex >= imageCount) return false;
		
		BufferedImage bi = null;
		try
		{
			// Read errors reported as IOException end the call before any state changes, so a
			// failed file leaves imageIndex where it was.
			bi = ImageIO.read(new File(fileName));
		}
		catch (IOException e)
		{
			System.out.println("Failed to load " + fileName);
			return false;
		}
		
		// The BufferedImage is wrapped in CameraImage so that the dimension queries, centre lookup
		// and pixel reads below all go through the same type as the output.
		CameraImage ci = new CameraImage(bi);
		
		int h = ci.height();
		int w = ci.width();
		
		// Default centre for an image that already matches the tile size: with size 300 this is
		// (150, 150), so the window below covers rows and columns 0 to 299 and copies the image
		// unchanged.
		int cx = size / 2;
		int cy = size / 2;
		
		// Any image whose width or height differs from size is cropped around the point returned
		// by centre() instead of around the tile midpoint.
		if (h != size || w != size)
		{
			Point2 centre = ci.centre();
			// Rounding to the nearest pixel: a centre of (640.4, 511.6) gives cx 640 and cy 512,
			// so with size 300 the window covers columns 490 to 789 and rows 362 to 661.
			cx = (int) Math.round(centre.x());
			cy = (int) Math.round(centre.y());	
		}
		
		// square off the image
		
		int fx = imageIndex * size;
		
		// The tile's left edge in the output is fx = imageIndex * size, so the third image added,
		// index 2, fills output columns 600 to 899.
		for (int y = 0; y < size; y++)
		{
			// Source row for output row y; the window starts size / 2 rows above cy, using integer
			// division, so an odd size such as 301 gives a start of cy - 150 and an end of cy +
			// 150.
			int yy = cy - size / 2 + y;
			
			// Rows of the window that fall above or below the source image are skipped rather than
			// clamped, leaving those output pixels as they were when the composite was created.
			if (yy < 0 || yy >= h)
			{
				continue;
			}
			
			// Columns are checked one by one inside each row, so a centre near the left or right
			// edge still copies the part of the window that overlaps the source.
			for (int x = 0; x < size; x++)
			{
				// Source column for output column x, offset the same way as the rows, so the
				// window is centred horizontally on cx.
				int xx = cx - size / 2 + x;

				// Columns outside 0..w-1 are skipped for the same reason as rows, which keeps
				// value() from being asked for a pixel outside the image.
				if (xx < 0 || xx >= w)
				{
					continue;
				}

				// Only the column is shifted by fx; the row y is used directly, because every tile
				// spans the full height of the output.
				output.setValue(fx + x, y, ci.value(xx, yy));
			}
		}
		
		// Advanced only after the whole window is copied, so the next call writes the tile to the
		// right of this one.
		imageIndex++;
		
		return true;
	}
	
	/**
	 * Encodes the composite as PNG into the named file and returns true, or returns false if any
	 * exception is thrown while opening, encoding or writing. It can be called at any point; slots
	 * not yet filled by addImage are saved as they were when the composite was created.
	 */
	public boolean save(final String fileName)
	{
		try
		{
			// try-with-resources closes the stream on both success and failure, so the file handle
			// is released even when encoding throws.
			try(FileOutputStream fos = new FileOutputStream(fileName))
			{
				output.image();
				// The image is passed to ImageIO with the format name "png"; the boolean that
				// ImageIO.write returns is not checked.
				ImageIO.write(output.image(), "png", fos);

			}
		}
		catch(Exception exception)
		{
			// Every exception, not only I/O failures, is turned into a false result, and the
			// exception itself is not reported.
			return false;
		}
			
		return true;
	}	
}
