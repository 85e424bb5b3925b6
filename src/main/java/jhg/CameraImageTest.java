/*
 * Fits a spot model to each of a fixed list of test images and writes three CSV files for each
 * image. process loads the image, fits the model around the image centre and times the fit. It
 * then evaluates the model with the returned parameters over a square window and writes the image,
 * model and difference values, one pixel per row.
 */
package jhg;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalTime;

import jhg.alignment.camera.CameraImage;
import jhg.alignment.camera.CameraImageProperties;
import jhg.alignment.camera.SpotModel1;
import jhg.math.Point2;

public class CameraImageTest {

	public static void main(String[] args) {
		String path = "./testdata/camera/";
		String[] name = new String[] {"spot.bmp", "Spot2.png", "Star00000.png", "Star00001.png", "Star00003.png"};
		
		for (int i = 0; i < name.length; i++) { process(path + name[i]); }
		
		System.out.println("Done");
	}
	
	public static void process(String fullName) {
		
		// Load image
		CameraImage image = CameraImage.load(fullName);
		// An image that fails to load is skipped, and main moves on to the next name.
		if (image == null) return;
		
		Point2 spotCentre = image.centre();
		CameraImageProperties properties = image.pixelProperties();
		SpotModel1 spotModel = new SpotModel1();
		
		int extractSize = 64;
				
		System.out.println(fullName);
		long startTime = LocalTime.now().toNanoOfDay();
		double[] modelParameters = image.fitSpot(spotModel, spotCentre, properties, extractSize);
		// Nanoseconds divided by 1000, so the printed duration is in microseconds.
		long duration = (LocalTime.now().toNanoOfDay() - startTime)/1000;
		System.out.println("Duration: " + duration);

		// Generate spot model and save output files to CSV
		String csvName = fullName.subSequence(0, fullName.lastIndexOf('.', fullName.length())) + ".csv";
		String csvModelName = fullName.subSequence(0, fullName.lastIndexOf('.', fullName.length())) + "_model.csv";
		String csvDiffName = fullName.subSequence(0, fullName.lastIndexOf('.', fullName.length())) + "_difference.csv";
		try (BufferedWriter sw = new BufferedWriter(new FileWriter(new File(csvName)));
			 BufferedWriter mw = new BufferedWriter(new FileWriter(new File(csvModelName)));
		     BufferedWriter dw = new BufferedWriter(new FileWriter(new File(csvDiffName)))
		    ) {
			
			int cx = (int)Math.round(spotCentre.x());
			int cy = (int)Math.round(spotCentre.y());

			// Write data to CSV
			for (int y = Math.max(0, cy - extractSize); y < Math.min(image.height(), cy + extractSize); y++) {
				for (int x = Math.max(0, cx - extractSize); x < Math.min(image.width(), cx + extractSize); x++) {
					double sv = image.value(x, y);
					double mv = spotModel.value(modelParameters, x, y);
					double dv = sv - mv;
					
					sw.write(String.format("%d,%d,%f%n", x, y, sv));
					mw.write(String.format("%d,%d,%f%n", x, y, mv));
					dw.write(String.format("%d,%d,%f%n", x, y, dv));
				}
			}
        } catch (IOException e) { 
            System.err.format("Output error: %s%n", e);
        }

		
	}
	

}
