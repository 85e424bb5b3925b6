package jhg.math;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Methods for fitting geometric constructs to arrays of points or points and directions.
 *
 */
public class GeometricFit {
    /**
     * Empty constructor.
     */
    private GeometricFit() {
    }

    /**
     * Fit a line to an array of points.
     * @param points array of points to fit the line to.
     * @return the fitted line.
     */
    public static Line3D fitLine(List<Point3> points) {
        // Every point is measured from the centroid, so the fitted line passes through it and the
        // SVD sees only the spread about it.
        int n = points.size();
        Point3 centre = Point3.centroid(points);
        double[][] a = new double[n][3];
        for (int i=0; i<n; ++i) {
            Vector3 vector = points.get(i).minus(centre);
            a[i][0] = vector.x();
            a[i][1] = vector.y();
            a[i][2] = vector.z();
        }
        double[] w = new double[3];
        double[][] v = new double[3][3];
        // Svd.svdcmp overwrites a with U and fills w with the singular values and v with the right
        // singular vectors. Each column of v is one principal direction of the spread.
        Svd.svdcmp(a, w, v);
        double wMax = Math.abs(w[0]);
        int wMinIndex = 0;
        for (int i=1; i<3; ++i) {
            if (w[i]>wMax) {
                wMax = Math.abs(w[i]);
                wMinIndex = i;
            }
        }
        // The direction is the column of v picked by the loop above. The line is anchored at the
        // centroid.
        Vector3 direction = Vector3.of(v[0][wMinIndex], v[1][wMinIndex], v[2][wMinIndex]);
        return Line3D.of(centre, direction);
    }

    /**
     * Fit a plane to an array of points.
     *
     * @param points array of points to fit plane to.
     * @return the fitted plane.
     */
    public static Plane3D fitPlane(List<Point3> points) {
        int n = points.size();
        // Centring first lets the plane pass through the centroid, which leaves only the normal
        // for the SVD to find.
        Point3 centre = Point3.centroid(points);
        double[][] a = new double[n][3];
        for (int i = 0; i < n; ++i) {
            Vector3 vector = points.get(i).minus(centre);
            a[i][0] = vector.x();
            a[i][1] = vector.y();
            a[i][2] = vector.z();
        }
        double[] w = new double[3];
        double[][] v = new double[3][3];
        Svd.svdcmp(a, w, v);
        double wMin = w[0];
        int wMinIndex = 0;
        for (int i = 1; i < 3; ++i) {
            // The smallest singular value marks the direction of least spread, which is the plane
            // normal.
            if (w[i] < wMin) {
                wMin = w[i];
                wMinIndex = i;
            }
        }
        Vector3 normal = Vector3.of(v[0][wMinIndex], v[1][wMinIndex], v[2][wMinIndex]);
        return Plane3D.of(centre, normal);
    }

