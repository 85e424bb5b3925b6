/*
 * JUnit 4 tests for the jhg.math library, plus a round trip through HexapodPosition. Each test
 * builds exact or measured input and runs a transform, decomposition, fit or minimiser on it. It
 * then checks a property that must hold, such as a zero residual, an inverse giving the identity,
 * an algebraic identity or a known answer. Most checks reduce the difference to one number with
 * maxAbsElement or abs and compare it with the shared tolerance tiny. The tests share no state
 * beyond that constant, so they can run in any order.
 */
package jhg;

import java.util.ArrayList;
import java.util.List;

import jhg.math.Amoeba;
import jhg.math.Cholesky;
import jhg.math.Circle;
import jhg.math.Complex;
import jhg.math.Fourier;
import jhg.math.GeometricFit;
import jhg.math.Line3D;
import jhg.math.Lu;
import jhg.math.Matrix33;
import jhg.math.MatrixMN;
import jhg.math.Plane3D;
import jhg.math.Point2;
import jhg.math.Point3;
import jhg.math.PolynomialLineFit;
import jhg.math.PolynomialSurfaceFit;
import jhg.math.Powell;
import jhg.math.Quaternion;
import jhg.math.RandomSequence;
import jhg.math.Sphere;
import jhg.math.Svd;
import jhg.math.Transform3;
import jhg.math.Vector2;
import jhg.math.Vector3;
import jhg.math.VectorN;
import jhg.pi.HexapodPosition;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.JUnit4;

/**
 * Tests for the math methods.
 */
@RunWith(JUnit4.class)
public class MathTest {
	/**
	 * A "small" difference tolerance.
	 */
	public static double tiny = 1.0e-8;
	
	/**
	 * Test the Transform3 extensions.
	 */
	@Test
	public void checkTransform3Extensions() {
		Point3 centre = Point3.of(10, -3, 7);
		Vector3 normal = Vector3.of(1, 0, 0);
		Transform3 r = Transform3.reflect(Plane3D.of(centre, normal));
		
		Point3 p0 = Point3.of(3, 1, -2);
		Point3 p1 = p0.transformedBy(r);
		
		// A reflection moves a point only along the plane's normal, so p0 - p1 must be parallel to
		// it and their cross product zero. With normal (1,0,0) through x = 10, (3,1,-2) should map
		// to (17,1,-2), a displacement of (-14,0,0).
		double d0 = p0.minus(p1).cross(normal).maxAbsElement();
		Assert.assertTrue("Transform3Extensions A", d0 < tiny);
		
		normal = Vector3.of(0, 1, 0);
		r = Transform3.reflect(Plane3D.of(centre, normal));
		p0 = Point3.of(3, 1, -2);
		p1 = p0.transformedBy(r);
		
		d0 = p0.minus(p1).cross(normal).maxAbsElement();
		Assert.assertTrue("Transform3Extensions B", d0 < tiny);
		normal = Vector3.of(0, 0, 1);
		r = Transform3.reflect(Plane3D.of(centre, normal));
		p0 = Point3.of(3, 1, -2);
		p1 = p0.transformedBy(r);
		
		d0 = p0.minus(p1).cross(normal).maxAbsElement();
		Assert.assertTrue("Transform3Extensions C", d0 < tiny);
		// An oblique normal that is not of unit length. The cross-product test does not depend on
		// the normal's length, so it checks only the direction of the displacement.
		normal = Vector3.of(-0.3, 0.4, 0.5);
		r = Transform3.reflect(Plane3D.of(centre, normal));
		p0 = Point3.of(3, 1, -2);
		p1 = p0.transformedBy(r);
		
		d0 = p0.minus(p1).cross(normal).maxAbsElement();
		Assert.assertTrue("Transform3Extensions D", d0 < tiny);		
		
		double scale = 3.2;
		// Scaling about centre multiplies each point's distance from centre by the factor and
		// leaves centre where it is. The next three checks test this for p0, for its reflection p1
		// and for centre itself.
		Transform3 s = Transform3.scale(centre, scale);
		Point3 sp0 = p0.transformedBy(s);
		Point3 sp1 = p1.transformedBy(s);
		Point3 sc = centre.transformedBy(s);
		
		double sc0 = sp0.minus(centre).length();
		double s0 = p0.minus(centre).length();
		Assert.assertTrue("Transform3Extensions E", scale*s0 - sc0 < tiny);
		
		double sc1 = sp1.minus(centre).length();
		double s1 = p1.minus(centre).length();
		Assert.assertTrue("Transform3Extensions F", scale*s1 - sc1 < tiny);
		
		Assert.assertTrue("Transform3Extensions G", sc.minus(centre).length() < tiny);
		
		// normal still holds the oblique vector from check D, so this rotates by 0.3 rad about an
		// axis through centre in that direction.
		Transform3 rotation0 = Transform3.rotate(centre, normal, 0.3);
		
		// The eight corners of the unit cube are not coplanar, so only one rigid motion maps them
		// onto their rotated images.
		List<Point3> points0 = new ArrayList<Point3>(8);
		points0.add(Point3.of(0, 0, 0));
		points0.add(Point3.of(1, 0, 0));
		points0.add(Point3.of(0, 1, 0));
		points0.add(Point3.of(1, 1, 0));
		points0.add(Point3.of(0, 0, 1));
		points0.add(Point3.of(1, 0, 1));
		points0.add(Point3.of(0, 1, 1));
		points0.add(Point3.of(1, 1, 1));
		
		List<Point3> points1 = rotation0.transform(points0);		
		// align must recover the transform that maps each point of points0 onto the matching point
		// of points1. Matrix, translation and axis direction are each compared element by element,
		// so the recovered axis must also come back with the same sign.
		Transform3 rotation1 = GeometricFit.align(points0, points1);
		
		Assert.assertTrue("Transform3Extensions H", rotation0.matrix().minus(rotation1.matrix()).maxAbsElement() < tiny);
		Assert.assertTrue("Transform3Extensions I", rotation0.translation().minus(rotation1.translation()).maxAbsElement() < tiny);
		Assert.assertTrue("Transform3Extensions J", rotation0.rotationAxis().direction().minus(rotation1.rotationAxis().direction()).maxAbsElement() < tiny);		
	}
	
