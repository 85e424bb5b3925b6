package jhg.visualise;

import java.util.ArrayList;
import java.util.List;

import jhg.math.GeometricFit;
import jhg.math.Line3D;
import jhg.math.Plane3D;
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.math.Vector2;
import jhg.math.Vector3;

public class Octant
{
	//-----------------------------------------------------------------------------------------------------------------
	// STATIC DATA
	//-----------------------------------------------------------------------------------------------------------------
	
	private final static double SCALE = 50;
	private final static Point3 origin = Point3.of(0,0,0);
	
	//-----------------------------------------------------------------------------------------------------------------
	// INSTANCE DATA
	//-----------------------------------------------------------------------------------------------------------------
	
	private Point3 c0; // Corner
	private Point3 c1;
	private Point3 c2;
	
	private Point3 e01; // Edge
	private Point3 e12;
	private Point3 e20;
	
	private Plane3D t0; // Triangle
	private Plane3D t1;
	private Plane3D t2;
	private Plane3D t3;
	
	private Transform3 transform0; // Projection
	private Transform3 transform1;
	private Transform3 transform2;
	private Transform3 transform3;
	
	private String an0; // Corner axis name
	private String an1;
	private String an2;
	
	//-----------------------------------------------------------------------------------------------------------------
	// CONSTRUCTOR
	//-----------------------------------------------------------------------------------------------------------------
	