    /**
     * Fit a plane to a list of points discarding those outside a specified tolerance. The method used is to pick
     * three points at random and to see if any of the other points fall within a tolerance of the plane through
     * those points. A maximum of 5,000 iterations is used, keeping the plane that has most points within the
     * tolerance.
     *
     * @param points array of points to process.
     * @param tolerance maximum allowable distance of point from the plane.
     * @return the fitted plane or <code>null</code> if no plane found.
     */
    public static Plane3D fitPlane(List<Point3> points, double tolerance) {
        // Holds the points within tolerance of the current candidate plane. It is reused on every
        // iteration.
        List<Point3> t = new ArrayList<>(points.size());
        // A candidate must have more than 5 points within tolerance before it replaces the current
        // best. With 5 or fewer inliers the method returns null.
        int pointCount = 5;
        Plane3D plane = null;
        /**
         * Repeat this process 5,000 times.
         */
        for (int i=0; i<5000; ++i) {
            /**
             * Put three randomly selected points at the front of the list.
             */
            int n = points.size();
            Random random = new Random();
            // This partial Fisher-Yates shuffle reorders the caller's list in place. It needs at
            // least three points, because nextInt(n-2) throws when n-2 is not positive.
            int i0 = random.nextInt(n);
            Point3 pt = points.get(0);
            points.set(0, points.get(i0));
            points.set(i0, pt);
            // The offset of 1 keeps slot 0 out of the draw, so the three chosen points are always
            // distinct list entries.
            int i1 = random.nextInt(n-1);
            pt = points.get(1);
            points.set(1, points.get(i1+1));
            points.set(i1+1, pt);
            int i2 = random.nextInt(n-2);
            pt = points.get(2);
            points.set(2, points.get(i2+2));
            points.set(i2+2, pt);
            /**
             * Try to create a plane through those points.
             */
            Plane3D tp = Plane3D.of(points.get(0), points.get(1), points.get(2));
            /**
             * Determine which points are within the plane (+/- tolerance).
             */
            if (tp != null) {
                t.clear();
                // The scan covers all points, including the three that define the plane, so they
                // always count as inliers.
                for (Point3 p:points) {
                    if (Math.abs(tp.distanceTo(p))<=tolerance) {
                        t.add(p);
                    }
                }
                if (t.size()>pointCount) {
                    /**
                     * The new plane has more points within the tolerance than the current best, so  use that.
                     */
                    plane = fitPlane(t);
                    pointCount = t.size();
                }
            }
        }
        return plane;
    }

    /**
     * Compute the error on a planar fit.
     *
     * @param plane plane to use as the fit.
     * @param points array of points to test on.
     * @return the fit error.
     * @see FitError
     */
    public static FitError planeFitError(Plane3D plane, List<Point3> points) {
        int n = points.size();
        double sxx = 0.0;
        // With an empty list these bounds stay at their start values and the RMS is 0/0, which is
        // NaN.
        double minError = Double.MAX_VALUE;
        double maxError = -Double.MAX_VALUE;
        for (int i=0; i<n; ++i) {
            Vector3 p = points.get(i).minus(plane.point());
            // The distance is signed, so minError can be negative. This assumes plane.normal() is
            // unit length.
            double d = plane.normal().dot(p);
            sxx += d*d;
            minError = Math.min(d, minError);
            maxError = Math.max(d, maxError);
        }
        // This is the root mean square of the signed distances, not a standard deviation. Any
        // constant offset from the plane is included.
        return new FitError(n, minError, maxError, Math.sqrt(sxx/n));
    }

    /**
     * Compute the error on a planar fit, excluding points too far from the plane.
     *
     * @param plane plane to use as the fit.
     * @param points array of points to test on.
     * @param tolerance maximum allowable distance of a point from the plane.
     * @return the fit error.
     * @see FitError
     */
    public static FitError planeFitError(Plane3D plane, List<Point3> points, double tolerance) {
        int n = points.size();
        ArrayList<Point3> t = new ArrayList<>(n);
        for (Point3 p: points) {
            if (Math.abs(plane.distanceTo(p))<=tolerance) {
                t.add(p);
            }
        }
        // Only points within tolerance count toward the error, so n in the result can be smaller
        // than points.size().
        return planeFitError(plane, t);
    }