	/**
	 * Test Fourier transforms.
	 */
	@Test
	public void checkFourier() {
		// A Gaussian sampled at 128 points with wrap-around indexing: i below 64 gives j = i and
		// the rest give j = i - 128, so the curve is centred on index 0. For example, i = 100
		// gives j = -28, x = -1.4 and the value exp(-1.96), about 0.141.
		int n = 128;
		Complex[] c0 = new Complex[n];
		Complex[] c1 = new Complex[n];
		for (int i = 0; i < n; i++) {
			int j = i < n/2 ? i : i - n;
			double x = j/20.0;
			// c0 and c1 hold the same Complex objects. c0 keeps the original samples only as long
			// as the transform stores new elements into c1 rather than altering these objects.
			c0[i] = c1[i] = Complex.of(Math.exp(-x*x));
		}
		
		Fourier.transform(c1, true);
		
		// Copies the spectrum, so the inverse transform works on c2 and c1 stays as it was.
		Complex[] c2 = new Complex[n];
		for (int i = 0; i < n; i++)
			c2[i] = c1[i];		
		// A forward transform followed by the inverse must give back the input, so any 1/n scaling
		// has to be applied by one of the two calls.
		Fourier.transform(c2, false);
		
		double maxError = 0;
		for (int i = 0; i < n; i++)
			maxError = Math.max(maxError, c0[i].minus(c2[i]).abs());
		
		Assert.assertTrue("Fourier A", maxError < tiny);
	}
	
	/**
	 * Test the LU decomposition.
	 */
	@Test
	public void checkLu() {
		// A general non-symmetric 4 by 4 system A x = b.
		double[][] aa = {{23.4,  16.0,  7.1, -3.1},
                         {12.8,   4.4,  0.7,  5.2},
                         {-18.5,  2.0,  4.7, 17.0},
                         {-3.4,  -0.9,  6.0, -9.8}};
		
		double[] bb = {0.0, 2.0, 1.0, 8.0};
		
		MatrixMN a = MatrixMN.of(aa);
		VectorN b = VectorN.of(bb);
		
		// Lu works on plain arrays, so the matrix and the right-hand side are unpacked here.
		double[][] ae = a.elements();
		double[] be = b.elements();
		
		Lu decomposition = new Lu(ae);
		
		double[] xe = decomposition.solve(be);
		VectorN x = VectorN.of(xe);
		// Residual A x - b: its largest component must be near zero for the solve to pass.
		VectorN t = a.multipliedBy(x).minus(b);
		
		Assert.assertTrue("LU A", t.maxAbsElement() < tiny);

		double[][] aie = decomposition.inverse();
		
		MatrixMN ai = MatrixMN.of(aie);
		
		// The inverse is checked from both sides, and again through det(A) times det(A inverse) =
		// 1.
		Assert.assertTrue("LU B", ai.multipliedBy(a).minus(MatrixMN.ofIdentity(4)).maxAbsElement() < tiny);
		Assert.assertTrue("LU C", a.multipliedBy(ai).minus(MatrixMN.ofIdentity(4)).maxAbsElement() < tiny);
		Assert.assertTrue("LU D", Math.abs(a.determinant()*ai.determinant() - 1) < tiny);
	}
	
	/**
	 * Test the SVD.
	 */
	@SuppressWarnings("boxing")
	@Test
	public void checkSvd() {
		// A 4 by 3 matrix, so this decomposes a tall, non-square matrix: U is 4 by 3, while W and
		// V are 3 by 3.
		double[][] aa = {{23.4,  16.0,  7.1},
                         {12.8,   4.4,  0.7},
                         {-18.5,  2.0,  4.7},
                         {-3.4,  -0.9,  6.0}};		
		
		MatrixMN a = MatrixMN.of(aa);
		
		double[][] ae = a.elements();
		double[][] ve = new double[3][3];
		double[] we = new double[3];
		
		try {
			// svdcmp works in place: the test reads U back out of ae, the singular values out of
			// we and V out of ve.
			Svd.svdcmp(ae, we, ve);
		} catch(ArithmeticException e) {
			System.out.println("No convergence in Svd.Svdcmp");
		}
		
		MatrixMN u = MatrixMN.of(ae);
		// ofDiagonal puts the singular values on the diagonal of W, so U W Vᵀ can be formed with
		// ordinary matrix products.
		MatrixMN w = MatrixMN.ofDiagonal(we);
		MatrixMN v = MatrixMN.of(ve);

		// UᵀU must be the 3 by 3 identity, meaning the columns of U are orthonormal. V is square,
		// so V Vᵀ must be the identity too, and U W Vᵀ must rebuild A.
		MatrixMN uu = u.transpose().multipliedBy(u);
		MatrixMN vv = v.multipliedBy(v.transpose());
		MatrixMN tt = u.multipliedBy(w.multipliedBy(v.transpose()));		
		MatrixMN identity33 = MatrixMN.ofIdentity(3);
		
		double t = uu.minus(identity33).maxAbsElement();
		Assert.assertTrue("SVD A", t < tiny);
		
		t = vv.minus(identity33).maxAbsElement();
		Assert.assertTrue("SVD B", t < tiny);
		
		t = a.minus(tt).maxAbsElement();
		Assert.assertTrue("SVD C", t < tiny);
	}	
    
