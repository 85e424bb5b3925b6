package jhg;

import jhg.math.Point2;
import jhg.math.Vector2;

/*
 * Work out the positions of the holes in the support for the S1 hot box.
 * 
 */
public class S1HotBoxSupport {
	public static void main(String[] args) {
		double pinHoleY = 250.0;
		double pinHoleFromLappedSurface = 171.703;
		double frontFromLappedSurface = 16.0;
		// Negative x because the pin hole lies behind the front face; -(171.703 + 16.0) =
		// -187.703.
		double pinHoleX = -(pinHoleFromLappedSurface + frontFromLappedSurface);
		Point2 pinhole = Point2.of(pinHoleX, pinHoleY);
		System.out.println(pinhole.toString("%.3f"));
		
		// Detector tilt of 7 degrees.
		double detectorAngle = Math.PI * 7.0 / 180.0;
		
		double sin = Math.sin(detectorAngle);
		double cos = Math.cos(detectorAngle);
		
		// Detector axes rotated by 7 degrees; up and right stay perpendicular unit vectors.
		Vector2 up = Vector2.of(sin, cos);
		Vector2 right = Vector2.of(cos, -sin);
		
		double detectorAboveBoard = 9.115;
		double boardThickeness = 2.4;
		// The distance 2.4 + 9.115 = 11.515 is taken along the tilted right direction.
		double detectorOffset = boardThickeness + detectorAboveBoard;
		
		Point2 boardPoint = pinhole.minus(right.multipliedBy(detectorOffset));
		System.out.println(boardPoint.toString("%.3f"));

		double supportOffset = 96.995; // board to support
		Point2 supportPoint = boardPoint.minus(up.multipliedBy(supportOffset));
		System.out.println(supportPoint.toString("%.3f"));

		// Holes are in pairs 8 mm apart, at two offsets along the support.
		Point2 hole1 = supportPoint.minus(up.multipliedBy(4.0)).plus(right.multipliedBy(12.799999999999997));
		// Subtracting a negative offset moves the hole 4 mm up, so each pair straddles the support
		// line 8 mm apart.
		Point2 hole2 = supportPoint.minus(up.multipliedBy(-4.0)).plus(right.multipliedBy(12.799999999999997));
		Point2 hole3 = supportPoint.minus(up.multipliedBy(4.0)).plus(right.multipliedBy(52.8));
		Point2 hole4 = supportPoint.minus(up.multipliedBy(-4.0)).plus(right.multipliedBy(52.8));
		
		System.out.println();
		System.out.println(hole1.toString("%.3f"));
		System.out.println(hole2.toString("%.3f"));
		System.out.println(hole3.toString("%.3f"));
		System.out.println(hole4.toString("%.3f"));
	}
}