    /**
     * N-point spherical fit.
     *
     * @param points a list of points to be fit.
     * @return a sphere fitted to the points, or <code>null</code> if the system cannot be solved.
     */
    public static Sphere fitSphere(List<Point3> points) {
        int n = points.size();

        /**
         * Find the centroid.
         */
        Point3 pc = Point3.centroid(points);

        /**
         * Deviations from the centroid and maximum deviation.
         */
        Vector3[] dp = new Vector3[n];
        double maxRR = 0.0;
        int pi = 0;

        for (int i=0; i<n; ++i) {
            Point3 p = points.get(i);
            Vector3 v = p.minus(pc);
            // pi always equals i here, so dp is filled in order.
            dp[pi++] = v;
            double rr = v.lengthSquared();
            maxRR = Math.max(maxRR, rr);
        }
        // maxRR now holds the largest distance from the centroid, not its square.
        maxRR = Math.sqrt(maxRR);

        /**
         * Scale deviations to maximum deviation.
         */
        for (int i=0; i<n; ++i) {
            // Scaling to the largest deviation keeps the normal equations near unit size. If all
            // points coincide, maxRR is zero and the factor is infinite.
            dp[i] = dp[i].multipliedBy(1.0/maxRR);
        }

        /**
         * Create matrices A and B such that Ax=b.
         */
        double[] b = new double[3];
        double suu = 0.0;
        double suv = 0.0;
        double suw = 0.0;
        double svv = 0.0;
        double svw = 0.0;
        double sww = 0.0;

        for (int i=0; i<n; ++i) {
            double u = dp[i].x();
            double v = dp[i].y();
            double w = dp[i].z();
            // Minimising the sum of (|u-c|^2 - r^2)^2 over centred data gives the linear system A
            // c = b, with b the sum of u*|u|^2/2. The centring makes the linear terms cancel.
            double t = 0.5*(u*u+v*v+w*w);
            b[0] += u*t;
            b[1] += v*t;
            b[2] += w*t;
            suu += u*u;
            suv += u*v;
            suw += u*w;
            svv += v*v;
            svw += v*w;
            sww += w*w;
        }

        /**
         * Solve using Cholesky decomposition.
         */
        double[][] a = new double[3][3];
        a[0][0] = suu;
        a[1][1] = svv;
        a[2][2] = sww;
        a[1][0] = a[0][1] = suv;
        a[2][0] = a[0][2] = suw;
        a[2][1] = a[1][2] = svw;

        double[] tp = new double[3];

        // The decomposition fails when the scatter matrix is not positive definite, for example
        // when all points are coplanar. The method then returns null.
        if (!Cholesky.decompose(a, tp)) {
            return null;
        }

        double[] c = new double[3];
        Cholesky.backSubstitute(a, tp, b, c);

        /**
         * Radius is |error| from overall centre.
         */
        Vector3 cv = Vector3.of(c[0], c[1], c[2]);
        // Because the centred points average to zero, r^2 = mean|u|^2 + |c|^2. Scaling by maxRR
        // restores the original units.
        double radius = maxRR*Math.sqrt((suu+svv+sww)/n+cv.lengthSquared());

        /**
         * Correct centre to absolute system.
         */
        Point3 centre = pc.plus(cv.multipliedBy(maxRR));

        /**
         * Return sphere.
         */
        return Sphere.of(centre,radius);
    }

    /**
     * Inner class giving the objective function for fitting a sphere of known radius.
     *
     * @see GeometricFit#fitSphere(List,double)
     */
    private static class SphereFitObjectiveFunction implements ObjectiveFunctionND {
        private double radius;
        private List<Point3> points;

        public SphereFitObjectiveFunction(double radius, List<Point3> points) {
            this.radius = radius;
            // The points are copied, so later changes to the caller's list do not affect the
            // objective.
            this.points = new ArrayList<>(points.size());
            this.points.addAll(points);
        }

        @Override
        public double value(double[] x) {
            Point3 c = Point3.of(x);
            double result = 0.0;
            for (Point3 p: points) {
                // The residual is the signed radial distance from the sphere. The sum of squares
                // is minimised over the centre only.
                double d = p.minus(c).length()-radius;
                result += d*d;
            }
            return result;
        }
    }

