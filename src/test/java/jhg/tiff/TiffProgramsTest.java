/*
 * Runs each jhg.tiff program's main method on small inputs written beforehand at the fixed paths
 * the programs read, then checks the captured standard output and the files the programs leave in
 * the working folder. Inputs come from TiffWriter and IntImage, or are built byte by byte. tiff
 * lays out a one-directory classic TIFF whose extra bytes start at 14 + 12n, so entries can point
 * into them. leBourgetTile and grey make large sparse or uniform tiles. Each expected pixel and
 * count is traced by hand from those inputs.
 */
package jhg.tiff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

import jhg.TestRun;

/**
 * The jhg.tiff programs, each run from the run folder on small files of known content.
 */
public class TiffProgramsTest
{
	/** A classic TIFF of the given order: the 12-byte entries {tag, type, count, value}, then extra bytes at 8 + 2 + 12n + 4. */
	static byte[] tiff(ByteOrder order, int[][] entries, byte[] extra)
	{
		// The 8-byte header, the 2-byte entry count, 12 bytes per entry and the 4-byte next offset
		// make 14 + 12n before extra: with 6 entries extra starts at 86, with 10 at 134, the
		// offsets the tests point into.
		ByteBuffer b = ByteBuffer.allocate(14 + 12*entries.length + extra.length).order(order);
		// put(b.get(0)) repeats the first byte to give MM or II; then 42 and the first directory
		// at offset 8, right after this header.
		b.put((byte)(order == ByteOrder.BIG_ENDIAN ? 'M' : 'I')).put(b.get(0)).putShort((short)42).putInt(8);
		b.putShort((short)entries.length);
		for (int[] e : entries)
		{
			b.putShort((short)e[0]).putShort((short)e[1]).putInt(e[2]);
			// A single SHORT goes left-justified in the 4-byte value field: big-endian putInt(4)
			// would give 00 00 00 04, but this writes 00 04 00 00; in little-endian both forms
			// give the same bytes.
			if (e[1] == 3 && e[2] == 1) b.putShort((short)e[3]).putShort((short)0);
			else b.putInt(e[3]);
		}
		return b.putInt(0).put(extra).array();
	}

	static void write(String name, byte[] bytes) throws Exception
	{
		// getParent is null for a name with no folder part, so only names that have one get
		// folders made.
		if (Paths.get(name).getParent() != null) Files.createDirectories(Paths.get(name).getParent());
		Files.write(Paths.get(name), bytes);
	}

	/** A w x h 8-bit grey PNG of one value. */
	static void grey(String name, int w, int h, int value) throws Exception
	{
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		// The raster's backing array is filled directly, one byte per pixel, so value 0..255 lands
		// unchanged in every sample.
		Arrays.fill(((DataBufferByte)bi.getRaster().getDataBuffer()).getData(), (byte)value);
		// toAbsolutePath gives a parent even for a bare name, so createDirectories always gets a
		// folder here.
		Files.createDirectories(Paths.get(name).toAbsolutePath().getParent());
		ImageIO.write(bi, "png", new File(name));
	}

	static int[] pixel(String png, int x, int y) throws Exception
	{
		return ImageIO.read(new File(png)).getRaster().getPixel(x, y, (int[])null);
	}

	@Test
	public void histogramGivesRangeAndCumulativeSortedCounts() throws Exception
	{
		// Values are 0 twice, 5 twice, 7 three times and 65535 once; the expected output is the
		// largest value, then the smallest.
		assertTrue(TiffWriter.write(new int[][] {{0, 5, 5, 7}, {7, 7, 65535, 0}},
			"P:\\Example\\Technical\\Design\\Sample User\\SimulationData\\Test5\\Test5_blr.tif"));
		assertEquals("65535\n0\nDone\n", TestRun.stdout(() -> Histogram.main(new String[0])).replace("\r", ""));
		// Counts 2, 2, 3 and 1 sorted: the last four ranks sum to 1, 3, 5, 8
		List<String> h = Files.readAllLines(Paths.get("histogram.txt"));
		// One line per 16-bit value, so 65532 zero counts come before the four non-zero ones.
		assertEquals(65536, h.size());
		// Rank 65531 is the last zero count, so its running sum is still 0; both fields are
		// right-aligned in eight places.
		assertEquals("   65531\t       0", h.get(65531));
		assertEquals("   65533\t       3", h.get(65533));
		assertEquals("   65535\t       8", h.get(65535));
	}