	/**
	 * Test Cholesky decomposition.
	 */
	@SuppressWarnings("boxing")
	@Test
	public void checkCholesky() {
		double[][] aa = {{23.4,  16.0,  7.1},
                         {12.8,   4.4,  0.7},
                         {-18.5,  2.0,  4.7},
                         {-3.4,  -0.9,  6.0}};
		
		MatrixMN a = MatrixMN.of(aa);
		// AᵀA of the 4 by 3 matrix gives a symmetric 3 by 3 matrix, the form a Cholesky
		// decomposition works on.
		Matrix33 c = Matrix33.of(a.transpose().multipliedBy(a));
		Vector3 b = Vector3.of(1.2, 3.4, 5.6);
		
		double[][] ce = c.elements();
		double[] be = b.elements();
		double[] p = new double[3];
		
		// decompose takes ce and the array p. backSubstitute then reads both of them, together
		// with be, to solve C x = b into xe.
		if (!Cholesky.decompose(ce, p)) {
			System.out.println("Decomposition failed");
		} else {
			double[] xe = new double[3];
			Cholesky.backSubstitute(ce, p, be, xe);
			Vector3 x = Vector3.of(xe);
			double t = c.multipliedBy(x).minus(b).maxAbsElement();
			Assert.assertTrue("Cholesky A", t < tiny);
		}
	}
	
	/**
	 * Test axis rotations.
	 */
	@Test
	public void checkRotation() {
		Matrix33 r1;
		Matrix33 r2;
		Matrix33 r3;
		
		// Each single-axis rotation must match axisRotation about the matching unit axis by the
		// same angle.
		r1 = Matrix33.xRotation(0.3);
		r2 = Matrix33.axisRotation(Vector3.of(1.0, 0.0, 0.0), 0.3);
		
		Assert.assertTrue("Rotation A", r1.minus(r2).maxAbsElement() < tiny);
		
		r1 = Matrix33.yRotation(0.3);
		r2 = Matrix33.axisRotation(Vector3.of(0.0, 1.0, 0.0), 0.3);
		
		Assert.assertTrue("Rotation B", r1.minus(r2).maxAbsElement() < tiny);
		
		r1 = Matrix33.zRotation(0.3);
		r2 = Matrix33.axisRotation(Vector3.of(0.0, 0.0, 1.0), 0.3);
		
		Assert.assertTrue("Rotation C", r1.minus(r2).maxAbsElement() < tiny);
		
		// Three turns of 2π/3 about any axis return to the start, so r3 cubed must be the
		// identity. The axis (7,-3,-1) is not of unit length, so this check also covers how
		// axisRotation treats the axis length.
		r3 = Matrix33.axisRotation(Vector3.of(7.0, -3.0, -1.0), 2.0*Math.PI/3.0);
		
		Assert.assertTrue("Rotation D", r3.multipliedBy(r3.multipliedBy(r3)).minus(Matrix33.IDENTITY).maxAbsElement() < tiny);
		
		// Rotates about x, then about the rotated y axis (column 1 of axes), then about the
		// twice-rotated z axis (column 2). This must equal the fixed-axis product
		// Rx(0.17)·Ry(0.34)·Rz(0.51), because moving-axis rotations compose in the reverse order
		// of fixed-axis ones.
		Matrix33 axes = Matrix33.IDENTITY;
		Matrix33 r = Matrix33.xRotation(0.17);
		
		axes = r.multipliedBy(axes);
		r = Matrix33.axisRotation(axes.column(1), 0.34);
		axes = r.multipliedBy(axes);
		r = Matrix33.axisRotation(axes.column(2), 0.51);
		axes = r.multipliedBy(axes);
		
		Matrix33 rp = Matrix33.xRotation(0.17).multipliedBy(Matrix33.yRotation(0.34).multipliedBy(Matrix33.zRotation(0.51)));
		
		Assert.assertTrue("Rotation E", axes.minus(rp).maxAbsElement() < tiny);
		
		HexapodPosition hp1 = HexapodPosition.of(85.0, 0.4, 10, 47, 6.9, -123.0);
		// A hexapod pose converted to a transform and back must return all six coordinates
		// unchanged.
		HexapodPosition hp2 = HexapodPosition.of(hp1.asTransform());
		
		Assert.assertTrue("Rotation F", Math.abs(hp2.u() - hp1.u()) < tiny);
		Assert.assertTrue("Rotation G", Math.abs(hp2.v() - hp1.v()) < tiny);
		Assert.assertTrue("Rotation H", Math.abs(hp2.w() - hp1.w()) < tiny);
		
		Assert.assertTrue("Rotation I", Math.abs(hp2.x() - hp1.x()) < tiny);
		Assert.assertTrue("Rotation J", Math.abs(hp2.y() - hp1.y()) < tiny);
		Assert.assertTrue("Rotation K", Math.abs(hp2.z() - hp1.z()) < tiny);
		
		Vector3 axis = Vector3.of(0.4, -0.3, 0.5);
		double angle = -0.34;
		Matrix33 qr = Matrix33.axisRotation(axis, angle);
		// The quaternion reached through a rotation matrix must equal, element by element, the one
		// built directly from axis and angle. Both constructors must therefore pick the same sign
		// out of the pair q and -q, which give the same rotation.
		Quaternion q1 = Quaternion.ofRotationMatrix(qr);
		Quaternion q2 = Quaternion.ofAxisAngle(axis, angle);
		
		Assert.assertTrue("Rotation L", q1.minus(q2).maxAbsElement() < tiny);
	}
	