    /**
     * Fit a sphere of known radius.
     *
     * @param points points to be fitted.
     * @param radius known radius.
     * @return the fitted sphere.
     */
    public static Sphere fitSphere(List<Point3> points, double radius) {
        /*
         * Get an initial estimate of the centre using the radius-free method and fire up the amoeba.
         */
        Point3 c = fitSphere(points).centre();
        SphereFitObjectiveFunction sof = new SphereFitObjectiveFunction(radius, points);
        Amoeba a = new Amoeba();
        double[] x = new double[3];
        x[0] = c.x();
        x[1] = c.y();
        x[2] = c.z();
        double[] dx = new double[3];
        for (int i=0; i<3; ++i) {
            // The starting simplex step is 1% of the radius in each axis, which ties the search
            // scale to the part size.
            dx[i] = radius*0.01;
        }
        // The amoeba updates x in place to the minimising centre.
        a.minimise(x, dx, 1.0e-10, sof);
        Point3 centre = Point3.of(x);
        return Sphere.of(centre, radius);
    }

    /**
     * Fit a sphere to a set of points with a known radius, only including those points within
     * a set tolerance. The method used is to pick four points at random and to see if any of the other
     * points fall within a tolerance of the sphere through those points. A maximum of 5,000 iterations
     * is used, keeping the sphere that has most points within the tolerance.
     *
     * @param points points to be fitted.
     * @param radius known radius.
     * @param tolerance maximum allowable distance of a point from the sphere.
     * @return the fitted sphere or <code>null</code> if no sphere found.
     */
    public static Sphere fitSphere(List<Point3> points, double radius, double tolerance) {
        List<Point3> t = new ArrayList<>(points.size());
        // A sphere needs more than 5 inliers to be accepted, otherwise the result is null. The
        // refit below keeps the given radius.
        int pointCount = 5;
        Sphere sphere = null;
        /**
         * Repeat this process 5,000 times.
         */
        for (int i = 0; i < 5000; ++i) {
            /**
             * Put four randomly selected points at the front of the list.
             */
            int n = points.size();
            Random random = new Random();
            // The caller's list is shuffled in place. At least four points are needed, or
            // nextInt(n-3) throws.
            int i0 = random.nextInt(n);
            Point3 pt = points.get(0);
            points.set(0, points.get(i0));
            points.set(i0, pt);
            int i1 = random.nextInt(n-1);
            pt = points.get(1);
            points.set(1, points.get(i1+1));
            points.set(i1+1, pt);
            int i2 = random.nextInt(n-2);
            pt = points.get(2);
            points.set(2, points.get(i2+2));
            points.set(i2+2, pt);
            int i3 = random.nextInt(n-3);
            pt = points.get(3);
            points.set(3, points.get(i3+3));
            points.set(i3+3, pt);
            /**
             * Try to create a sphere through those points.
             */
            Sphere s = Sphere.of(points.get(0), points.get(1), points.get(2), radius, points.get(3));
            /**
             * Determine which points are within the sphere surface (+/- tolerance).
             */
            if (s != null) {
                t.clear();
                for (Point3 p: points) {
                    if (Math.abs(s.distanceTo(p))<=tolerance) {
                        t.add(p);
                    }
                }
                if (t.size() > pointCount) {
                    /**
                     * The new sphere has more points within the tolerance than the current best, so  use that.
                     */
                    sphere = fitSphere(t, radius);
                    pointCount = t.size();
                }
            }
        }
        return sphere;
    }

    /**
     * Compute the error on a spherical fit.
     *
     * @param s sphere to use as the fit.
     * @param points array of points to test on.
     * @return the fit error.
     * @see FitError
     */
    public static FitError sphereFitError(Sphere s, List<Point3> points) {
        int n = points.size();
        double sx = 0.0;
        double sxx = 0.0;
        double minError = Double.MAX_VALUE;
        double maxError = -Double.MAX_VALUE;
        for (int i=0; i<n; ++i) {
            Vector3 p = points.get(i).minus(s.centre());
            double d = p.length()-s.radius();
            sx += d;
            sxx += d*d;
            minError = Math.min(d, minError);
            maxError = Math.max(d, maxError);
        }
        double mean = sx/n;
        // This is the standard deviation of the radial residuals about their mean, so a uniform
        // radius bias does not raise it.
        return new FitError(n, minError, maxError, Math.sqrt(sxx/n-mean*mean));
    }

