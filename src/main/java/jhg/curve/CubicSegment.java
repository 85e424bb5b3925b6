package jhg.curve;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jhg.math.Point2;
import jhg.math.Transform2;
import jhg.math.Vector2;

final public class CubicSegment extends CurveSegment
{
	private final Point2 p1,p2;
	private final Point2 p0=start,e=end;

	public final Point2 controlPoint1() { return p1; }
	public final Point2 controlPoint2() { return p2; }

	public CubicSegment(Point2 startPoint, Point2 controlPoint1, Point2 controlPoint2, Point2 endPoint)
	{
		super(startPoint,endPoint);
		this.p1=controlPoint1;
		this.p2=controlPoint2;
	}

	@Override public CurveSegment copy(Point2 startPoint, Point2 endPoint)
	{
		return new CubicSegment(startPoint,p1,p2,endPoint);
	}

	@Override public Point2 lastControlPoint() { return p2; }

	//The value of the Bezier curve at parameter t.  
	@Override public final Point2 value(double t)
	{
		// The end cases return the stored points so callers get the exact endpoints rather than
		// rounded values.
		if (t==0.0) return p0;
		if (t==1.0) return e;

		double s=1-t;	
		double b0=s*s*s,b1=3*s*s*t,b2=3*s*t*t,b3=t*t*t;
		double x=b0*p0.x()+b1*p1.x()+b2*p2.x()+b3*e.x();
		double y=b0*p0.y()+b1*p1.y()+b2*p2.y()+b3*e.y();
		return Point2.of(x,y);
	}

	@Override public final Vector2 tangent(double t)
	{
		double v01x=p1.x()-p0.x();
		double v01y=p1.y()-p0.y();

		// At t=0 the derivative reduces to 3*(p1-p0), and at t=1 to 3*(e-p2).
		if (t==0.0) return Vector2.of(3*v01x,3*v01y);

		double v23x=e.x()-p2.x();
		double v23y=e.y()-p2.y();

		if (t==1.0) return Vector2.of(3*v23x,3*v23y);

		double s=1-t;
		double b0=3*s*s,b1=6*s*t,b2=3*t*t;
		double v12x=p2.x()-p1.x();
		double v12y=p2.y()-p1.y();
		double x=b0*v01x+b1*v12x+b2*v23x;
		double y=b0*v01y+b1*v12y+b2*v23y;
		return Vector2.of(x,y);
	}

	//A curve can be subdivided at every point in which the derivative
	//x or y == 0
	@Override public final List<CurveSegment> keyPointSplit()
	{
		Vector2 v01=p1.minus(p0);
		Vector2 v12=p2.minus(p1);
		Vector2 v23=e.minus(p2);

		double a1=v01.area(v12); 
		double a2=v01.area(v23);
		double a3=v12.area(v23);
		// Roots of this quadratic mark where the tangent direction turns, the inflection
		// candidates; they are joined with the zeros of x' and y'.
		double[] ti=solveQuadratic(a1-a2+a3,a2-2*a1,a1);
		Vector2 c=v01;
		Vector2 b=v01.minus(v12).multipliedBy(-2.0);
		Vector2 a=v01.plus(v12.multipliedBy(-2.0)).plus(v23);
		double[] tx=solveQuadratic(a.x(),b.x(),c.x());
		double[] ty=solveQuadratic(a.y(),b.y(),c.y());

		List<Double> tList=new ArrayList<>(4);

		// Only roots strictly inside (0,1) split the curve, and an exact duplicate is kept once.
		for (double t:ti)
			if (t>0&&t<1&&!tList.contains(t)) tList.add(Double.valueOf(t));

		for (double t:tx)
			if (t>0&&t<1&&!tList.contains(t)) tList.add(Double.valueOf(t));

		for (double t:ty)
			if (t>0&&t<1&&!tList.contains(t)) tList.add(Double.valueOf(t));

		// The splits must run in increasing t, because each step cuts the remainder left by the
		// previous one.
		tList.sort(null);
		// Split with de Casteljau at each key point
		List<CurveSegment> result=new ArrayList<>(tList.size()+1);
		Point2 p00=p0,p01=p1,p02=p2;
		double tPrevious=0.0;
		for (double t:tList)
		{
			//Scale t up into whatever part of the curve is left
			double tp=(t-tPrevious)/(1-tPrevious);
			tPrevious=t;
			Point2 p10=p00.plus(v01.multipliedBy(tp));
			Point2 p11=p01.plus(v12.multipliedBy(tp));
			Point2 p12=p02.plus(v23.multipliedBy(tp));

			Point2 p20=p10.plus(p11.minus(p10).multipliedBy(tp));
			Point2 p21=p11.plus(p12.minus(p11).multipliedBy(tp));

			Point2 p30=p20.plus(p21.minus(p20).multipliedBy(tp));

			result.add(new CubicSegment(p00,p10,p20,p30));
			p00=p30;
			p01=p21;
			p02=p12;
			// The difference vectors are rebuilt from the remaining control polygon so the next
			// pass works on the remainder only.
			v01=p01.minus(p00);
			v12=p02.minus(p01);
			v23=e.minus(p02);
		}

		result.add(new CubicSegment(p00,p01,p02,e));
		return result;
	}