	/**
	 * Test 3D transformations.
	 */
	@Test
	public void checkTransform3D() {
		Matrix33 m1 = Matrix33.xRotation(0.3).multipliedBy(Matrix33.yRotation(1.7));
		Matrix33 m2 = Matrix33.xRotation(0.1).multipliedBy(Matrix33.zRotation(-1.0));
		Transform3 t1 = Transform3.of(m1, Vector3.of(0, 0, 12));
		Transform3 t2 = Transform3.of(m2, Vector3.of(0, 72, 0));
		// t2.multipliedBy(t1) must act like applying t1 first and then t2, for both vectors and
		// points.
		Transform3 t21 = t2.multipliedBy(t1);
		Vector3 v = Vector3.of(2, 4, -7);
		Point3 p = Point3.of(-5, 3.7, 0.9);
		
		Vector3 v1 = t2.transform(t1.transform(v));
		Point3  p1 = t2.transform(t1.transform(p));
		Vector3 v2 = t21.transform(v);
		Point3  p2 = t21.transform(p);
		
		Assert.assertTrue("A", v1.minus(v2).maxAbsElement() < tiny);
		Assert.assertTrue("B", p1.minus(p2).maxAbsElement() < tiny);
		
		// t1 times its inverse, in either order, must have the identity matrix and zero
		// translation.
		Transform3 t1i = t1.inverse();
		Transform3 t1t1i = t1.multipliedBy(t1i);
		Transform3 t1it1 = t1i.multipliedBy(t1);
		
		Assert.assertTrue("C", t1t1i.matrix().minus(Matrix33.IDENTITY).maxAbsElement() < tiny);
		Assert.assertTrue("D", t1it1.matrix().minus(Matrix33.IDENTITY).maxAbsElement() < tiny);
		
		Assert.assertTrue("E", t1t1i.translation().maxAbsElement() < tiny);
		Assert.assertTrue("F", t1it1.translation().maxAbsElement() < tiny);
	}
	
	/**
	 * Test geometric fitting.
	 */
	@Test
	public void checkGeometricFit() {
		Matrix33 m = Matrix33.xRotation(0.3).multipliedBy(Matrix33.yRotation(1.7));
		
		// Four vertices of a regular tetrahedron centred on the origin. They are not coplanar, so
		// only one rotation maps them onto their images.
		Vector3 v0 = Vector3.of( 1, 1, 1);
		Vector3 v1 = Vector3.of(-1,-1, 1);
		Vector3 v2 = Vector3.of(-1, 1,-1);
		Vector3 v3 = Vector3.of( 1,-1,-1);
		
		Point3 pc = Point3.of(10, 5, 0);	
		List<Point3> p = new ArrayList<Point3>(4);
		
		p.add(pc.plus(v0));
		p.add(pc.plus(v1));
		p.add(pc.plus(v2));
		p.add(pc.plus(v3));
		
		// q is p rotated by m and moved from centre pc to centre qc. align(p, q) must therefore
		// return matrix m and map each p onto its q, which implies a translation of qc - m·pc.
		Point3 qc = Point3.of(0, 0, -7);
		List<Point3> q = new ArrayList<Point3>(4);
		
		q.add(qc.plus(m.multipliedBy(v0)));
		q.add(qc.plus(m.multipliedBy(v1)));
		q.add(qc.plus(m.multipliedBy(v2)));
		q.add(qc.plus(m.multipliedBy(v3)));
		
		Transform3 t = GeometricFit.align(p, q);
		Matrix33 m2 = t.matrix();
		
		Assert.assertTrue("A", m.minus(m2).maxAbsElement() < tiny);
		
		for (int i = 0; i < 4; i++) {
			Point3 pt = t.transform(p.get(i));
			Point3 qt = q.get(i);
			
			Assert.assertTrue("B", pt.minus(qt).maxAbsElement() < tiny);
		}
		
		
	}
    
