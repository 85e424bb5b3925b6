package jhg.mtf20161107;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

import jhg.TestRun;

public class QslMtfTest
{
	/** A CSV of rows f, a0 + b0 f, a1 + b1 f ... for f from 0 to the end in the step; a header line if one is given */
	private static void csv (String name, String header, double end, double step, double... ab) throws Exception
	{
		final StringBuilder s = new StringBuilder (header == null ? "" : header + "\n");
		// Steps of 2 and 10 add exactly in doubles, so the end value is always included: 0 to 10
		// by 2 gives 6 rows.
		for (double f=0; f<=end; f+=step)
		{
			s.append (f);
			for (int i=0; i<ab.length; i+=2) s.append (",").append (ab[i] + ab[i + 1] * f);
			s.append ("\n");
		}
		TestRun.write (name, s.toString());
	}

	private static String line (String name, int index) throws Exception
	{
		final List<String> lines = Files.readAllLines (Paths.get (name));
		// Index 0 is the header, so index 5 is the 4/mm row.
		return lines.get (index);
	}

	@Test
	public void qslMtf() throws Exception
	{
		// Straight-line curves to 10/mm, which the spline resampling at 1/mm keeps straight
		final String d = "P:\\Northwind\\Technical\\Design\\Alex Sample\\SystemMTF_20161107\\";
		csv (d + "PANoptDiff.csv", "f,alt,act", 10, 2, 1, -0.05, 1, -0.025);
		csv (d + "PANoptALT.csv", "f,m", 10, 2, 1, -0.04);
		csv (d + "PANoptACT.csv", "f,m", 10, 2, 1, -0.02);
		csv (d + "ALTdetPAN.csv", null, 10, 2, 0.5, 0);
		csv (d + "ACTdetPAN.csv", null, 10, 2, 1, -0.01);
		csv (d + "ALTsystemPAN.csv", null, 10, 2, 0.2, 0);
		csv (d + "ACTsystemPAN.csv", null, 10, 2, 0.3, 0);
		csv (d + "VideooptDiff.csv", "f,alt,act", 10, 2, 1, -0.05, 1, -0.025);
		// One file on Windows, whose names differ only in case
		csv (d + "VideooptRed.csv", "f,alt,act", 10, 2, 0.9, 0, 0.7, 0);
		// Both files hold the same values, so the result is the same whichever write the file
		// system keeps.
		csv (d + "Videooptred.csv", "f,alt,act", 10, 2, 0.9, 0, 0.7, 0);
		csv (d + "ALTdetVideo.csv", "f,m", 10, 2, 0.6, 0);
		csv (d + "ACTdetVideo.csv", "f,m", 10, 2, 0.9, 0);
		csv (d + "ZeissLens.csv", null, 10, 2, 0.8, 0);
		csv (d + "ALTsystemVideo.csv", null, 10, 2, 0.25, 0);
		csv (d + "ACTsystemVideo.csv", null, 10, 2, 0.35, 0);
		assertEquals (String.format ("Done%n"), TestRun.stdout (() -> QslMtf.main (new String[0])));
		// At 4/mm: diffraction, optical, optical x detector, system; the video detector is taken through the lens (0.6 /
		// 0.8, and 0.9 / 0.8 capped at 1)
		assertEquals ("4.00000,0.800000,0.840000,0.420000,0.200000", line (d + "PanAlt.csv", 5));
		// The detector 1 - 0.01·4 = 0.96 times the optical 0.92 gives 0.8832.
		assertEquals ("4.00000,0.900000,0.920000,0.883200,0.300000", line (d + "PanAct.csv", 5));
		// The detector 0.6 / 0.8 = 0.75 times the optical 0.9 gives 0.675.
		assertEquals ("4.00000,0.800000,0.900000,0.675000,0.250000", line (d + "VideoAlt.csv", 5));
		assertEquals ("4.00000,0.900000,0.700000,0.700000,0.350000", line (d + "VideoAct.csv", 5));
		assertEquals ("9.00000,0.550000,0.640000,0.320000,0.200000", line (d + "PanAlt.csv", 10));

		// The Zeiss lens and the Pan Act detector ending at 6/mm end the tables that they enter there: header and 0 to 5/mm
		csv (d + "ACTdetPAN.csv", null, 6, 2, 1, -0.01);
		csv (d + "ZeissLens.csv", null, 6, 2, 0.8, 0);
		assertEquals (String.format ("Done%n"), TestRun.stdout (() -> QslMtf.main (new String[0])));
		assertEquals (7, Files.readAllLines (Paths.get (d + "PanAct.csv")).size());
		// Pan Alt takes neither the Pan Act detector nor the lens, so it keeps its header and 0 to
		// 9/mm.
		assertEquals (11, Files.readAllLines (Paths.get (d + "PanAlt.csv")).size());
		assertEquals (7, Files.readAllLines (Paths.get (d + "VideoAlt.csv")).size());
		// Values before the new end are the same as on the first run.
		assertEquals ("4.00000,0.800000,0.900000,0.675000,0.250000", line (d + "VideoAlt.csv", 5));
	}

