/*
 * Builds the circle through three 2-D points, prints each point's distance from its centre, which
 * all equal the radius, then prints the centre.
 */
package jhg;

import jhg.math.Circle;
import jhg.math.Point2;

public class TriangleCentre {

	public static void main(String[] args) {

		Point2 p1 = Point2.of(1, 3);
		Point2 p2 = Point2.of(10,7);
		Point2 p3 = Point2.of(15,-8);
		
		Circle c = Circle.of(p1, p2, p3);
		Point2 q = c.centre();
		System.out.println(p1.minus(q).length());
		System.out.println(p2.minus(q).length());
		System.out.println(p3.minus(q).length());
		
		System.out.println(q.toString("%.3f"));
		
	}

}
