/*
 * Fits an affine map from nominal stage positions to sphere centres measured at those positions,
 * then writes it as a 3x4 matrix with its translation shifted. Each of the three static methods
 * follows the same steps. It loads a measurement set and fits a sphere to each of nine named
 * measurements. It maps the centres through a transform built from two files and solves a
 * least-squares fit over eight point pairs, keeping the largest residual for the output header.
 * The sphere given radius 4 is left out of the fit and is used only to offset the translation.
 */
package jhg;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jhg.alignment.task.Transform3DIO;
import jhg.math.MatrixMN;
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.math.VectorN;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;
import lombok.SneakyThrows;

public class EnsembleAxes {

	/**
	 * SneakyThrows lets any checked exception raised in the body escape without a throws clause,
	 * so a failed load ends the program with that exception.
	 */
	@SneakyThrows
	public static void main(String[] args) {
		// Load data set
		Point3[] aerotechPoints = new Point3[9];
		// Entries 0-3 and 4-7 trace the same 50 by 50 square in y and z at the two x ends; the fit
		// reads entries 0 to 7 in this order and pairs each with the sphere centre at the same
		// list index.
		aerotechPoints[0] = Point3.of(0.000, 0, 0);
		aerotechPoints[1] = Point3.of(0.000, 50, 0);
		aerotechPoints[2] = Point3.of(0.000, 50, 50);
		aerotechPoints[3] = Point3.of(0.000, 0, 50);
		aerotechPoints[4] = Point3.of(300.001, 0, 0);
		aerotechPoints[5] = Point3.of(300.001, 50, 0);
		aerotechPoints[6] = Point3.of(300.001, 50, 50);
		aerotechPoints[7] = Point3.of(300.001, 0, 50);
		aerotechPoints[8] = Point3.of(300.000, 0, 50);
		
		// I'm thinking we have: sphere 1~4 are the lowest X, 5~8 are the highest X
		
		String path = "./testdata/20150130 - ALL faro measurements/Star generator/aerotech mapping.txt";
		
		// Measurements are looked up below by the names "Sphere 1" to "Sphere 9", so the file must
		// contain all nine.
		MeasurementSet faroSet = Cam2ExportFile.load(path);
		
		// List index i-1 holds the centre of sphere i; sphere 9 is fitted with radius 4 and the
		// others with 12.7, and the last argument is passed through unchanged.
		List<Point3> centres = new ArrayList<>(9);
		for (int i = 1; i <= 9; i++) {
			String name = String.format("Sphere %d", i);
			double radius = (i != 9) ? 12.7 : 4;
			MeasuredSphere sphere = MeasuredSphere.from(faroSet.get(name), radius, 0.1);
			centres.add(sphere.sphere().centre());
		}
		
		// Starts as null only to satisfy definite assignment; the catch returns, so any later use
		// sees a value.
		Transform3 faroToImagerTransform = null;
		{
			FileReader reader;
			try {
				reader = new FileReader("./testdata/transform/Imager1_FaroToReference.txt");
				Transform3 faroToReferenceTransform = Transform3DIO.readFrom(reader);
				reader.close();
				
				reader = new FileReader("./testdata/transform/Imager1_ReferenceToImager.txt");
				Transform3 referenceToImagerTransform = Transform3DIO.readFrom(reader);
				reader.close();
				
				// The two transforms read from file are combined into one, which is then applied
				// to every centre, so the fit and the offset below work in the frame of that
				// combined transform.
				faroToImagerTransform = referenceToImagerTransform.multipliedBy(faroToReferenceTransform);
			} catch (IOException ex) {
				System.out.println(ex.getMessage());
				return;
			}
		}
		
		// All nine centres are mapped, including the small sphere that is used later for the
		// offset.
		centres = faroToImagerTransform.transform(centres);
		
		// Calculate least-squares fit
		double[][] measured = new double[4][8];
		double[][] nominal = new double[4][8];
		for (int i = 0; i < 8; i++) {
			Point3 targetPoint = aerotechPoints[i];
			Point3 centrePoint = centres.get(i);

			// Prints each nominal point beside its mapped centre so the pairing can be checked by
			// eye.
			System.out.printf("%s\t%s%n", targetPoint.toString("%.3f"), centrePoint.toString("%.3f"));

			measured[0][i] = centrePoint.x();
			measured[1][i] = centrePoint.y();
			measured[2][i] = centrePoint.z();
			measured[3][i] = 1.0;

			nominal[0][i] = targetPoint.x();
			nominal[1][i] = targetPoint.y();
			nominal[2][i] = targetPoint.z();
			nominal[3][i] = 1.0;
		}

		// Builds Q times P transpose, each entry a sum over the eight pairs, with Q the measured
		// columns and P the nominal columns.
		double[][] qpt = new double[4][4];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 8; j++) {
				for (int k = 0; k < 4; k++) {
					qpt[i][k] += measured[i][j] * nominal[k][j];
				}
			}
		}

		// Builds P times P transpose; for example ppt[3][3] is 8, the count of pairs, and
		// ppt[0][3] is 4 times 300.001, or 1200.004. It is invertible only when the nominal points
		// are not all coplanar, which holds here because they span both x ends and 50 in y and z.
		double[][] ppt = new double[4][4];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 8; j++) {
				for (int k = 0; k < 4; k++) {
					ppt[i][k] += nominal[i][j] * nominal[k][j];
				}
			}
		}

		MatrixMN pptMatrix = MatrixMN.of(ppt);
		double[][] pptInverse = pptMatrix.inverse().elements();

		// T equals Q P^T (P P^T)^-1, the normal-equation solution that minimises the summed
		// squared distances between T applied to each nominal point and its centre. Because row 3
		// of Q equals row 3 of P, row 3 of T comes out as 0, 0, 0, 1 up to rounding.
		double[][] transform = new double[4][4];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				for (int k = 0; k < 4; k++) {
					transform[i][k] += qpt[i][j] * pptInverse[j][k];
				}
			}
		}

		MatrixMN aerotechToFaro = MatrixMN.of(transform);

		// Largest Euclidean distance, over the eight fitted pairs, between a centre and the fitted
		// map of its nominal point; it is taken before the offset below is applied.
		double maxFitError = 0;
		for (int i = 0; i < 8; i++) {
			double[] homogeneous = new double[4];
			homogeneous[0] = aerotechPoints[i].x();
			homogeneous[1] = aerotechPoints[i].y();
			homogeneous[2] = aerotechPoints[i].z();
			homogeneous[3] = 1.0;

			VectorN aerotech = VectorN.of(homogeneous);

			VectorN mapped = aerotechToFaro.multipliedBy(aerotech);
			Vector3 fitError = centres.get(i).minus(Point3.of(mapped.element(0), mapped.element(1), mapped.element(2)));

			maxFitError = Math.max(maxFitError, fitError.length());
		}
		
		System.out.println(maxFitError);

		// Shift the translation by the offset from sphere 8 to sphere 9
		Point3 c8 = centres.get(7);
		Point3 c9 = centres.get(8);

		// Vector from centre 8 to centre 9, both already in the combined frame.
		Vector3 offset = c9.minus(c8);

		// Adding it to the translation column moves every mapped point by the same vector, so a
		// nominal position the fit placed at sphere 8's centre now lands at sphere 9's centre.
		transform[0][3] += offset.x();
		transform[1][3] += offset.y();
		transform[2][3] += offset.z();

		// The writer is closed by try-with-resources; a write failure prints a message and the
		// method ends without rethrowing.
		try (FileWriter writer = new FileWriter("./testdata/transform/imager1_AreotechToImager.txt")) {
			writer.append(String.format("! imager2_AreotechToImager.txt%n"));
			writer.append(String.format("! Maximum error in transformed points: %.3f%n", maxFitError));
			// Only rows 0 to 2 are written, as comma-separated values with six decimals, since row
			// 3 is the fixed 0, 0, 0, 1 row.
			for (int i = 0; i < 3; i++) {
				writer.append(String.format("%.6f", transform[i][0]));
				for (int j = 1; j < 4; j++) {
					writer.append(String.format(", %.6f", transform[i][j]));
				}

				writer.append(String.format("%n"));
			}
		} catch (IOException ex) {
			System.out.println("Failed to create output file");
		}
	}
	
	/**
	 * Runs the same steps as main with other inputs, but here sphere 5 carries radius 4, so it is
	 * skipped in the fit and supplies the offset.
	 */
	@SneakyThrows
	public static void main2(String[] args) {
		// Load data set
		Point3[] aerotechPoints = new Point3[9];
		// Entries 0 to 3 lie at x 0 and entries 5 to 8 at x 300.001; entry 4 is never read by the
		// fit or error loops.
		aerotechPoints[0] = Point3.of(0, 0.001, 0);
		aerotechPoints[1] = Point3.of(0, 50, 0);
		aerotechPoints[2] = Point3.of(0, 50, 50);
		aerotechPoints[3] = Point3.of(0, -0.001, 50);
		aerotechPoints[4] = Point3.of(0, -0.001, 50);
		aerotechPoints[5] = Point3.of(300.001, 0, 50);
		aerotechPoints[6] = Point3.of(300.001, 50, 50);
		aerotechPoints[7] = Point3.of(300.001, 50, 0);
		aerotechPoints[8] = Point3.of(300.001, 0, 0);
		
		String path = "./testdata/Faro20141014/E3/E3 2014-10-14.txt";
		
		MeasurementSet faroSet = Cam2ExportFile.load(path);
		
		List<Point3> centres = new ArrayList<Point3>(9);
		for (int i = 1; i <= 9; i++) {
			String name = String.format("Sphere %d", i);
			// Sphere 5 is the one fitted with radius 4 in this data set.
			double radius = (i != 5) ? 12.7 : 4;
			MeasuredSphere sphere = MeasuredSphere.from(faroSet.get(name), radius, 0.1);
			centres.add(sphere.sphere().centre());
		}
		
		Transform3 faroToImagerTransform = null;
		{
			FileReader reader;
			try {
				reader = new FileReader("./testdata/transform/20141020_114116_FaroToReference.txt");
				Transform3 faroToReferenceTransform = Transform3DIO.readFrom(reader);
				reader.close();
				
				reader = new FileReader("./testdata/transform/20141020_155956_ReferenceToImager.txt");
				Transform3 referenceToImagerTransform = Transform3DIO.readFrom(reader);
				reader.close();
				
				faroToImagerTransform = referenceToImagerTransform.multipliedBy(faroToReferenceTransform);
			} catch (IOException ex) {
				System.out.println(ex.getMessage());
				return;
			}
		}
		
		centres = faroToImagerTransform.transform(centres);
		
		// Calculate least-squares fit
		double[][] measured = new double[4][8];
		double[][] nominal = new double[4][8];
		for (int i = 0; i < 8; i++) {
			// Skips list index 4 so the eight fit columns come from indices 0-3 and 5-8; for
			// example i 4 reads index 5 and i 7 reads index 8.
			int index = i;
			if (index >= 4) {
				index++;
			}
			
			Point3 targetPoint = aerotechPoints[index];
			Point3 centrePoint = centres.get(index);

			System.out.printf("%s\t%s%n", targetPoint.toString("%.3f"), centrePoint.toString("%.3f"));

			measured[0][i] = centrePoint.x();
			measured[1][i] = centrePoint.y();
			measured[2][i] = centrePoint.z();
			measured[3][i] = 1.0;

			nominal[0][i] = targetPoint.x();
			nominal[1][i] = targetPoint.y();
			nominal[2][i] = targetPoint.z();
			nominal[3][i] = 1.0;
		}

		double[][] qpt = new double[4][4];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 8; j++) {
				for (int k = 0; k < 4; k++) {
					qpt[i][k] += measured[i][j] * nominal[k][j];
				}
			}
		}

		double[][] ppt = new double[4][4];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 8; j++) {
				for (int k = 0; k < 4; k++) {
					ppt[i][k] += nominal[i][j] * nominal[k][j];
				}
			}
		}

		MatrixMN pptMatrix = MatrixMN.of(ppt);
		double[][] pptInverse = pptMatrix.inverse().elements();

		double[][] transform = new double[4][4];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				for (int k = 0; k < 4; k++) {
					transform[i][k] += qpt[i][j] * pptInverse[j][k];
				}
			}
		}

		MatrixMN aerotechToFaro = MatrixMN.of(transform);

		double maxFitError = 0;
		for (int i = 0; i < 8; i++) {
			// Uses the same index skip as the fit loop so the error covers exactly the fitted
			// pairs.
			int index = i;
			if (index >= 4) {
				index++;
			}
			
			double[] homogeneous = new double[4];
			homogeneous[0] = aerotechPoints[index].x();
			homogeneous[1] = aerotechPoints[index].y();
			homogeneous[2] = aerotechPoints[index].z();
			homogeneous[3] = 1.0;

			VectorN aerotech = VectorN.of(homogeneous);

			VectorN mapped = aerotechToFaro.multipliedBy(aerotech);
			Vector3 fitError = centres.get(index).minus(Point3.of(mapped.element(0), mapped.element(1), mapped.element(2)));

			maxFitError = Math.max(maxFitError, fitError.length());
		}
		
		System.out.println(maxFitError);

		// Shift the translation by the offset from sphere 4 to sphere 5
		Point3 c3 = centres.get(3);
		Point3 c4 = centres.get(4);

		// Offset from sphere 4 (index 3) to sphere 5 (index 4), added to the translation in the
		// same way as in main.
		Vector3 offset = c4.minus(c3);

		transform[0][3] += offset.x();
		transform[1][3] += offset.y();
		transform[2][3] += offset.z();

		// Same three-row layout as main, written to a different file.
		try (FileWriter writer = new FileWriter("./testdata/transform/imager3_AreotechToImagerTEST.txt")) {
			writer.append(String.format("! imager3_AreotechToImager.txt%n"));
			writer.append(String.format("! Maximum error in transformed points: %.3f%n", maxFitError));
			for (int i = 0; i < 3; i++) {
				writer.append(String.format("%.6f", transform[i][0]));
				for (int j = 1; j < 4; j++) {
					writer.append(String.format(", %.6f", transform[i][j]));
				}

				writer.append(String.format("%n"));
			}
		} catch (IOException ex) {
			System.out.println("Failed to create output file");
		}
	}

	/**
	 * Same steps as main with the nominal points reversed in x, a 0.05 value passed to the sphere
	 * fit, and no console output; the maximum error still goes into the file header.
	 */
	@SneakyThrows
	public static void main1(String[] args) {

		// Load data set

		Point3[] aerotechPoints = new Point3[9];
		// Entries 0-3 lie at x 300 and entries 4-7 at x -0.001, again paired with list indices 0
		// to 7.
		aerotechPoints[0] = Point3.of(300, 0.001, 0);
		aerotechPoints[1] = Point3.of(300, 50, 0);
		aerotechPoints[2] = Point3.of(300, 50, 50);
		aerotechPoints[3] = Point3.of(300, 0, 50);
		aerotechPoints[4] = Point3.of(-0.001, 0, 50);
		aerotechPoints[5] = Point3.of(-0.001, 50, 50);
		aerotechPoints[6] = Point3.of(-0.001, 50, 0);
		aerotechPoints[7] = Point3.of(-0.001, 0, 0);
		aerotechPoints[8] = Point3.of(-0.001, 0, 0);

		String path = "./testdata/Faro20140924/20140924 - ensemble.txt";

		MeasurementSet faroSet = Cam2ExportFile.load(path);

		List<Point3> centres = new ArrayList<>(9);
		for (int i = 1; i <= 9; i++) {
			String name = String.format("Sphere %d", i);
			double radius = (i != 9) ? 12.7 : 4;
			MeasuredSphere sphere = MeasuredSphere.from(faroSet.get(name), radius, 0.05);
			centres.add(sphere.sphere().centre());
		}

		Transform3 faroToImagerTransform = null;
		{
			FileReader reader;
			try {
				reader = new FileReader("./testdata/transform/20140805_164553_FaroToReference.txt");
				Transform3 faroToReferenceTransform = Transform3DIO.readFrom(reader);
				reader.close();

				reader = new FileReader("./testdata/transform/20140725_075622_ReferenceToImager.txt");
				Transform3 referenceToImagerTransform = Transform3DIO.readFrom(reader);
				reader.close();

				faroToImagerTransform = referenceToImagerTransform.multipliedBy(faroToReferenceTransform);
			} catch (IOException ex) {
				System.out.println(ex.getMessage());
				return;
			}
		}

		centres = faroToImagerTransform.transform(centres);

		// Calculate least-squares fit
		double[][] measured = new double[4][8];
		double[][] nominal = new double[4][8];
		for (int i = 0; i < 8; i++) {
			Point3 targetPoint = aerotechPoints[i];
			Point3 centrePoint = centres.get(i);

			measured[0][i] = centrePoint.x();
			measured[1][i] = centrePoint.y();
			measured[2][i] = centrePoint.z();
			measured[3][i] = 1.0;

			nominal[0][i] = targetPoint.x();
			nominal[1][i] = targetPoint.y();
			nominal[2][i] = targetPoint.z();
			nominal[3][i] = 1.0;
		}

		double[][] qpt = new double[4][4];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 8; j++) {
				for (int k = 0; k < 4; k++) {
					qpt[i][k] += measured[i][j] * nominal[k][j];
				}
			}
		}

		double[][] ppt = new double[4][4];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 8; j++) {
				for (int k = 0; k < 4; k++) {
					ppt[i][k] += nominal[i][j] * nominal[k][j];
				}
			}
		}

		MatrixMN pptMatrix = MatrixMN.of(ppt);
		double[][] pptInverse = pptMatrix.inverse().elements();

		double[][] transform = new double[4][4];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				for (int k = 0; k < 4; k++) {
					transform[i][k] += qpt[i][j] * pptInverse[j][k];
				}
			}
		}

		MatrixMN aerotechToFaro = MatrixMN.of(transform);

		// Computed here only for the header line, since this method prints nothing.
		double maxFitError = 0;
		for (int i = 0; i < 8; i++) {
			double[] homogeneous = new double[4];
			homogeneous[0] = aerotechPoints[i].x();
			homogeneous[1] = aerotechPoints[i].y();
			homogeneous[2] = aerotechPoints[i].z();
			homogeneous[3] = 1.0;

			VectorN aerotech = VectorN.of(homogeneous);

			VectorN mapped = aerotechToFaro.multipliedBy(aerotech);
			Vector3 fitError = centres.get(i).minus(Point3.of(mapped.element(0), mapped.element(1), mapped.element(2)));

			maxFitError = Math.max(maxFitError, fitError.length());
		}

		// Shift the translation by the offset from sphere 8 to sphere 9
		Point3 c7 = centres.get(7);
		Point3 c8 = centres.get(8);

		// Offset from sphere 8 (index 7) to sphere 9 (index 8).
		Vector3 offset = c8.minus(c7);

		transform[0][3] += offset.x();
		transform[1][3] += offset.y();
		transform[2][3] += offset.z();

		try (FileWriter writer = new FileWriter("./testdata/transform/imager3_AreotechToImager.txt")) {
			writer.append(String.format("! imager3_AreotechToImager.txt%n"));
			writer.append(String.format("! Maximum error in transformed points: %.3f%n", maxFitError));
			for (int i = 0; i < 3; i++) {
				writer.append(String.format("%.6f", transform[i][0]));
				for (int j = 1; j < 4; j++) {
					writer.append(String.format(", %.6f", transform[i][j]));
				}

				writer.append(String.format("%n"));
			}
		} catch (IOException ex) {
			System.out.println("Failed to create output file");
		}
	}
}