	/**
	 * Test quaternion rotations.
	 */
	@Test
	public void checkQuaternion() {
		Vector3 xAxis = Vector3.of(1, 0, 0);
		Vector3 yAxis = Vector3.of(0, 1, 0);
		Vector3 zAxis = Vector3.of(0, 0, 1);
		
		// A turn of -3π/2 ends where a turn of +π/2 does, so each rotation moves one axis onto the
		// next: y to z about x, z to x about y, and x to y about z.
		double d90 = -3.0*(Math.PI/2.0);
		
		Matrix33 xr = Matrix33.xRotation(d90);
		Matrix33 yr = Matrix33.yRotation(d90);
		Matrix33 zr = Matrix33.zRotation(d90);
		
		double t = xr.multipliedBy(yAxis).minus(zAxis).maxAbsElement();				
		Assert.assertTrue("Quaternion A", t < tiny);
		
		t = yr.multipliedBy(zAxis).minus(xAxis).maxAbsElement();		
		Assert.assertTrue("Quaternion B", t < tiny);
		
		t = zr.multipliedBy(xAxis).minus(yAxis).maxAbsElement();
		Assert.assertTrue("Quaternion C", t < tiny);
		
		// The quaternion converted from each matrix must rotate the axis the same way, and
		// Matrix33.of(q) must turn it back into the original matrix.
		Quaternion q = Quaternion.ofRotationMatrix(xr);
		
		t = yAxis.rotate(q).minus(zAxis).maxAbsElement();
		Assert.assertTrue("Quaternion D", t < tiny);
		
		t = Matrix33.of(q).minus(xr).maxAbsElement();
		Assert.assertTrue("Quaternion E", t < tiny);
		
		q = Quaternion.ofRotationMatrix(yr);
		
		t = zAxis.rotate(q).minus(xAxis).maxAbsElement();
		Assert.assertTrue("Quaternion F", t < tiny);
		
		t = Matrix33.of(q).minus(yr).maxAbsElement();
		Assert.assertTrue("Quaternion G", t < tiny);
		
		q = Quaternion.ofRotationMatrix(zr);
		
		t = xAxis.rotate(q).minus(yAxis).maxAbsElement();
		Assert.assertTrue("Quaternion H", t < tiny);
		
		t = Matrix33.of(q).minus(zr).maxAbsElement();
		Assert.assertTrue("Quaternion I", t < tiny);
		
		Matrix33 r = Matrix33.xRotation(0.3).multipliedBy(Matrix33.yRotation(-0.7).multipliedBy(Matrix33.zRotation(0.1)));
		Matrix33 r1 = r.multipliedBy(r.transpose());
		
		t = r1.minus(Matrix33.IDENTITY).maxAbsElement();
		Assert.assertTrue("Quaternion J", t < tiny);
		
		q = Quaternion.ofRotationMatrix(r);
		
		Matrix33 r2 = Matrix33.of(q);
		
		t = r1.multipliedBy(r1.transpose()).minus(Matrix33.IDENTITY).maxAbsElement();
		Assert.assertTrue("Quaternion K", t < tiny);
		
		t = r.minus(r2).maxAbsElement();
		Assert.assertTrue("Quaternion L", t < tiny);
	}
	
	/**
	 * Test VectorN.
	 */
	@Test
	public void checkVectorN() {
		// Vector algebra identities: v + (-v) = 0, commutativity of addition, 0.5v + 1.5v = 2v, v
		// + (-w) = v - w, and the squared length equals v·v.
		double[] dv1 = {23.4,  16.0,  7.1};
		double[] dv2 = {12.8,   4.4,  0.7};
		
		VectorN v1 = VectorN.of(dv1);
		// v2 is built through a Vector3, so the same checks also cover the conversion to VectorN.
		VectorN v2 = VectorN.of(Vector3.of(dv2));
		
		double t = v1.plus(v1.negated()).maxAbsElement();
		Assert.assertTrue("A", t < tiny);
		
		t = v2.plus(v1).minus(v1.plus(v2)).maxAbsElement();
		Assert.assertTrue("B", t < tiny);
		
		t = v1.multipliedBy(0.5).plus(v1.multipliedBy(1.5)).minus(v1.plus(v1)).maxAbsElement();
		Assert.assertTrue("C", t < tiny);
		
		t = v1.plus(v2.negated()).minus(v1.minus(v2)).maxAbsElement();
		Assert.assertTrue("D", t < tiny);
		
		t = v2.lengthSquared() - v2.dot(v2);
		Assert.assertTrue("E", t < tiny);
	}
	
	/**
	 * Test Vector3.
	 */
	@Test
	public void checkVector3() {
		double[] dv1 = {23.4,  16.0,  7.1};
		double[] dv2 = {12.8,   4.4,  0.7};
		
		Vector3 v1 = Vector3.of(dv1);
		// Here v2 arrives through a VectorN, which covers the conversion in the other direction.
		Vector3 v2 = Vector3.of(VectorN.of(dv2));
		
		double t = v1.plus(v1.negated()).maxAbsElement();
		Assert.assertTrue("Vector3 A", t < tiny);
		
		t = v2.plus(v1).minus(v1.plus(v2)).maxAbsElement();
		Assert.assertTrue("Vector3 B", t < tiny);
		
		t = v1.multipliedBy(0.5).plus(v1.multipliedBy(1.5)).minus(v1.plus(v1)).maxAbsElement();
		Assert.assertTrue("Vector3 C", t < tiny);
		
		t = v1.plus(v2.negated()).minus(v1.minus(v2)).maxAbsElement();
		Assert.assertTrue("Vector3 D", t < tiny);
		
		t = v2.lengthSquared() - v2.dot(v2);
		Assert.assertTrue("Vector3 E", t < tiny);
		
		// a is the cosine of the angle between the vectors and b its sine, taken from the cross
		// product, so a² + b² must be 1.
		double a = v2.dot(v1)/(v1.length()*v2.length());
		double b = (v2.cross(v1).length()/(v1.length()*v2.length()));
		
		t = a*a + b*b - 1.0;
		Assert.assertTrue("Vector3 F", t < tiny);
		
		// The cross product is perpendicular to both operands, so its dot product with each of
		// them is zero.
		t = v2.cross(v1).dot(v1);
		Assert.assertTrue("Vector3 G", t < tiny);
		
		t = v2.cross(v1).dot(v2);
		Assert.assertTrue("Vector3 H", t < tiny);
		
		// The same identity on normalised vectors, where a and b come out directly without
		// dividing by the lengths.
		a = v2.normalised().dot(v1.normalised());
		b = v2.normalised().cross(v1.normalised()).length();
		
		t = a*a + b*b - 1.0;
		Assert.assertTrue("Vector3 I", t < tiny);
		
		
	}
	