    /**
     * Compute the error on a spherical fit, only counting those points within a tolerance of the sphere.
     *
     * @param s sphere to use as the fit.
     * @param points array of points to test on.
     * @param tolerance maximum allowable distance of a point from the sphere.
     * @return the fit error.
     * @see FitError
     */
    public static FitError sphereFitError(Sphere s, List<Point3> points, double tolerance) {
        int n = points.size();
        ArrayList<Point3> t = new ArrayList<>(n);
        for (Point3 p: points) {
            if (Math.abs(s.distanceTo(p))<=tolerance) {
                t.add(p);
            }
        }
        return sphereFitError(s, t);
    }

    /**
     * N-point circular fit.
     *
     * @param points list of points to be processed.
     * @return the fitted circle, or <code>null</code> if the system cannot be solved.
     */
    public static Circle fitCircle(List<Point2> points) {
        // Same scheme as fitSphere, in two dimensions. Worked example: the points (±1,0) and
        // (0,±1) give suu=svv=2, suv=0 and b=0, so c=0 and the radius is sqrt(4/4)=1.
        int n = points.size();

        /**
         * Find the centroid.
         */
        Point2 pc = Point2.centroid(points);

        /**
         * Deviations from the centroid and maximum deviation.
         */
        Vector2[] dp = new Vector2[n];
        double maxRR = 0.0;
        int pi = 0;

        for (int i=0; i<n; ++i) {
            Point2 p = points.get(i);
            Vector2 v = p.minus(pc);
            dp[pi++] = v;
            double rr = v.lengthSquared();
            maxRR = Math.max(maxRR, rr);
        }
        maxRR = Math.sqrt(maxRR);

        /**
         * Scale deviations to maximum deviation.
         */
        for (int i=0; i<n; ++i) {
            dp[i] = dp[i].multipliedBy(1.0/maxRR);
        }

        /**
         * Create matrices A and B such that Ax=b.
         */
        double[] b = new double[2];
        double suu = 0.0;
        double suv = 0.0;
        double svv = 0.0;

        for (int i=0; i<n; ++i) {
            double u = dp[i].x();
            double v = dp[i].y();
            double t = 0.5*(u*u+v*v);
            b[0] += u*t;
            b[1] += v*t;
            suu += u*u;
            suv += u*v;
            svv += v*v;
        }

        /**
         * Solve using Cholesky decomposition.
         */
        double[][] a = new double[2][2];
        a[0][0] = suu;
        a[1][1] = svv;
        a[1][0] = a[0][1] = suv;

        double[] tp = new double[2];

        // Collinear points make the matrix singular, and the method returns null.
        if (!Cholesky.decompose(a, tp)) {
            return null;
        }

        double[] c = new double[2];
        Cholesky.backSubstitute(a, tp, b, c);

        /**
         * Radius is |error| from overall centre.
         */
        Vector2 cv = Vector2.of(c[0], c[1]);
        double radius = maxRR*Math.sqrt((suu+svv)/n+cv.lengthSquared());

        /**
         * Correct centre to absolute system.
         */
        Point2 centre = pc.plus(cv.multipliedBy(maxRR));

        /**
         * Return circle.
         */
        return Circle.of(centre,radius);
    }

    /**
     * Fit a cone to a set of points (with a good initial guess for the cone).
     *
     * @param points points to be fitted.
     * @param initialEstimate initial estimate of the cone.
     * @return the fitted cone.
     */
    public static Cone fitCone(List<Point3> points, Cone initialEstimate) {
        ConeFitObjectiveFunction cof = new ConeFitObjectiveFunction(points);
        Amoeba a = new Amoeba();
        double[] x = cof.startPoint(initialEstimate);
        double[] dx = new double[x.length];
        for (int i=0; i<dx.length; ++i) {
            // The step of 0.1 is in the parameter units of ConeFitObjectiveFunction, where the
            // second axis point sits about one RMS spread from the apex.
            dx[i] = 0.1;
        }
        x = a.minimise(x, dx, 1.0e-12, cof);
        return cof.cone(x);
    }