	// Split at t using de Casteljau
	@Override public final List<CurveSegment> split(double t)
	{
		Point2 p10=p0.barycentric(p1,t);
		Point2 p11=p1.barycentric(p2,t);
		Point2 p12=p2.barycentric(e,t);
		Point2 p20=p10.barycentric(p11,t);
		Point2 p21=p11.barycentric(p12,t);
		Point2 p30=p20.barycentric(p21,t);
		List<CurveSegment> result=new ArrayList<>(2);
		result.add(new CubicSegment(p0,p10,p20,p30));
		result.add(new CubicSegment(p30,p21,p12,e));
		return result;
	}
	
	@Override public final boolean isStraight(double tolerance)
	{
		//Find the candidate points of the curve and check their distance from the chord
		Vector2 v01=p1.minus(p0);
		Vector2 v12=p2.minus(p1);
		Vector2 v23=e.minus(p2);
		double a1=v01.area(v12), a2=v01.area(v23),a3=v12.area(v23);
		// Roots of this quadratic give the candidate points whose distance from the chord is
		// tested; the ends lie on the chord.
		double C=- a1 - a2;
		double B=2*( 2*a1 - a3 + a2);
		double A=- 3*a1 + 3*a3;
		double[] ti=solveQuadratic(A,B,C);
		double d=e.minus(p0).length();//Need something to scale the error to
		// With coincident ends the curve lies within the hull of its control points, so it is
		// straight only if both control points lie within tolerance of the start.
		if (d==0) return p1.minus(p0).length()<=tolerance&&p2.minus(p0).length()<=tolerance;
		for (double t:ti)
			if (0<=t&&t<=1)
			{
				Point2 q=this.value(t);
				// The cross product divided by the chord length gives the perpendicular distance;
				// a zero-length chord is handled above.
				double tq=q.minus(p0).area(q.minus(e))/d;
				if (Math.abs(tq)>tolerance) return false;
			}
		return true;
	}

	@Override public final CurveSegment transformedBy(Transform2 transform)
	{
		return new CubicSegment(p0.transformedBy(transform),p1.transformedBy(transform),p2.transformedBy(transform),e.transformedBy(transform));
	}
	@Override public List<IntersectionPoint> intersect(Point2 p, Vector2 v)
	{
		Point2 s=this.startPoint();
		Vector2 ps=p.minus(s);
		Vector2 cs=p1.minus(s);
		Vector2 cc=p2.minus(p1);
		Vector2 es=this.endPoint().minus(s);
		// Coefficients of the cubic in t for cross(v, B(t)-p)=0, so the roots are where the curve
		// meets the line p+mu*v.
		double D=-v.area(ps);
		double C=3*v.area(cs);
		double B=3*v.area(cc.minus(cs));
		double A=v.area(es.minus(cc.multipliedBy(3)));

		double[] lambda=solveCubic(A,B,C,D);
		//At most 3 solutions
		List<IntersectionPoint> result=new LinkedList<>();
		for (double t:lambda)
		{
			// mu is the position along the line in units of v; the tangent is kept so crossings
			// can be classified later.
			if (0<=t&&t<=1) result.add(new IntersectionPoint(
					value(t).minus(p).dot(v)/v.dot(v),
					tangent(t)));
		}
		return result;
	}

	//Trigonometric method for three real roots, otherwise the single real root
	private static double[] solveCubic(double A,double B,double C,double D)
	{
		double[] x=null;
		// A zero leading term falls back to the quadratic case.
		if (A==0) return solveQuadratic(B,C,D);
		{
			double a= B/A;
			double b= C/A;
			double c= D/A;
	
			double Q=(a*a-3*b)/9.0;
			double R=(2*a*a*a-9*a*b+27*c)/54.0;
	
			// Three real roots exist when R^2<=Q^3; otherwise there is a single real root.
			if ((R*R)<=(Q*Q*Q))
			{
				double theta=Math.acos(R/Math.sqrt((Q*Q*Q)));
				x=new double[3];
				x[0]=-2*Math.sqrt(Q)*Math.cos(theta/3.0)-a/3.0;
				x[1]=-2*Math.sqrt(Q)*Math.cos((theta+2*Math.PI)/3.0)-a/3.0;
				x[2]=-2*Math.sqrt(Q)*Math.cos((theta-2*Math.PI)/3.0)-a/3.0;
			}
			else
			{
				A=-Math.signum(R)*Math.pow(Math.abs(R)+Math.sqrt(R*R-Q*Q*Q),(1.0/3.0));
	
				// This avoids dividing by zero when the single root comes from R and Q both being
				// zero.
				if (A!=0) B=Q/A;
				else B=0;
	
				x=new double[1];
				x[0]=(A+B)-a/3.0;
			}
		}
		return x;
	}

	@Override public final String toSvg(SvgDocumentFormat format)
	{
		return new StringBuilder("C")
				.append(format.format(p1)).append(' ')
				.append(format.format(p2)).append(' ')
				.append(format.format(e))
				.toString();
	}

	@Override public final String toString(String numberFormat)
	{
		// The argument is ignored and a fixed three-decimal format is always used.
		return p0.toString("%.3f")+"\t"
			+p1.toString("%.3f")+"\t"
			+p2.toString("%.3f")+"\t"
			+e.toString("%.3f");
	}
}