	@Test
	public void tiffReaderWritesTheRmsRowSpectrum() throws Exception
	{
		// Rows 10,2,10,2 and 6,0,6,0 carry only the Nyquist term 8 and 6: rms √50; the centre (DC) bin is zeroed
		String dir = "C:/Users/user/Documents/Data/OSImages/";
		Files.createDirectories(Paths.get(dir));
		// The program reads London.tif from this fixed folder and writes out.txt beside it.
		assertTrue(TiffWriter.write(new int[][] {{10, 2, 10, 2}, {6, 0, 6, 0}}, dir + "London.tif"));
		assertEquals("Start\nDone\n", TestRun.stdout(() -> TiffReader.main(new String[0])).replace("\r", ""));
		// Four bins for four columns; bin 0 is sqrt((64 + 36) / 2) = 7.071068, and the others are
		// zero.
		assertEquals(List.of("0\t7.071068e+00", "1\t0.000000e+00", "2\t0.000000e+00", "3\t0.000000e+00"),
			Files.readAllLines(Paths.get(dir + "out.txt")));
	}

	@Test
	public void tiffReaderTakesOneStripOfAllRowsAtAShortOffset() throws Exception
	{
		// The rows of the test above in one strip at 86: StripOffsets one SHORT, RowsPerStrip 2^32 - 1 (all rows)
		String dir = "C:/Users/user/Documents/Data/OSImages/";
		Files.createDirectories(Paths.get(dir));
		byte[] px = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putShort((short)10).putShort((short)2).putShort((short)10)
			.putShort((short)2).putShort((short)6).putShort((short)0).putShort((short)6).putShort((short)0).array();
		// Six entries put the pixels at 14 + 72 = 86; -1 is written as 0xFFFFFFFF, and
		// StripOffsets is a SHORT here.
		write(dir + "London.tif", tiff(ByteOrder.LITTLE_ENDIAN, new int[][] {{256, 3, 1, 4}, {257, 3, 1, 2}, {258, 3, 1, 16},
			{273, 3, 1, 86}, {278, 4, 1, -1}, {279, 4, 1, 16}}, px));
		assertEquals("Start\nDone\n", TestRun.stdout(() -> TiffReader.main(new String[0])).replace("\r", ""));
		assertEquals(List.of("0\t7.071068e+00", "1\t0.000000e+00", "2\t0.000000e+00", "3\t0.000000e+00"),
			Files.readAllLines(Paths.get(dir + "out.txt")));
	}

	@Test
	public void tiffReader2ListsEntriesOfBothByteOrders() throws Exception
	{
		String name = "P:\\USGS\\California\\CA\\2014\\201406_walnut_creek_ca_3in_sp_cnir\\vol001\\l09a4_3.tif";
		// TiffWriter's own files carry RATIONAL resolutions
		assertTrue(TiffWriter.write(new int[][] {{1, 2, 3, 4}, {5, 6, 7, 8}}, name));
		String out = TestRun.stdout(() -> TiffReader2.main(new String[0]));
		// Two strips of 8 bytes, one 4-sample 16-bit row each, the second 8 bytes after the first
		// at 214.
		assertTrue(out, out.contains("StripOffsets\tLONG\t2\t214\t222\n"));
		// A RATIONAL entry is listed with its count only, and no value.
		assertTrue(out, out.contains("XResolution\tRATIONAL\t1\n"));
		assertTrue(out, out.contains("ResolutionUnit\tSHORT\t1\t2\n"));
		// A big-endian file holds a single SHORT in the first half of the value field
		write(name, tiff(ByteOrder.BIG_ENDIAN, new int[][] {{256, 3, 1, 4}, {257, 3, 1, 2}, {258, 3, 2, 0x00100008}}, new byte[0]));
		assertEquals("ImageWidth\tSHORT\t1\t4\nImageLength\tSHORT\t1\t2\nBitsPerSample\tSHORT\t2\t16\t8\n",
			TestRun.stdout(() -> TiffReader2.main(new String[0])).replace("\r", ""));
	}