	public Octant(int index)
	{
		// Set corner positions and axis names
		
		switch (index)
		{
			// Each case lists its corners so that c0, c1, c2 run in the same rotational sense as
			// seen from outside, which keeps the net faces consistently oriented.
			case 0:
				c0 = origin.plus(1,0,0);
				c1 = origin.plus(0,1,0);
				c2 = origin.plus(0,0,1);
				an0 = "X+";
				an1 = "Y+";
				an2 = "Z+";
				break;
			case 1:
				c0 = origin.plus(-1,0,0);
				c1 = origin.plus(0,0,1);
				c2 = origin.plus(0,1,0);
				an0 = "X-";
				an1 = "Z+";
				an2 = "Y+";
				break;
			case 2:
				c0 = origin.plus(1,0,0);
				c1 = origin.plus(0,0,1);
				c2 = origin.plus(0,-1,0);
				an0 = "X+";
				an1 = "Z+";
				an2 = "Y-";
				break;
			case 3:
				c0 = origin.plus(-1,0,0);
				c1 = origin.plus(0,-1,0);
				c2 = origin.plus(0,0,1);
				an0 = "X-";
				an1 = "Y-";
				an2 = "Z+";
				break;
			case 4:
				c0 = origin.plus(1,0,0);
				c1 = origin.plus(0,0,-1);
				c2 = origin.plus(0,1,0);
				an0 = "X+";
				an1 = "Z-";
				an2 = "Y+";
				break;
			case 5:
				c0 = origin.plus(-1,0,0);
				c1 = origin.plus(0,1,0);
				c2 = origin.plus(0,0,-1);
				an0 = "X-";
				an1 = "Y+";
				an2 = "Z-";
				break;
			case 6:
				c0 = origin.plus(1,0,0);
				c1 = origin.plus(0,-1,0);
				c2 = origin.plus(0,0,-1);
				an0 = "X+";
				an1 = "Y-";
				an2 = "Z-";
				break;
			case 7:
				c0 = origin.plus(-1,0,0);
				c1 = origin.plus(0,0,-1);
				c2 = origin.plus(0,-1,0);
				an0 = "X-";
				an1 = "Z-";
				an2 = "Y-";
				break;
				
			default:
				throw new IllegalArgumentException();
		}
		
		// Set edge positions
		
		e01 = origin.plus(c0.minus(origin).plus(c1.minus(origin)).normalised());
		e12 = origin.plus(c1.minus(origin).plus(c2.minus(origin)).normalised());
		e20 = origin.plus(c2.minus(origin).plus(c0.minus(origin)).normalised());
		
		// Set corner planes
				
		t0 = Plane3D.of(c0, e01, e20);
		t1 = Plane3D.of(c1, e12, e01);
		t2 = Plane3D.of(c2, e20, e12);
		t3 = Plane3D.of(e01, e12, e20);	
		
		// Calculate projection coordinates of e20 and e01 relative to centre of t3.
				
		double edgeLength = e01.minus(e20).length();
		double r = edgeLength / Math.sqrt(3);
		
		// Triangle vertices are placed around the centre of t3 in the projection plane, with e20
		// on the negative x axis.
		Point3 qe01 = Point3.of(0.5 * r, -0.5 * edgeLength, 0);
		Point3 qe12 = Point3.of(0.5 * r, 0.5 * edgeLength, 0);
		Point3 qe20 = Point3.of(-r, 0, 0);
		
		// Create lists of points for geometric fit
		
		List<Point3> p = new ArrayList<>(3);
		List<Point3> q = new ArrayList<>(3);
		
		p.add(e01);
		p.add(e20);
		// The third pair adds the face normal against +z so the fit also fixes which side of the
		// paper faces up.
		p.add(e01.plus(t3.normal()));
		
		q.add(qe01);
		q.add(qe20);
		q.add(qe01.plus(0,0,1));
		
		transform3 = GeometricFit.align(p,q);
		
		// Create projections for other triangles
		
		p.clear();
		q.clear();
		
		// Each outer triangle is fitted to the shared edge of the central triangle, which unfolds
		// it flat into the net.
		p.add(e20);
		p.add(e01);
		p.add(e01.plus(t0.normal()));
		
		q.add(qe20);
		q.add(qe01);
		q.add(qe01.plus(0,0,1));
		
		transform0 = GeometricFit.align(p,q);
		
		p.clear();
		q.clear();
		
		p.add(e01);
		p.add(e12);
		p.add(e12.plus(t1.normal()));
		
		q.add(qe01);
		q.add(qe12);
		q.add(qe12.plus(0,0,1));
		
		transform1 = GeometricFit.align(p,q);
		
		p.clear();
		q.clear();
		
		p.add(e12);
		p.add(e20);
		p.add(e20.plus(t2.normal()));
		
		q.add(qe12);
		q.add(qe20);
		q.add(qe20.plus(0,0,1));
		
		transform2 = GeometricFit.align(p,q);
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	// PRIVATE METHODS
	//-----------------------------------------------------------------------------------------------------------------
	
	/**
	 * Returns the coordinates of point p on the piece of paper
	 * @param p
	 * @return the coordinates of p on the paper
	 */
	private Vector2 paperLocation(Point3 p)
	{
		// Swap x and y, then scale
		Vector2 v = Vector2.of(p.y() * SCALE, p.x() * SCALE);
		
		return v;
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	// PUBLIC METHODS
	//-----------------------------------------------------------------------------------------------------------------
	
	/**
	 * Is the point given a member of the octant?
	 * 
	 * @param p Point3 to be tested
	 * @return True if p is a member of the octant, false if not.
	 */
	public boolean contains(Point3 p)
	{
		Vector3 v = p.minus(origin);
		if (v.dot(c0.minus(origin)) >= 0 && v.dot(c1.minus(origin)) >= 0 && v.dot(c2.minus(origin)) >= 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Is the point given a member of the octant with the given margin?
	 * 
	 * @param p Point3 to be tested
	 * @return True if p is a member of the octant within the given margin, false if not.
	 */
	public boolean contains(Point3 p, double margin)
	{
		// The vector is normalised so the margin acts as a cosine tolerance; a point at the origin
		// gives NaN and returns false.
		Vector3 v = p.minus(origin).normalised();
		if (v.dot(c0.minus(origin)) >= -margin && v.dot(c1.minus(origin)) >= -margin && v.dot(c2.minus(origin)) >= -margin)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public Vector2 map2D(Point3 p)
	{
		// Map the ray, defined by the body centre and the camera position to the appropriate face
		// of the net.
		
		Line3D line = Line3D.of(origin, p);
		
		Point3 v0 = t0.intersection(line);
		Point3 v1 = t1.intersection(line);
		Point3 v2 = t2.intersection(line);
		Point3 v3 = t3.intersection(line);
		
		double d0 = v0.distanceFrom(origin);
		double d1 = v1.distanceFrom(origin);
		double d2 = v2.distanceFrom(origin);
		double d3 = v3.distanceFrom(origin);
		
		// Don't check whether intersection point is in triangle, as triangle is an infinite plane and so all points are on the plane.
		
		Point3 q; // Point in projection plane
		
		// The nearest plane hit along the ray from the origin is the face the ray crosses first,
		// checked in the order t0, t1, t2, then t3.
		if (d0 < d3)
		{
			q = transform0.transform(v0);
		}
		else if (d1 < d3)
		{
			q = transform1.transform(v1);
		}
		else if (d2 < d3)
		{
			q = transform2.transform(v2);
		}
		else
		{
			q = transform3.transform(v3);
		}

		return paperLocation(q);
	}
	
	public Vector2 netBoundary(int index)
	{
		// Add in some multiple of 6 to ensure positive index
		int i = (index + 6000) % 6;
		
		switch (i)
		{
			case 0:
				return map2D(c0);
			case 1:
				return map2D(e01);
			case 2:
				return map2D(c1);
			case 3:
				return map2D(e12);
			case 4:
				return map2D(c2);
			case 5:
				return map2D(e20);			
		}
		return null;		
	}
	
	public String cornerLabel(int index)
	{
		// Add in some multiple of 3 to ensure positive index
		int i = (index + 3000) % 3;
		
		switch (i)
		{
			case 0:
				return an0;
			case 1:
				return an1;
			case 2:
				return an2;
			}
		return null;		
	}
}