    /**
     * Compute the error on a conical fit.
     *
     * @param cone cone to use as the fit.
     * @param points array of points to test on.
     * @return the fit error.
     * @see FitError
     */
    public static FitError coneFitError(Cone cone, List<Point3> points) {
        int n = points.size();
        double sx = 0.0;
        double sxx = 0.0;
        double minError = Double.MAX_VALUE;
        double maxError = -Double.MAX_VALUE;
        for (int i=0; i<n; ++i) {
            double d = cone.distanceTo(points.get(i));
            sx += d;
            sxx += d*d;
            minError = Math.min(d, minError);
            maxError = Math.max(d, maxError);
        }
        double mean = sx/n;
        return new FitError(n, minError, maxError, Math.sqrt(sxx/n-mean*mean));
    }

    /**
     * Compute the transform that when applied to the p points gives a least-squares match to the q points.
     * @param p list of points to operate on.
     * @param q list of target points.
     * @return the transform that when applied to the p points gives a least-squares match to the q points.
     */
    public static final Transform3 align(List<Point3> p, List<Point3> q) {
        if (p.size() != q.size()) {
            // Points are paired by index, so both lists must be the same length and in matching
            // order.
            throw new IllegalArgumentException("Transform3D.align Point lists differ in size");
        }
        Point3 qCentroid = Point3.centroid(q);
        Point3 pCentroid = Point3.centroid(p);
        /* Compute U */
        double[][] U = new double[3][3];
        for (int i=0; i<p.size(); ++i) {
            Vector3 vp = p.get(i).minus(pCentroid);
            double px = vp.x();
            double py = vp.y();
            double pz = vp.z();
            Vector3 vq = q.get(i).minus(qCentroid);
            double qx = vq.x();
            double qy = vq.y();
            double qz = vq.z();
            U[0][0] += px*qx; U[0][1] += px*qy; U[0][2] += px*qz;
            U[1][0] += py*qx; U[1][1] += py*qy; U[1][2] += py*qz;
            U[2][0] += pz*qx; U[2][1] += pz*qy; U[2][2] += pz*qz;
        }
        /* Compute SVD of U */
        double[] w = new double[3];
        double[][] V = new double[3][3];
        Svd.svdcmp(U, w, V);
        /* Compute V*transpose(U) */
        Matrix33 mu = Matrix33.of(U).transpose();
        Matrix33 mv = Matrix33.of(V);
        double[][] d = new double[3][3];
        // The third diagonal entry is the determinant sign of V*transpose(U). Using it forces a
        // proper rotation (determinant +1) instead of a reflection.
        d[0][0] = 1.0; d[1][1] = 1.0; d[2][2] = mu.determinant()*mv.determinant();
        Matrix33 rotation = mv.multipliedBy(Matrix33.of(d)).multipliedBy(mu).asRotation();
        // t = qCentroid - R*pCentroid, so the rotated p centroid lands on the q centroid.
        Vector3 translation = qCentroid.minus(Point3.ORIGIN).minus(rotation.multipliedBy(pCentroid.minus(Point3.ORIGIN)));
        return Transform3.of(rotation,translation);
    }