	@Test
	public void usgsTiffAnalysisDumpsBytesFromItsOffset() throws Exception
	{
		try (RandomAccessFile f = new RandomAccessFile("C:\\Users\\user\\Documents\\Data\\USGS\\3223059_DON16899933NW2013\\VA\\2013"
			+ "\\201302_virginia_state_north_va_3in_sp_cnir\\vol002\\do_n16_8999_33nw.2013.tif", "rw"))
		{
			f.seek(100040240L);
			// write(int) keeps the low 8 bits, so byte i holds i mod 256.
			for (int i = 0; i < 960; i++) f.write(i);
		}
		String[] out = TestRun.stdout(() -> UsgsTiffAnalysis.main(new String[0])).split("\r?\n");
		assertEquals(60, out.length);
		// 100040240 is 0x05F67E30, the address printed before each line of 16 bytes, so 960 bytes
		// make 60 lines.
		assertEquals("05F67E30: 00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F", out[0]);
		// The last line starts 944 bytes on: 0x05F67E30 + 0x3B0 = 0x05F681E0, and 944 mod 256 =
		// 176 = 0xB0.
		assertEquals("05F681E0: B0 B1 B2 B3 B4 B5 B6 B7 B8 B9 BA BB BC BD BE BF", out[59]);
	}

	@Test
	public void usgsTiffReaderSplitsASingleStripImageIntoBands() throws Exception
	{
		// 3 x 2 pixels of R,G,B,N bytes in one strip at 142, after BitsPerSample 8,8,8,8 at 134
		byte[] px = {10, 20, 30, 40, 11, 21, 31, 41, 12, 22, 32, 42, 50, 60, 70, 80, 51, 61, 71, 81, 52, 62, 72, (byte)255};
		// BitsPerSample's four SHORTs take bytes 134..141, so the interleaved R,G,B,N strip of 3 ×
		// 2 × 4 = 24 bytes starts at 142.
		byte[] extra = ByteBuffer.allocate(8 + px.length).order(ByteOrder.LITTLE_ENDIAN)
			.putShort((short)8).putShort((short)8).putShort((short)8).putShort((short)8).put(px).array();
		// Width 3 and height 2 as LONGs, four samples a pixel, no compression, one strip holding
		// both rows, samples interleaved.
		int[][] entries = {{256, 4, 1, 3}, {257, 4, 1, 2}, {258, 3, 4, 134}, {259, 3, 1, 1}, {262, 3, 1, 2}, {273, 4, 1, 142},
			{277, 3, 1, 4}, {278, 4, 1, 2}, {279, 4, 1, 24}, {284, 3, 1, 1}};
		write("C:\\Users\\user\\Documents\\Data\\USGS\\3222588_DON16899923NE2013\\VA\\2013\\201302_virginia_state_north_va_3in_sp_cnir"
			+ "\\vol001\\do_n16_8999_23ne.2013.tif", tiff(ByteOrder.LITTLE_ENDIAN, entries, extra));
		// The same bytes said to be 16 bits a sample, with the strip byte count a short: refused, not read as 8-bit
		entries[8] = new int[] {279, 3, 1, 24};
		// wrap shares extra's array, so this overwrites its first four shorts with 16 before the
		// second file is built.
		ByteBuffer.wrap(extra).order(ByteOrder.LITTLE_ENDIAN).putShort((short)16).putShort((short)16).putShort((short)16).putShort((short)16);
		write("C:\\Users\\user\\Documents\\Data\\USGS\\3222590_DON16899924SE2013\\VA\\2013\\201302_virginia_state_north_va_3in_sp_cnir"
			+ "\\vol001\\do_n16_8999_24se.2013.tif", tiff(ByteOrder.LITTLE_ENDIAN, entries, extra));
		String out = TestRun.stdout(() -> UsgsTiffReader.main(new String[0]));
		// The run goes on past the refused file, and the last tile name, 34SW, is also reported as
		// not read.
		assertTrue(out, out.startsWith("Starting: 23NE\nSaving\nDone: 23NE\nStarting: 24SE\n"
			+ "TiffReader.open java.io.IOException: TiffReader.open Bits per sample not 8\nFailed to read image: 24SE\n"));
		assertTrue(out, out.endsWith("Failed to read image: 34SW\n"));
		// Pixel (2,0) is strip bytes 8..11, that is 12, 22, 32, 42, so R is 12; in the same way
		// (1,1) gives G 61 and (0,0) gives B 30.
		assertArrayEquals(new int[] {12}, pixel("R23NE.png", 2, 0));
		assertArrayEquals(new int[] {61}, pixel("G23NE.png", 1, 1));
		assertArrayEquals(new int[] {30}, pixel("B23NE.png", 0, 0));
		// (byte)255 in the file comes back as 255, so samples are read unsigned.
		assertArrayEquals(new int[] {255}, pixel("N23NE.png", 2, 1));
	}