	/**
	 * Test Vector2.
	 */
	@Test
	public void checkVector2() {
		double[] dv1 = {23.4,  16.0};
		double[] dv2 = {12.8,   4.4};
		
		Vector2 v1 = Vector2.of(dv1);
		// The same identities in two dimensions, with v2 converted from a VectorN.
		Vector2 v2 = Vector2.of(VectorN.of(dv2));
		
		double t = v1.plus(v1.negated()).maxAbsElement();
		Assert.assertTrue("Vector3 A", t < tiny);
		
		t = v2.plus(v1).minus(v1.plus(v2)).maxAbsElement();
		Assert.assertTrue("Vector3 B", t < tiny);
		
		t = v1.multipliedBy(0.5).plus(v1.multipliedBy(1.5)).minus(v1.plus(v1)).maxAbsElement();
		Assert.assertTrue("Vector3 C", t < tiny);
		
		t = v1.plus(v2.negated()).minus(v1.minus(v2)).maxAbsElement();
		Assert.assertTrue("Vector3 D", t < tiny);
		
		t = v2.lengthSquared() - v2.dot(v2);
		Assert.assertTrue("Vector3 E", t < tiny);
	}
	
	/**
	 * Test the random sequence generator.
	 */
	@Test
	public void checkRandomSequence() {
		// Draws 100 × 1,000,000 values and then compares the next one with a fixed value. This
		// pins the exact sequence for this seed, so any change to the generator's arithmetic or
		// seeding fails the test.
		RandomSequence rs = new RandomSequence(4561L);
		
		for (int k = 0; k < 100; k++)
			for (int i = 0; i < 1000000; i++)
				rs.Next();
		
		Assert.assertTrue(rs.Next() == 3491137598L);
	}	
		
	/**
	 * Test Plane3D
	 */
	@Test
	public void checkPlane3D() {
		Point3 t0 = Point3.of(3, 2, 2);
		Point3 t1 = Point3.of(2, 7, 1);
		Point3 t2 = Point3.of(8, 5, 3);
		Point3 t3 = Point3.of(4, 4, 6);
		
		// Each mid-plane holds the points equally far from its two points. The three planes
		// through t0 therefore meet at c, which is equally far from all four points: the centre of
		// the sphere through them.
		Plane3D p01 = Plane3D.midPlane(t0, t1);
		Plane3D p02 = Plane3D.midPlane(t0, t2);
		Plane3D p03 = Plane3D.midPlane(t0, t3);
		
		Point3 c = p01.intersection(p02, p03);
		
		double r0 = t0.minus(c).length();
		double r1 = t1.minus(c).length();
		double r2 = t2.minus(c).length();
		double r3 = t3.minus(c).length();
		
		Assert.assertTrue("Plane3D A", Math.abs(r1 - r0) < tiny);
		Assert.assertTrue("Plane3D B", Math.abs(r2 - r0) < tiny);
		Assert.assertTrue("Plane3D C", Math.abs(r3 - r0) < tiny);
		
		// The other three mid-planes must also pass through c, as must the lines where any two
		// mid-planes cross.
		Plane3D p12 = Plane3D.midPlane(t1, t2);
		Plane3D p13 = Plane3D.midPlane(t1, t3);
		Plane3D p23 = Plane3D.midPlane(t2, t3);
				
		Assert.assertTrue("Plane D", Math.abs(p01.distanceTo(c)) < tiny);
		Assert.assertTrue("Plane E", Math.abs(p02.distanceTo(c)) < tiny);
		Assert.assertTrue("Plane F", Math.abs(p03.distanceTo(c)) < tiny);
		Assert.assertTrue("Plane G", Math.abs(p12.distanceTo(c)) < tiny);
		Assert.assertTrue("Plane H", Math.abs(p13.distanceTo(c)) < tiny);
		Assert.assertTrue("Plane I", Math.abs(p23.distanceTo(c)) < tiny);
	
		Line3D line1 = p01.intersection(p12);
		Line3D line2 = p01.intersection(p13);
		Line3D line3 = p02.intersection(p23);
		Line3D line4 = p12.intersection(p23);
		
		double d1 = line1.distanceTo(c);
		Assert.assertTrue("Plane3D J", Math.abs(d1) < tiny);
		
		double d2 = line2.distanceTo(c);
		Assert.assertTrue("Plane3D K", Math.abs(d2) < tiny);
		
		double d3 = line3.distanceTo(c);
		Assert.assertTrue("Plane3D L", Math.abs(d3) < tiny);
		
		double d4 = line4.distanceTo(c);
		Assert.assertTrue("Plane3D M", Math.abs(d4) < tiny);
		
		// line1 and line2 both pass through c, so the point midPoint returns for them must be c.
		Point3 e = line1.midPoint(line2);
		
		Assert.assertTrue("Plane N", e.minus(c).maxAbsElement() < tiny);
	}
	