	@Test
	public void qslMtf2() throws Exception
	{
		final String d = "P:\\Acme\\Technical\\Design\\Jane Doe\\SystemMTF_20161114\\";
		for (String band : new String[] {"pan", "video"})
		{
			final StringBuilder s = new StringBuilder ("Polychromatic Diffraction MTF\n\nFile : C:\\lens\\10.4.3 " + band + ".ZMX\nTitle: lens\nDate : 14/11/2016\n\n\n\n\n\n\nField: 0.0000 mm\nSpatial frequency\tTangential\tSagittal\n");
			for (int f=0; f<=100; f+=10) s.append (f + "\t" + (1 - f / 200.0) + "\t" + (1 - f / 400.0) + "\n");
			TestRun.write (d + "inputData\\10.4.3 " + band + ".TXT", s.toString());
		}
		csv (d + "inputData\\panOptAlt.csv", null, 100, 10, 1, -0.004);
		csv (d + "inputData\\panOptAct.csv", null, 100, 10, 1, -0.002);
		csv (d + "inputData\\ALTdetPAN.csv", null, 100, 10, 0.5, 0);
		csv (d + "inputData\\ACTdetPAN.csv", null, 100, 10, 0.6, 0);
		// The Pan Alt system curve ends at 80/mm, so its table does too
		csv (d + "inputData\\ALTsystemPAN.csv", null, 80, 10, 0.2, 0);
		csv (d + "inputData\\ACTsystemPAN.csv", null, 100, 10, 0.3, 0);
		csv (d + "inputData\\videoOpt.csv", null, 100, 10, 0.9, 0);
		csv (d + "inputData\\detVideo.csv", "f,m", 100, 10, 0.8, 0);
		csv (d + "inputData\\ALTsystemVideo.csv", null, 100, 10, 0.25, 0);
		csv (d + "inputData\\ACTsystemVideo.csv", null, 100, 10, 0.35, 0);
		assertEquals (String.format ("Done%n"), TestRun.stdout (() -> QslMtf2.main (new String[0])));
		// Sample 50 of 100: tangential diffraction for Alt, sagittal for Act
		assertEquals ("40.0000,0.800000,0.840000,0.420000,0.200000", line (d + "panAlt.csv", 51));
		// Pan Act uses the sagittal 1 - 50/400 = 0.875, with optical 0.9 and 0.9 x 0.6 = 0.54.
		assertEquals ("50.0000,0.875000,0.900000,0.540000,0.300000", line (d + "panAct.csv", 51));
		assertEquals ("50.0000,0.750000,0.900000,0.720000,0.250000", line (d + "videoAlt.csv", 51));
		// At 100/mm the tangential value is 0.5 and the sagittal 0.75, so Video Act takes the
		// sagittal.
		assertEquals ("100.000,0.750000,0.900000,0.720000,0.350000", line (d + "videoAct.csv", 101));
	}
}