	@Test
	public void intImageAndPng1TestRoundTripPngs() throws Exception
	{
		// The expected 3 and 2 match this image's width and height; main must also leave
		// junk2.png, which is read back below.
		new IntImage(new int[][] {{1, 2, 3}, {400, 500, 65535}}, 16).write("HalfMetre.png");
		assertEquals("3\n2\n", TestRun.stdout(() -> IntImage.main(new String[0])).replace("\r", ""));
		IntImage copy = IntImage.read("junk2.png");
		assertEquals(16, copy.bitsPerSample());
		// band(0) is indexed [row][column], so [1] is the second row, with 65535 kept at 16 bits.
		assertArrayEquals(new int[] {400, 500, 65535}, copy.band(0)[1]);
		assertEquals("256 x 128\n256 x 128\n3\n\t65535\t65535\t0",
			TestRun.stdout(() -> Png1Test.main(new String[0])).replace("\r", ""));
	}

	@Test
	public void leBourgetDataCutsWindowsAcrossTiles() throws Exception
	{
		// Two genuine tiles (byte count 48,000,000) of the second row; window 0 spans x 1908..4307, y 5164..7563
		Files.createDirectories(Paths.get("P:\\IA-Bourget"));
		// This tile's pixels sit at y 4000..7999, so row 1164 and column 1908 land at (1908,
		// 5164), window 0's first pixel.
		leBourgetTile("P:\\IA-Bourget/6060_1390.tif", 1164, 1908, new byte[] {10, 20, 30});
		// This tile starts at x 4000, so the pixel lands at (4307, 7563), window 0's pixel (2399,
		// 2399).
		leBourgetTile("P:\\IA-Bourget/6065_1390.tif", 3563, 307, new byte[] {40, 50, 60});
		String out = TestRun.stdout(() -> LeBourgetData.main(new String[0]));
		// The two tiles written here go unnamed in the output, while the absent 6070_1390 is
		// named.
		assertTrue(out, !out.contains("6060_1390") && !out.contains("6065_1390") && out.contains("6070_1390"));
		// Each window is printed as index, x and y; window 4 at 12174, 3652 is the last before
		// Done.
		assertTrue(out, out.contains("0\t1908\t5164\n") && out.endsWith("4\t12174\t3652\nDone\n"));
		Raster rgb0 = ImageIO.read(new File("rgb0.png")).getRaster();
		assertArrayEquals(new int[] {10, 20, 30}, rgb0.getPixel(0, 0, (int[])null));
		assertArrayEquals(new int[] {40, 50, 60}, rgb0.getPixel(2399, 2399, (int[])null));
		assertArrayEquals(new int[] {0, 0, 0}, rgb0.getPixel(1, 0, (int[])null));
	}