	/**
	 * Test Sphere
	 */
	@Test
	public void checkSphere() {
		Point3 p0 = Point3.of(3, 2, 2);
		Point3 p1 = Point3.of(2, 7, 1);
		Point3 p2 = Point3.of(8, 5, 3);
		Point3 p3 = Point3.of(4, 4, 6);

		// The sphere through four points must be at zero distance from each of them.
		Sphere s = Sphere.of(p0, p1, p2, p3);
		
		double d0 = s.distanceTo(p0);
		Assert.assertTrue("Sphere A", Math.abs(d0) < tiny);
	
		double d1 = s.distanceTo(p1);
		Assert.assertTrue("Sphere B", Math.abs(d1) < tiny);
		
		double d2 = s.distanceTo(p2);
		Assert.assertTrue("Sphere C", Math.abs(d2) < tiny);
		
		double d3 = s.distanceTo(p3);
		Assert.assertTrue("Sphere D", Math.abs(d3) < tiny);
		
		double r = 5.0;
		// Three points and a radius leave two candidate spheres, whose centres mirror each other
		// in the plane of the points. The fourth point chooses between them, and check K expects
		// the centre on the same side of that plane as p3.
		Sphere s2 = Sphere.of(p0, p1, p2, r, p3);
		
		double d4 = s2.distanceTo(p0);
		Assert.assertTrue("Sphere E", Math.abs(d4) < tiny);
		
		double d5 = s2.distanceTo(p1);
		Assert.assertTrue("Sphere F", Math.abs(d5) < tiny);
		
		double d6 = s2.distanceTo(p2);
		Assert.assertTrue("Sphere G", Math.abs(d6) < tiny);
		
		Point3 c = s2.centre();
		
		// Each of the three points must lie exactly r from the chosen centre.
		double d7 = c.distanceFrom(p0) - r;
		Assert.assertTrue("Sphere H", Math.abs(d7) < tiny);
		
		double d8 = c.distanceFrom(p1) - r;
		Assert.assertTrue("Sphere I", Math.abs(d8) < tiny);
		
		double d9 = c.distanceFrom(p2) - r;
		Assert.assertTrue("Sphere J", Math.abs(d9) < tiny);
		
		Plane3D p = Plane3D.of(p0, p1, p2);
		
		Assert.assertTrue("Sphere K", Math.signum(p.distanceTo(c)) == Math.signum(p.distanceTo(p3)));
	}
	
	/**
	 * Test Circle
	 */
	@Test
	public void checkCircle() {
		Point2 p0 = Point2.of(4, 3);
		Point2 p1 = Point2.of(10, 1);
		Point2 p2 = Point2.of(1, 14);
		Point2 c = Point2.of(9, 8);
		
		// c = (9, 8) is √50 from both p0 and p1, since (5, 5) and (-1, 7) both have squared length
		// 50.
		double radius = c.minus(p0).length();
		
		Assert.assertTrue("Circle A", Math.abs(radius - c.minus(p1).length()) < tiny);
		
		// Two circles of radius √50 pass through p0 and p1, centred at (9, 8) and at (5, -4). p2 =
		// (1, 14) lies on the (9, 8) side of the chord and nearer to that centre, and the test
		// expects that centre.
		Circle circle = Circle.of(p0, p1, radius, p2);
		
		Assert.assertTrue("Circle B", c.minus(circle.centre()).length() < tiny);
	}
		
	/**
	 * Test Complex
	 */
	@Test
	public void checkComplex() {
		// Dividing and then multiplying by the same divisor must return the dividend. The cases
		// cover a general divisor, a purely imaginary one and a small real one, 0.001, where the
		// quotient grows to (-3000, 4000).
		Complex a = Complex.of(-3.0,  4.0);
		Complex b = Complex.of(-6.0,-14.0);
		Complex c = a.dividedBy(b);
		Complex d = b.multipliedBy(c);
		
		Assert.assertTrue("Complex A", d.minus(a).abs() < tiny);
		
		a = Complex.of(-3.0,  4.0);
		b = Complex.of( 0.0,-14.0);
		c = a.dividedBy(b);
		d = b.multipliedBy(c);
		
		Assert.assertTrue("Complex B", d.minus(a).abs() < tiny);
		
		a = Complex.of(-3.0,  4.0);
		b = Complex.of( 0.001,  0.0);
		c = a.dividedBy(b);
		d = b.multipliedBy(c);
		
		Assert.assertTrue("Complex C", d.minus(a).abs() < tiny);
	}
		