    /**
     * Compute the rotation matrix that equates p vectors to q vectors in a least-squares sense.
     *
     * @param p the vectors to be transformed.
     * @param q the "correct" values.
     * @return the rotation matrix that should be applied to p vectors.
     */
    public static final Matrix33 vectorAlign(List<Vector3> p, List<Vector3> q) {
        /* Compute U */
        double[][] U = new double[3][3];
        // The vectors are not centred, as they are directions, and q must have at least as many
        // entries as p.
        for (int i=0; i<p.size(); ++i) {
            Vector3 vp = p.get(i);
            double px = vp.x();
            double py = vp.y();
            double pz = vp.z();
            Vector3 vq = q.get(i);
            double qx = vq.x();
            double qy = vq.y();
            double qz = vq.z();
            U[0][0] += px*qx; U[0][1] += px*qy; U[0][2] += px*qz;
            U[1][0] += py*qx; U[1][1] += py*qy; U[1][2] += py*qz;
            U[2][0] += pz*qx; U[2][1] += pz*qy; U[2][2] += pz*qz;
        }
        /* Compute SVD of U */
        double[] w = new double[3];
        double[][] V = new double[3][3];
        Svd.svdcmp(U, w, V);
        /* Compute V*transpose(U) */
        Matrix33 mu = Matrix33.of(U).transpose();
        Matrix33 mv = Matrix33.of(V);
        double[][] d = new double[3][3];
        // The determinant factor again rules out a reflection.
        d[0][0] = 1.0; d[1][1] = 1.0; d[2][2] = mu.determinant()*mv.determinant();
        return mv.multipliedBy(Matrix33.of(d)).multipliedBy(mu).asRotation();
    }

    /**
     * Inner class giving the objective function for fitting a cone, parameterised by the apex and a second
     * point on the axis, both relative to the centroid of the points.
     *
     */
    private static class ConeFitObjectiveFunction implements jhg.math.ObjectiveFunctionND {
        private Point3 centroid;
        private double scale;
        private List<Point3> points;

        public ConeFitObjectiveFunction(List<Point3> points) {
            this.points = new ArrayList<Point3>(points.size());
            this.points.addAll(points);
            centroid = Point3.centroid(points);
            double s = 0.0;
            for (Point3 p: points) {
                s += p.minus(centroid).lengthSquared();
            }
            // scale is the RMS distance of the points from their centroid. It fixes the distance
            // from the apex to the second axis point through the half angle.
            scale = Math.sqrt(s/points.size());
        }

        public double[] startPoint(Cone cone) {
            double[] x = new double[6];
            Point3 apex = cone.apex();
            Vector3 v0 = apex.minus(centroid);
            x[0] = v0.x();
            x[1] = v0.y();
            x[2] = v0.z();
            // Placing p1 at scale/tan(halfAngle) along the axis lets cone() recover the angle as
            // atan(scale/|p1-apex|).
            Point3 p1 = apex.plus(cone.direction().multipliedBy(scale/Math.tan(cone.halfAngle())));
            Vector3 v1 = p1.minus(centroid);
            x[3] = v1.x();
            x[4] = v1.y();
            x[5] = v1.z();
            return x;
        }

        public final Cone cone(double[] x) {
            Point3 apex = centroid.plus(Vector3.of(x[0], x[1], x[2]));
            Point3 p1 = centroid.plus(Vector3.of(x[3],x[4],x[5]));
            Vector3 direction = p1.minus(apex).normalised();
            // A longer apex-to-p1 distance gives a narrower cone. The angle approaches 90 degrees
            // as the points meet.
            double angle = Math.atan(scale/p1.minus(apex).length());
            return Cone.of(apex, direction, angle);
        }

        @Override
        public double value(double[] x) {
            Cone cone = cone(x);
            double s = 0.0;
            for (Point3 p: points) {
                double d = cone.distanceTo(p);
                s += d*d;
            }
            // This is the mean squared distance, so the value does not grow with the number of
            // points.
            return s/points.size();
        }
    }

    /**
     * Compute the error on a cylindrical fit.
     *
     * @param cylinder cylinder to use as the fit.
     * @param points array of points to test on.
     * @return the fit error.
     * @see FitError
     */
    public static FitError cylinderFitError(Cylinder cylinder, List<Point3> points) {
        int n = points.size();
        double sx = 0.0;
        double sxx = 0.0;
        double minError = Double.MAX_VALUE;
        double maxError = -Double.MAX_VALUE;
        for (int i=0; i<n; ++i) {
            double d = cylinder.distanceTo(points.get(i));
            sx += d;
            sxx += d*d;
            minError = Math.min(d, minError);
            maxError = Math.max(d, maxError);
        }
        double mean = sx/n;
        return new FitError(n, minError, maxError, Math.sqrt(sxx/n-mean*mean));
    }