	/** A sparse 4000² RGB tile at offset 512 with one set pixel. */
	static void leBourgetTile(String name, int row, int column, byte[] rgb) throws Exception
	{
		try (RandomAccessFile f = new RandomAccessFile(name, "rw"))
		{
			// Ten entries end at byte 134, well below the strip at 512; 4000 rows per strip gives
			// one strip of 4000 × 4000 × 3 = 48,000,000 bytes.
			f.write(tiff(ByteOrder.LITTLE_ENDIAN, new int[][] {{256, 3, 1, 4000}, {257, 3, 1, 4000}, {258, 3, 3, 0}, {259, 3, 1, 1},
				{262, 3, 1, 2}, {271, 2, 1, 0}, {273, 4, 1, 512}, {277, 3, 1, 3}, {278, 3, 1, 4000}, {279, 4, 1, 48000000}}, new byte[0]));
			f.setLength(512 + 48000000);
			// row*4000 + column is the pixel's index in the row-major RGB strip; 3L makes the byte
			// offset a long.
			f.seek(512 + 3L*(row*4000 + column));
			f.write(rgb);
		}
	}

	@Test
	public void usgsGroupJoinsFourTilesUntilOneIsMissing() throws Exception
	{
		// Only the first window's tiles of band G: it is written, then the next window's missing tile stops the run
		String[] names = {"23NE", "32NW", "23SE", "32SW"};
		// The tiles take values 10, 20, 30 and 40, in the order of names.
		for (int i = 0; i < 4; i++) grey("P:\\USGS\\PNG\\G" + names[i] + ".png", 5000, 5000, 10*(i + 1));
		// The run throws once it reaches a window whose tile is absent, but only after G00.png is
		// written.
		assertThrows(NullPointerException.class, () -> UsgsGroup.main(new String[0]));
		Raster g00 = ImageIO.read(new File("G00.png")).getRaster();
		assertEquals(10000, g00.getWidth());
		// Each triple is x, y and the expected value: 23NE is top left, 32NW top right, 23SE
		// bottom left and 32SW bottom right; the last two triples check the seams at 4999/5000.
		int[][] at = {{0, 0, 10}, {9999, 0, 20}, {0, 9999, 30}, {9999, 9999, 40}, {4999, 5000, 30}, {5000, 4999, 20}};
		for (int[] a : at) assertEquals(a[2], g00.getSample(a[0], a[1], 0));
	}

	@Test
	public void tidyFilesMakesThePanBandUntilATileIsMissing() throws Exception
	{
		// Tile 00 only: 0.2126·100 + 0.7152·50 + 0.0722·255 = 75.4 → 75
		String dir = "C:\\Users\\sampleuser\\Documents\\Data\\UsgsPNG/";
		grey(dir + "PR00.png", 4096, 4096, 100);
		grey(dir + "PG00.png", 4096, 4096, 50);
		grey(dir + "PB00.png", 4096, 4096, 255);
		// The NullPointerException thrown for the first absent tile still reaches assertThrows
		// through TestRun.stdout.
		assertThrows(NullPointerException.class, () -> TestRun.stdout(() -> TidyFiles.main(new String[0])));
		IntImage pan = IntImage.read(dir + "PA00.png");
		assertEquals(16, pan.bitsPerSample());
		assertEquals(4096, pan.width());
		// The band is indexed [row][column]; any pixel of the uniform tile gives the same 75.
		assertEquals(75, pan.band(0)[4095][17]);
	}
}