	/**
	 * Test Amoeba/Sphere, using a set of measured spots.
	 */
	@Test
	public void checkAmeoba() {
		double[][] t = {
				{461.972,  652.012,  220.356},
				{462.732,  651.864,  223.972},
				{464.181,  650.721,  226.487},
				{465.759,  648.268,  229.236},
				{465.622,  646.881,  230.755},
				{464.584,  645.329,  232.473},
				{459.057,  645.443,  233.739},
				{455.456,  647.770,  231.467},
				{451.398,  649.693,  222.876},
				{454.343,  650.946,  219.195},
				{456.684,  648.859,  214.027},
				{453.813,  633.749,  212.465},				
				{455.459,  635.112,  211.100},
				{451.765,  636.276,  212.591},
				{450.086,  641.681,  213.714},
				{449.237,  644.678,  216.218},
				{453.554,  647.370,  214.027},
				{455.898,  646.203,  212.040},
				{458.343,  642.259,  210.005},
				{462.724,  644.750,  211.372},
				{462.708,  648.251,  213.818},
				{461.765,  650.321,  216.127},
				{460.550,  646.666,  232.986},
				{464.297,  648.981,  229.466},
				{460.387,  651.714,  226.397},
				{453.239,  650.853,  223.559},
				{449.388,  646.509,  226.693},
				{450.735,  640.739,  231.842},
				{452.752,  637.879,  233.224},
				{457.361,  641.171,  234.904},
				{459.685,  645.491,  233.693},
				{455.294,  651.212,  225.990},
				{456.999,  648.931,  230.824}};
		
		// Wraps each measured row of t as a Point3 for the sphere fits.
		List<Point3> p = new ArrayList<>(t.length);
		
		for (int i = 0; i < t.length; i++)
			p.add(Point3.of(t[i]));
		
		// A sphere fitted with a free radius and one fitted with the radius fixed at 12.7 must
		// have centres that agree to within tiny.
		Sphere s0 = GeometricFit.fitSphere(p);
		Sphere s1 = GeometricFit.fitSphere(p, 12.7);
		
		double e = s1.centre().minus(s0.centre()).maxAbsElement();
		
		Assert.assertTrue("Ameoba", e < tiny);
	}
	
	/**
	 * Test Powell and Amoeba minimisers
	 */
	@Test
	public void checkOptimisation() {
		// The test expects TestObjective to have its minimum at (8/3, 7/3). Both minimisers start
		// from (3, 4).
		double[] startPoint = {3, 4};
		
		TestObjective pt = new TestObjective();
		Powell powell = new Powell(pt);
		
		double[] r = powell.minimise(startPoint);
		
		Assert.assertTrue("Powell X", Math.abs(r[0] - 8.0/3.0) < tiny);
		Assert.assertTrue("Powell Y", Math.abs(r[1] - 7.0/3.0) < tiny);
		
		Amoeba amoeba = new Amoeba();
		// Amoeba gets an initial step of 0.1 in each coordinate and a tolerance of 1e-16. Its
		// answer is checked to the looser 1e-7 rather than to tiny.
		r = amoeba.minimise(startPoint, new double[] {0.1, 0.1}, 1e-16, pt);
		
		Assert.assertTrue("Amoeba X", Math.abs(r[0] - 8.0/3.0) < 1.0e-7);
		Assert.assertTrue("Amoeba Y", Math.abs(r[1] - 7.0/3.0) < 1.0e-7);
		
		// Both minimisers must leave the caller's start array unchanged.
		Assert.assertTrue("Start X",  Math.abs(startPoint[0] - 3) < tiny);
		Assert.assertTrue("Start Y",  Math.abs(startPoint[1] - 4) < tiny);
		
	}
	
	/**
	 * Check the Polynomial Line Fit
	 */
	@Test
	public void checkPolynomialLineFit() {
		// Eight samples of the exact quadratic y = 34 + 2.7x + 2x², so x = 3.0 gives 34 + 8.1 + 18
		// = 60.1. The fitted curve must reproduce every sample.
		double[] x = new double[] {0.1, 0.8, 3.0, -4.0, 8.7, -1.5, 3.1, 5.0};
		double[] y = new double[x.length];
		
		for (int i = 0; i < x.length; i++) {
			double t = x[i];
			y[i] = 34.0 + 2.7*t + 2.0*t*t;
		}
		
		PolynomialLineFit f = PolynomialLineFit.of(4, x, y);
		
		for (int i = 0; i < x.length; i++) {
			double yp = f.value(x[i]);
			Assert.assertTrue("Start Y",  Math.abs(y[i] - yp) < tiny);
		}
	}
	
	/**
	 * Check the Polynomial Surface Fit
	 */
	@Test
	public void checkPolynomialSurfaceFit() {
		// Ten scattered (x, y) samples of an exact polynomial in x and y, so (1, -1) gives 12 + 7
		// + 5 + 2 + 11 + 3 = 40. The fitted surface must reproduce every sample.
		double[] x = new double[] { 1,-2,-2, 0, 2, 3, 3, 0, -1, 2};
		double[] y = new double[] {-1,-1, 1, 2, 1, 2,-1, 0,  3, 3};
		double[] z = new double[x.length];
		
		for (int i = 0; i < x.length; i++) {
			double tx = x[i];
			double ty = y[i];
			z[i] = 12.0 + 7.0*tx - 5.0*ty + 2.0*tx*tx - 11.0*tx*ty + 3.0*ty*ty*tx;
		}
		
		PolynomialSurfaceFit f = PolynomialSurfaceFit.of(3, x, y, z);
		
		for (int i = 0; i < x.length; i++) {
			double zp = f.value(x[i], y[i]);
			Assert.assertTrue("Start Y",  Math.abs(z[i] - zp) < tiny);
		}
	}
}