    private static class CylinderFitObjectiveFunction implements ObjectiveFunctionND {
        private Vector3 xAxis;
        private Vector3 yAxis;
        private Vector3 zAxis;
        private Point3 origin;
        private List<Point3> points;

        public CylinderFitObjectiveFunction(Vector3 xAxis, Vector3 yAxis, Vector3 zAxis, Point3 origin, List<Point3> points) {
            this.points = new ArrayList<>(points.size());
            this.points.addAll(points);
            this.xAxis = xAxis;
            this.yAxis = yAxis;
            this.zAxis = zAxis;
            this.origin = origin;
        }

        public final Cylinder cylinder(double[] x) {
            double radius = x[0];
            Point3 point = origin.plus(xAxis.multipliedBy(x[1]).plus(yAxis.multipliedBy(x[2])));
            // Direction is zAxis plus x/y tilts and is not normalised here. The initial estimate
            // is the zero tilt.
            Vector3 direction = zAxis.plus(xAxis.multipliedBy(x[3]).plus(yAxis.multipliedBy(x[4])));
            return Cylinder.of(point, direction, radius);
        }

        public double[] startPoint(double radius) {
            double[] x = new double[5];
            x[0] = radius;
            x[1] = 0.0;
            x[2] = 0.0;
            x[3] = 0.0;
            x[4] = 0.0;
            return x;
        }

        @Override
        public double value(double[] x) {
            Cylinder cylinder = cylinder(x);
            double s = 0.0;
            for (Point3 p: points) {
                double d = cylinder.distanceTo(p);
                s += d*d;
            }
            return s/ points.size();
        }
    }

    public static Cylinder fitCylinder(List<Point3> points, Vector3 directionEstimate) {
        /* Build two orthogonal vectors to directionEstimate */
        Vector3 zAxis = directionEstimate.normalised();
        // These are two vectors perpendicular to zAxis. The longer one is kept so the cross
        // product stays well conditioned for any axis.
        Vector3 t = Vector3.of(0.0, zAxis.z(), -zAxis.y());
        Vector3 t1 = Vector3.of(-zAxis.z(), 0.0, zAxis.x());
        if (t.lengthSquared()<t1.lengthSquared()) {
            t = t1;
        }
        Vector3 xAxis = t.cross(zAxis).normalised();
        Vector3 yAxis = zAxis.cross(xAxis);
        /* Compute centroid */
        Point3 centroid = Point3.centroid(points);
        /* Build list of points in circle plane */
        List<Point2> cPoints = new ArrayList<>(points.size());
        for (Point3 p: points) {
            Vector3 v = p.minus(centroid);
            double x = v.dot(xAxis);
            double y = v.dot(yAxis);
            cPoints.add(Point2.of(x, y));
        }
        /* Fit a circle */
        Circle c = fitCircle(cPoints);
        double cx = c.centre().x();
        double cy = c.centre().y();
        double radius = c.radius();
        // The circle centre lifted back into 3D becomes the origin of the cylinder parameters, so
        // the start point is all zeros apart from the radius.
        Point3 axisPoint = centroid.plus(xAxis.multipliedBy(cx).plus(yAxis.multipliedBy(cy)));
        /* Now use the Amoeba minimizer to find the vectors that result in the lowest fit error */
        CylinderFitObjectiveFunction cof = new CylinderFitObjectiveFunction(xAxis, yAxis, zAxis, axisPoint, points);
        Amoeba a = new Amoeba();
        double[] x = cof.startPoint(radius);
        double[] dx = new double[x.length];
        for (int i=0; i<dx.length; ++i) {
            dx[i] = 0.1;
        }
        x = a.minimise(x, dx, 1.0e-10, cof);
        return cof.cylinder(x);
    }
}
