/*
 * Parses SVG path data, read one character at a time, into a Shape made of Curve objects. The
 * parser works by recursive descent and keeps one lookahead character in currentCharacter, with
 * its offset in currentPosition. Each grammar-rule method consumes its input. It returns null, NaN
 * or false when its construct is absent, and throws SvgParseException when a construct starts but
 * is malformed. Command methods add segments to the current curve and advance endPoint, which
 * relative coordinates are offsets from. A moveto, or a close followed by more drawing, commits
 * the current curve to the shape and begins a new one. Elliptical arcs are converted to centre
 * form and split into weighted segments passed to arcTo.
 */
package jhg.curve;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import jhg.math.Point2;
import jhg.math.Vector2;

public class SvgParse
{
    /**
     * Holds one parsed x,y number pair before getPoint turns it into an absolute point or an
     * offset from endPoint.
     */
    private class CoordinatePair
    {
        final double x;
        final double y;

        CoordinatePair(double x, double y)
        {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Runs the whole parse. A parse error is rethrown with the offset where the lookahead stopped,
     * giving messages such as "Position 4: Co-ordinate pair expected". IOException from the reader
     * passes through unchanged.
     */
    public static Shape parse(Reader input)
        throws SvgParseException, IOException
    {
        SvgParse parser = new SvgParse(input);

        try {

            return parser.parse();

        } catch (SvgParseException pe) {

            // The new exception carries only the formatted message; the caught exception is not
            // attached as its cause.
            throw new SvgParseException(String.format("Position %d: %s",
                                                      parser.currentPosition,
                                                      pe.getMessage()));
        }
    }

    /**
     * Wraps the path text in a StringReader and uses the Reader overload, so errors get the same
     * position prefix.
     */
    public static Shape parse(String path)
        throws SvgParseException, IOException
    {
        return parse(new StringReader(path));
    }

    private Reader reader;
    /**
     * One-character lookahead holding the last value returned by read(), or -1 once the input is
     * exhausted.
     */
    private int currentCharacter;
    /**
     * Count of characters consumed so far; it is used only to locate errors in the message built
     * by the static parse.
     */
    private int currentPosition;
    /**
     * Receives each finished curve in the order its subpath was completed.
     */
    private Shape shape;
    /**
     * Curve being built. It stays null until the first moveto, so every drawing command depends on
     * a moveto having been parsed before it.
     */
    private Curve curve;
    /**
     * H, V and every relative command compute their new point from this value, so each handler
     * updates it before adding a segment.
     */
    private Point2 endPoint = Point2.ORIGIN; // points to most-recent point on curve
    /**
     * A close command copies this back into endPoint, so relative commands after a close start
     * from the subpath start.
     */
    private Point2 subpathStart = Point2.ORIGIN; // start point of the current subpath

    /**
     * Reads the first character at once so that the lookahead is filled before any rule runs;
     * position 0 refers to that character.
     */
    private SvgParse(Reader input)
        throws IOException
    {
        this.shape = new Shape();
        this.curve = null;

        this.reader = input;
        this.currentCharacter = this.reader.read();
        this.currentPosition = 0;
    }

    private void nextCharacter()
        throws IOException
    {
        // At end of input (-1) the reader is not read again and the position stops advancing, so
        // repeated calls at the end leave the state unchanged.
        if (this.currentCharacter >= 0) {
            this.currentCharacter = this.reader.read();
            ++this.currentPosition;
        }
    }

    private void skipWhiteSpace()
        throws IOException
    {
        // Any code point up to and including the space character counts as whitespace, so tab, CR,
        // LF and other control characters are skipped; -1 stops the loop.
        while((this.currentCharacter >= 0) &&
              (this.currentCharacter <= ' ')) {
            this.currentCharacter = this.reader.read();
            ++this.currentPosition;
        }
    }

    /**
     * Skips whitespace, at most one comma, then more whitespace. It returns true only when a comma
     * was consumed, which lets callers reject a comma that is not followed by another argument.
     */
    private boolean skipWhiteSpaceOrComma()
        throws IOException
    {
        this.skipWhiteSpace();

        if (this.currentCharacter == ',') {
            this.nextCharacter();
            this.skipWhiteSpace();

            return true;
        }

        return false;
    }

    /*
    svg_path:
        wsp* moveto_drawto_command_groups? wsp*
     */
    private Shape parse()
        throws SvgParseException, IOException
    {
        // A path must open with a moveto. Empty or whitespace-only input, or input that starts
        // with any other character, raises "Path is empty".
        if (!this.parseMoveToDrawToGroup()) {

            throw new SvgParseException("Path is empty");
        }

        // Groups repeat until parseMoveTo sees no M or m. Text after the last recognised command
        // is left unread and does not raise an error.
        while (this.parseMoveToDrawToGroup()) {
        }

        // The last curve is committed here because nothing after it would add it to the shape.
        // Only this final curve is checked for emptiness before being added.
        if (this.curve != null) {

            if (!this.curve.isEmpty()) {
                this.shape.add(this.curve);
            }
        }

        return this.shape;
    }

    /*
    moveto_drawto_command_group:
        wsp* moveto wsp* drawto_commands?
    */
    private boolean parseMoveToDrawToGroup()
        throws SvgParseException, IOException
    {
        // When the next non-space character is not a moveto letter, nothing else is consumed and
        // false ends the outer loop in parse.
        if (!this.parseMoveTo()) {

            return false;
        }

        // Commands are read until parseCommand returns false. That happens at a moveto letter,
        // after a close not followed by a drawing command, and at any unrecognised character or
        // end of input.
        while (this.parseCommand()) {
        }

        return true;
    }

    /*
    drawto_command:
        wsp* moveto |
        wsp* lineto |
        wsp* horizontal_lineto |
        wsp* vertical_lineto |
        wsp* curveto |
        wsp* smooth_cubic_bezier_curveto |
        wsp* smooth_quadratic_bezier_curveto |
        wsp* elliptical_arc |
        wsp* 'z'
     */
    private boolean parseCommand()
        throws SvgParseException, IOException
    {
        // A comma between commands is skipped along with whitespace, so "L 1 2, L 3 4" is
        // accepted.
        this.skipWhiteSpaceOrComma();

        // Uppercase letters pass true for absolute coordinates and lowercase letters pass false
        // for offsets from endPoint. Each handler is entered with the command letter already
        // consumed.
        switch(this.currentCharacter) {

            case 'M':
            // The letter is left unconsumed so that parseMoveTo can read it when the next group
            // starts.
            case 'm': return false;

            case 'L': {
                this.nextCharacter();
                this.parseLineTo(true);
                return true;
            }

            case 'l': {
                this.nextCharacter();
                this.parseLineTo(false);
                return true;
            }

            case 'H': {
                this.nextCharacter();
                this.parseHorizotalTo(true);
                return true;
            }

            case 'h': {
                this.nextCharacter();
                this.parseHorizotalTo(false);
                return true;
            }

            case 'V': {
                this.nextCharacter();
                this.parseVerticalTo(true);
                return true;
            }

            case 'v': {
                this.nextCharacter();
                this.parseVerticalTo(false);
                return true;
            }

            case 'C': {
                this.nextCharacter();
                this.parseCubicTo(true);
                return true;
            }

            case 'c': {
                this.nextCharacter();
                this.parseCubicTo(false);
                return true;
            }

            case 'Q': {
                this.nextCharacter();
                this.parseQuadraticTo(true);
                return true;
            }

            case 'q': {
                this.nextCharacter();
                this.parseQuadraticTo(false);
                return true;
            }

            case 'S': {
                this.nextCharacter();
                this.parseSmoothCubicTo(true);
                return true;
            }

            case 's': {
                this.nextCharacter();
                this.parseSmoothCubicTo(false);
                return true;
            }

            case 'T': {
                this.nextCharacter();
                this.parseSmoothQuadratic(true);
                return true;
            }

            case 't': {
                this.nextCharacter();
                this.parseSmoothQuadratic(false);
                return true;
            }

            case 'A': {
                this.nextCharacter();
                this.parseArc(true);
                return true;
            }

            case 'a': {
                this.nextCharacter();
                this.parseArc(false);
                return true;
            }

            case 'Z':
            case 'z': {
                this.nextCharacter();
                // Closes the current curve and moves the pen back to the subpath start, so a
                // relative command after the close is measured from there.
                this.curve.close();
                this.endPoint = this.subpathStart;
                this.skipWhiteSpace();
                // Returning false ends the group, so that a following move starts a new one. Any
                // other drawing command starts a new curve at the start of the closed subpath.
                if ("LlHhVvCcQqSsTtAa".indexOf(this.currentCharacter) < 0) {
                    // The closed curve stays current, and the next moveto or the end of parse
                    // commits it.
                    return false;
                }
                // The closed curve is committed and a fresh curve begins at subpathStart, so
                // drawing after z never adds to a curve that has already been closed.
                this.shape.add(this.curve);
                this.curve = Curve.begin(this.endPoint);
                return true;
            }

            // Any other character, including -1 at end of input, ends the group without being
            // consumed.
            default: return false;
        }
    }

    /*
    moveto:
        ('M' | 'm') wsp* coordinate_pair_sequence
     */
    private boolean parseMoveTo()
        throws SvgParseException, IOException
    {
        this.skipWhiteSpace();

        boolean absolute = false;

        // Only M or m starts a group; any other character returns false and is left for the
        // caller.
        switch(this.currentCharacter) {

            case 'M': {

                absolute = true;
                break;
            }

            case 'm': {

                absolute = false;
                break;
            }

            default: {

                return false;
            }
        }

        this.nextCharacter();
        this.skipWhiteSpace();

        // Relative moveto coordinates are offsets from endPoint, which is the origin for the first
        // moveto. For example, "m 10 10 m 5 5" starts the second subpath at (15,15).
        Point2 ep = this.getPoint(absolute);

        if (ep == null) {

            throw new SvgParseException("Move co-ordinate pair expected");
        }

        this.endPoint = ep;
        // Recorded so that a later close can return the pen to this point.
        this.subpathStart = ep;

        // The previous curve is committed before the new one begins. Unlike the final curve in
        // parse, it is added without an emptiness check.
        if (this.curve != null) {

            this.shape.add(this.curve);
        }

        this.curve = Curve.begin(this.endPoint);

        // Extra coordinate pairs after a moveto become line segments, in the same absolute or
        // relative mode as the moveto.
        this.parseAdditionalLineTo(absolute);

        return true;
    }

    /*
    lineto:
        (* L | l *) wsp* coordinate_pair_sequence
     */
    private void parseLineTo(boolean absolute)
        throws SvgParseException, IOException
    {
        // The first pair is required, so a lineto letter with no coordinates raises an error.
        this.skipWhiteSpace();

        Point2 ep = this.getPoint(absolute);

        if (ep == null) {

            throw new SvgParseException("Co-ordinate pair expected");
        }

        // endPoint is updated before the segment is added, so the next relative pair is taken from
        // this point.
        this.endPoint = ep;

        this.curve.lineTo(this.endPoint);

        this.parseAdditionalLineTo(absolute);
    }

    /*
    coordinate_pair_sequence:
        coordinate_pair | coordinate_pair comma_wsp? coordinate_pair_sequence
     */

    private void parseAdditionalLineTo(boolean absolute)
        throws SvgParseException, IOException
    {
        // Each pass reads one more pair. A missing pair ends the sequence unless a comma was just
        // consumed, so "L 1 2, 3 4" gives two segments while "L 1 2, Z" throws.
        while(true) {

            boolean commaFound = this.skipWhiteSpaceOrComma();

            Point2 ep = this.getPoint(absolute);

            if (ep == null) {

                if (commaFound) {

                    throw new SvgParseException("Comma found before command letter");
                }

                break;
            }

            this.endPoint = ep;

            this.curve.lineTo(this.endPoint);
        }
    }

    /*
    horizontal_lineto:
        ('H' | 'h') wsp* x_sequence
     */
    private void parseHorizotalTo(boolean absolute)
        throws SvgParseException, IOException
    {
        this.skipWhiteSpace();

        // Only x is read and y is carried over from endPoint. From (3,4), "H 10" goes to (10,4)
        // and "h 10" goes to (13,4).
        double x = this.parseSignedNumber();

        if (Double.isNaN(x)) {

            throw new SvgParseException("Horizontal co-ordinate expected");
        }

        if (absolute) {

            this.endPoint = Point2.of(x, this.endPoint.y());

        } else {

            this.endPoint = this.endPoint.plus(Vector2.of(x, 0));
        }

        this.curve.lineTo(this.endPoint);

        // Further x values repeat the move under the same trailing-comma rule as
        // parseAdditionalLineTo.
        while (true) {

            boolean commaFound = this.skipWhiteSpaceOrComma();

            x = this.parseSignedNumber();

            if (Double.isNaN(x)) {

                if (commaFound) {

                    throw new SvgParseException("Comma found before command letter");
                }

                return;
            }

            if (absolute) {

                this.endPoint = Point2.of(x, this.endPoint.y());

            } else {

                this.endPoint = this.endPoint.plus(Vector2.of(x, 0));
            }

            this.curve.lineTo(this.endPoint);
        }
    }

    /*
    vertical_lineto:
        ('V' | 'v') wsp* y_sequence
     */
    private void parseVerticalTo(boolean absolute)
        throws SvgParseException, IOException
    {
        this.skipWhiteSpace();

        // Only y changes and x is kept from endPoint. From (3,4), "V 1" goes to (3,1) and "v -2"
        // goes to (3,2).
        double y = this.parseSignedNumber();

        if (Double.isNaN(y)) {

            throw new SvgParseException("Vertical co-ordinate expected");
        }

        if (absolute) {

            this.endPoint = Point2.of(this.endPoint.x(), y);

        } else {

            this.endPoint = this.endPoint.plus(Vector2.of(0, y));
        }

        this.curve.lineTo(this.endPoint);

        // Further y values repeat the move under the same trailing-comma rule as the other
        // sequences.
        while (true) {

            boolean commaFound = this.skipWhiteSpaceOrComma();

            y = this.parseSignedNumber();

            if (Double.isNaN(y)) {

                if (commaFound) {

                    throw new SvgParseException("Comma found before command letter");
                }

                return;
            }

            if (absolute) {

                this.endPoint = Point2.of(this.endPoint.x(), y);

            } else {

                this.endPoint = this.endPoint.plus(Vector2.of(0, y));
            }

            this.curve.lineTo(this.endPoint);
        }
    }

    /*
    curveto:
        ('C' | 'c') wsp* curveto_argument_sequence |
    curveto_argument_sequence:
        curveto_argument | curveto_argument comma_wsp? curveto_argument_sequence
    curveto_argument:
        coordinate_pair comma_wsp? coordinate_pair comma_wsp? coordinate_pair
     */
    private void parseCubicTo(boolean absolute)
        throws SvgParseException, IOException
    {
        this.skipWhiteSpace();

        // In relative mode all three pairs are offsets from the same point, because endPoint
        // changes only after the end pair is read. From (10,10), "c 1 0 2 0 3 0" gives controls
        // (11,10) and (12,10) and end (13,10).
        Point2 controlPoint1 = this.getPoint(absolute);

        if (controlPoint1 == null) {

            throw new SvgParseException("First cubic control point expected");
        }

        this.skipWhiteSpaceOrComma();

        Point2 controlPoint2 = this.getPoint(absolute);

        if (controlPoint2 == null) {

            throw new SvgParseException("Second cubic control point expected");
        }

        this.skipWhiteSpaceOrComma();

        Point2 ep = this.getPoint(absolute);

        if (ep == null) {

            throw new SvgParseException("Cubic end point expected");
        }

        this.endPoint = ep;

        this.curve.cubicTo(controlPoint1,
                           controlPoint2,
                           this.endPoint);

        // Further triples add more cubic segments. Only a missing first control point ends the
        // sequence; a missing second or third pair is an error.
        while (true) {

            boolean commaFound = this.skipWhiteSpaceOrComma();

            controlPoint1 = this.getPoint(absolute);

            if (controlPoint1 == null) {

                if (commaFound) {

                    throw new SvgParseException("Comma found before command letter");
                }

                return;
            }

            this.skipWhiteSpaceOrComma();

            controlPoint2 = this.getPoint(absolute);

            if (controlPoint2 == null) {

                throw new SvgParseException("Second cubic control point expected");
            }

            this.skipWhiteSpaceOrComma();

            ep = this.getPoint(absolute);

            if (ep == null) {

                throw new SvgParseException("Cubic end point expected");
            }

            this.endPoint = ep;

            this.curve.cubicTo(controlPoint1,
                               controlPoint2,
                               this.endPoint);
        }
    }

    /*
    quadratic_bezier_curveto:
        ('Q' | 'q') wsp* quadratic_bezier_curveto_argument_sequence |
    quadratic_bezier_curveto_argument_sequence:
        quadratic_bezier_curveto_argument |
        quadratic_bezier_curveto_argument comma_wsp? quadratic_bezier_curveto_argument_sequence
    quadratic_bezier_curveto_argument:
        coordinate_pair comma_wsp? coordinate_pair
     */
    private void parseQuadraticTo(boolean absolute)
        throws SvgParseException, IOException
    {
        this.skipWhiteSpace();

        // Each segment takes two pairs, and in relative mode both are offsets from the endPoint
        // that held before the segment.
        Point2 controlPoint1 = this.getPoint(absolute);

        if (controlPoint1 == null) {

            throw new SvgParseException("Quadratic control point expected");
        }

        this.skipWhiteSpaceOrComma();

        Point2 ep = this.getPoint(absolute);

        if (ep == null) {

            throw new SvgParseException("Quadratic end point expected");
        }

        this.endPoint = ep;

        this.curve.quadraticTo(controlPoint1, this.endPoint);

        // Further control and end pairs add more quadratic segments; a control pair without an end
        // pair throws.
        while (true) {

            boolean commaFound = this.skipWhiteSpaceOrComma();

            controlPoint1 = this.getPoint(absolute);

            if (controlPoint1 == null) {

                if (commaFound) {

                    throw new SvgParseException("Comma found before command letter");
                }

                return;
            }

            this.skipWhiteSpaceOrComma();

            ep = this.getPoint(absolute);

            if (ep == null) {

                throw new SvgParseException("Quadratic end point expected");
            }

            this.endPoint = ep;

            this.curve.quadraticTo(controlPoint1,
                                   this.endPoint);
        }
    }

    /*
    smooth_cubic_bezier_curveto:
        ('S' | 's') wsp* smooth_cubic_bezier_curveto_argument_sequence |
    smooth_cubic_bezier_curveto_argument_sequence:
        smooth_cubic_bezier_curveto_argument |
        smooth_cubic_bezier_curveto_argument comma_wsp? smooth_cubic_bezier_curveto_argument_sequence
    smooth_cubic_bezier_curveto_argument:
        coordinate_pair comma_wsp? coordinate_pair
     */
    private void parseSmoothCubicTo(boolean absolute)
        throws SvgParseException, IOException
    {
        this.skipWhiteSpace();

        // Only the second control point is written in the path; smoothCubicTo receives just this
        // point and the end point.
        Point2 controlPoint2 = this.getPoint(absolute);

        if (controlPoint2 == null) {

            throw new SvgParseException("Smooth cubic control point expected");
        }

        this.skipWhiteSpaceOrComma();

        Point2 ep = this.getPoint(absolute);

        if (ep == null) {

            throw new SvgParseException("Smooth cubic end point expected");
        }

        this.endPoint = ep;

        this.curve.smoothCubicTo(controlPoint2, this.endPoint);

        // Further pairs of control and end points repeat the smooth cubic with the same comma and
        // error rules.
        while (true) {

            boolean commaFound = this.skipWhiteSpaceOrComma();

            controlPoint2 = this.getPoint(absolute);

            if (controlPoint2 == null) {

                if (commaFound) {

                    throw new SvgParseException("Comma found before command letter");
                }

                return;
            }

            this.skipWhiteSpaceOrComma();

            ep = this.getPoint(absolute);

            if (ep == null) {

                throw new SvgParseException("Smooth cubic end point expected");
            }

            this.endPoint = ep;

            this.curve.smoothCubicTo(controlPoint2, this.endPoint);
        }
    }

    /*
    smooth_quadratic_bezier_curveto:
        ('T' | 't') wsp* smooth_quadratic_bezier_curveto_argument_sequence |
    smooth_quadratic_bezier_curveto_argument_sequence:
        coordinate_pair | coordinate_pair comma_wsp? smooth_quadratic_bezier_curveto_argument_sequence
     */
    private void parseSmoothQuadratic(boolean absolute)
        throws SvgParseException, IOException
    {
        this.skipWhiteSpace();

        // Only the end point is read; smoothQuadraticTo receives nothing else.
        Point2 ep = this.getPoint(absolute);

        if (ep == null) {

            throw new SvgParseException("Smooth quadratic endpoint expected");
        }

        this.endPoint = ep;

        this.curve.smoothQuadraticTo(this.endPoint);

        // Further end points repeat the smooth quadratic until no pair follows.
        while (true) {

            boolean commaFound = this.skipWhiteSpaceOrComma();

            ep = this.getPoint(absolute);

            if (ep == null) {

                if (commaFound) {

                    throw new SvgParseException("Comma found before command letter");
                }

                return;
            }

            this.endPoint = ep;

            this.curve.smoothQuadraticTo(this.endPoint);
        }
    }

    /*
    elliptical_arc:
        ( 'A' | 'a' ) wsp* elliptical_arc_argument_sequence |
    elliptical_arc_argument_sequence:
        elliptical_arc_argument | elliptical_arc_argument comma_wsp? elliptical_arc_argument_sequence
    elliptical_arc_argument:
        nonnegative_number comma_wsp? nonnegative_number comma_wsp? number comma_wsp? flag comma_wsp? flag comma_wsp? coordinate_pair
     */
    private void parseArc(boolean absolute)
        throws SvgParseException, IOException
    {
        this.skipWhiteSpace();

        // getArcParameters returns null only when no first radius is present; any later missing
        // piece throws from inside it.
        ArcParameters arcParameters = this.getArcParameters();

        if (arcParameters == null) {

            throw new SvgParseException("First arc radius expected");
        }

        // The end point follows the two radii, the rotation angle and the two flags.
        this.skipWhiteSpaceOrComma();

        Point2 ep = this.getPoint(absolute);

        if (ep == null) {

            throw new SvgParseException("Arc end point expected");
        }

        this.endPoint = ep;

        this.addArcToCurve(arcParameters, this.endPoint);

        // Further arc argument sets repeat until no first radius follows, under the same
        // trailing-comma rule.
        while (true) {

            boolean commaFound = this.skipWhiteSpaceOrComma();

            arcParameters = this.getArcParameters();

            if (arcParameters == null) {

                if (commaFound) {

                    throw new SvgParseException("Comma found before command letter");
                }

                return;
            }

            this.skipWhiteSpaceOrComma();

            ep = this.getPoint(absolute);

            if (ep == null) {

                throw new SvgParseException("Arc end point expected");
            }

            this.endPoint = ep;

            this.addArcToCurve(arcParameters, this.endPoint);
        }
    }

    /**
     * The radii are read with parseNumber, so a '+' or '-' before a radius is not taken as part of
     * a number. The rotation angle may be signed.
     */
    private ArcParameters getArcParameters()
        throws SvgParseException, IOException
    {
        double rx = this.parseNumber();

        if (Double.isNaN(rx)) {

            return null;
        }

        this.skipWhiteSpaceOrComma();

        double ry = this.parseNumber();

        if (Double.isNaN(ry)) {

            throw new SvgParseException("Second arc radius expected");
        }

        this.skipWhiteSpaceOrComma();

        double angle = this.parseSignedNumber();

        if (Double.isNaN(angle)) {

            throw new SvgParseException("Angle expected");
        }

        // Degrees to radians; for example, 90 becomes about 1.5708.
        angle = angle * (Math.PI / 180.0);

        this.skipWhiteSpaceOrComma();

        boolean largeArcFlag;

        // Each flag is a single '0' or '1' character, so flags may run together with what follows.
        // For example, "a5 5 0 1010 10" reads the large-arc flag 1, the sweep flag 0 and the end
        // offset (10,10).
        switch(this.currentCharacter) {

            case '0': {
                largeArcFlag = false;
                break;
            }

            case '1': {
                largeArcFlag = true;
                break;
            }

            default: {

                throw new SvgParseException("Bad large angle flag for arc");
            }
        }

        // The flag character is consumed, and any separator before the sweep flag is optional.
        this.nextCharacter();
        this.skipWhiteSpaceOrComma();

        boolean sweepFlag;

        switch(this.currentCharacter) {

            case '0': {
                sweepFlag = false;
                break;
            }

            case '1': {
                sweepFlag = true;
                break;
            }

            default: {

                throw new SvgParseException("Bad sweep flag for arc");
            }
        }

        // No separator is skipped here because parseArc skips one before reading the end point.
        this.nextCharacter();

        return new ArcParameters(rx, ry, angle, largeArcFlag, sweepFlag);
    }

    /**
     * Converts an endpoint-form arc to centre form, splits the sweep into pieces of at most a
     * quarter turn, and appends each piece through curve.arcTo with its own weight.
     */
    private void addArcToCurve(ArcParameters arcParameters, Point2 endPoint)
    {
        double rx = arcParameters.rx();
        double ry = arcParameters.ry();
        double angle = arcParameters.angle();
        boolean largeArcFlag = arcParameters.largeArcFlag();
        boolean sweepFlag = arcParameters.sweepFlag();

        // The start point comes from the curve rather than this.endPoint, because the caller has
        // already set endPoint to the arc's end.
        Point2 s = this.curve.endPoint();

        // When the start and end are the same point, the arc adds no segment at all.
        if (s.x() == endPoint.x() && s.y() == endPoint.y()) {

            return;
        }

        // A zero radius reduces the arc to a straight line.
        if (rx == 0.0 || ry == 0.0) {

            this.curve.lineTo(endPoint);
            return;
        }

        /*
        STEP ONE
        Compute x1', y1'
         */
        double cp = Math.cos(angle);
        double sp = Math.sin(angle);
        // Half the chord from end to start, rotated by minus the angle into the ellipse's axis
        // frame. For angle 0, start (0,0) and end (10,0): xm = -5, ym = 0, so xp = -5 and yp = 0.
        double xm = (s.x() - endPoint.x()) / 2.0;
        double ym = (s.y() - endPoint.y()) / 2.0;
        double xp = cp * xm + sp * ym;
        double yp = -sp * xm + cp * ym;

        /*
        STEP TWO
        Compute cx', cy'
         */
        double rx2 = rx * rx;
        double ry2 = ry * ry;
        double xp2 = xp * xp;
        double yp2 = yp * yp;
        // A value above 1 means the radii cannot reach the end point. Scaling both radii by its
        // square root makes the value exactly 1; with rx = ry = 2 and xp = -5, the check is 6.25,
        // the scale is 2.5 and both radii become 5.
        double radiusCheck = xp2 / rx2 + yp2 / ry2;

        if (radiusCheck > 1.0) {

            // Correct radii if internal consistency lost
            radiusCheck = Math.sqrt(radiusCheck);
            rx *= radiusCheck;
            ry *= radiusCheck;
            rx2 = rx * rx;
            ry2 = ry * ry;
        }

        // Zero radii and coinciding endpoints, which would make this divisor zero, are handled
        // above.
        double t = (rx2 * ry2 - rx2 * yp2 - ry2 * xp2) /
                   (rx2 * yp2 + ry2 * xp2);

        // After radius scaling, rounding can leave the numerator slightly negative, so it is
        // clamped to zero before the square root. In the worked case the numerator is 625 - 0 -
        // 625 = 0, so t = 0 and the centre is the chord midpoint (5,0).
        t = t < 0 ? 0 : Math.sqrt(t);

        // The sign selects one of the two possible centres; equal flags take the negative root.
        if (largeArcFlag == sweepFlag) {

            t = -t;
        }

        // Centre in the rotated frame, perpendicular to the half-chord and scaled by the radii.
        double cxp = t * rx * yp / ry;
        double cyp = -t * ry * xp / rx;

        /*
        STEP THREE
        Compute cx, cy
         */
        double cx = cp * cxp - sp * cyp + (s.x() + endPoint.x()) / 2.0;
        // The centre is rotated back by the angle and moved by the chord midpoint into user
        // coordinates.
        double cy = sp * cxp + cp * cyp + (s.y() + endPoint.y()) / 2.0;

        System.out.println("rx:     " + rx);
        System.out.println("ry:     " + ry);
        System.out.println("angle:  " + 180.0 * angle / Math.PI);
        System.out.println("cx:     " + cx);
        System.out.println("cy:     " + cy);

        /*
        STEP FIVE
        Determine theta1, dTheta
         */
        Vector2 u = Vector2.of(1.0, 0.0);
        // The components are multiplied by ry and rx instead of divided by rx and ry. This scales
        // the vector by the positive factor rx·ry, so theta1, its angle from the x axis, is the
        // same as for the unit-circle vector.
        Vector2 v = Vector2.of((xp - cxp) * ry, (yp - cyp) * rx);
        double theta1 = u.angle(v);
        u = v;
        v = Vector2.of((-xp - cxp) * ry, (-yp - cyp) * rx);
        // dTheta is the angle Vector2.angle gives from the start vector to the end vector, built
        // the same way from the mirrored point (-xp, -yp).
        double dTheta = u.angle(v);

        // With the sweep flag set the sweep must be positive, and otherwise negative, so a full
        // turn is added or removed to match; for example, -90° with sweep 1 becomes 270°.
        if (sweepFlag) {

            if (dTheta < 0) {

                dTheta += 2.0 * Math.PI;
            }

        } else {

            if (dTheta > 0) {

                dTheta -= 2.0 * Math.PI;
            }
        }

        System.out.println("theta1: " + (180.0 * theta1 / Math.PI));
        System.out.println("dTheta: " + (180.0 * dTheta / Math.PI));

        /*
        Determine set of points and tangents on "unit" ellipse
         */
        List<Double> angleList = new ArrayList(5);

        // The list holds the angle where each piece starts, followed by the final end angle; a
        // sweep of 90° or less leaves just the start and end.
        angleList.add(theta1);

        // While at least a half turn remains, quarter-turn pieces are cut off, and the remainder
        // is halved. For a 270° sweep the angles become θ, θ+90, θ+180, θ+225 and θ+270, giving
        // four pieces of 90, 90, 45 and 45 degrees.
        if (dTheta > 0) {

            if (dTheta > Math.PI / 2) {

                while (dTheta >= Math.PI) {

                    theta1 += Math.PI / 2;
                    dTheta -= Math.PI / 2;
                    angleList.add(theta1);
                }

                dTheta *= 0.5;
                theta1 += dTheta;
                angleList.add(theta1);
            }

        } else {

            // Same splitting for negative sweeps, except that the bound is inclusive, so a sweep
            // of exactly -90° is cut into two pieces of -45°.
            if (dTheta <= -Math.PI / 2) {

                while (dTheta <= -Math.PI) {

                    theta1 -= Math.PI / 2;
                    dTheta += Math.PI / 2;
                    angleList.add(theta1);
                }

                dTheta *= 0.5;
                theta1 += dTheta;
                angleList.add(theta1);
            }
        }

        // theta1 has moved to the start of the last piece, so adding the remaining dTheta gives
        // the arc's end angle.
        angleList.add(theta1 + dTheta);

        List<Point2> pointList = new ArrayList(angleList.size());
        List<Vector2> tangentList = new ArrayList(angleList.size());

        for (double theta : angleList) {

            System.out.println("Angle: " + (180.0 * theta / Math.PI));

            // Point on the ellipse: (rx·cosθ, ry·sinθ) rotated by the angle and moved to the
            // centre.
            double x = cp * rx * Math.cos(theta) -
                       sp * ry * Math.sin(theta) +
                       cx;
            double y = sp * rx * Math.cos(theta) +
                       cp * ry * Math.sin(theta) +
                       cy;

            System.out.printf("x: %.6f\ty: %.6f%n", x, y);

            // Derivative of that point with respect to θ, giving the tangent direction used below
            // to place each control point.
            double tx = -cp * rx * Math.sin(theta) -
                        sp * ry * Math.cos(theta);
            double ty = -sp * rx * Math.sin(theta) +
                        cp * ry * Math.cos(theta);

            pointList.add(Point2.of(x, y));
            tangentList.add(Vector2.of(tx, ty));
        }

        System.out.println();

        for (Point2 p : pointList) {

            System.out.println(p);
        }

        System.out.println();

        for (Vector2 tg : tangentList) {

            System.out.println(tg);
        }

        Point2 centre = Point2.of(cx, cy);

        // One weighted segment is added for each pair of neighbouring points, starting from the
        // curve's current end.
        for (int i = 0; i < pointList.size() - 1; ++i) {

            Point2 startPoint = pointList.get(i);
            Point2 nextPoint = pointList.get(i + 1);

            // Determine point on rational Bezier curve from mid-point
            Point2 pm = startPoint.barycentric(nextPoint, 0.5);
            // cm runs from the centre to the chord midpoint. mu, the ratio of the two area
            // products, places p10 on that line where the start tangent crosses it.
            Vector2 cm = pm.minus(centre);
            Vector2 startTangent = tangentList.get(i);
            Vector2 ac = pm.minus(startPoint);
            double mu = ac.area(startTangent) / startTangent.area(cm);
            Point2 p10 = pm.plus(cm.multipliedBy(mu));

            // Compute New weight from contructed control point
            double q = cm.length() / p10.minus(pm).length();
            // For a circular piece spanning 2α, q works out to cos²α / sin²α, so nw = cos α. A
            // quarter circle therefore gets a weight of about 0.7071.
            double nw = Math.sqrt(q / (1.0 + q));
            System.out.println("nw: " + nw);

            // Each call receives the piece's control point, its end point and its weight; the
            // start is the end of the previous piece.
            this.curve.arcTo(p10, nextPoint, nw);
        }
    }

    private Point2 getPoint(boolean absolute)
        throws SvgParseException, IOException
    {
        // Returns null when no pair is present. A relative pair is an offset from endPoint, so
        // with endPoint (3,4) the pair "-1 2" gives (2,6).
        CoordinatePair cp = this.parseCoordinatePair();

        if (cp == null) {

            return null;
        }

        if (absolute) {

            return Point2.of(cp.x, cp.y);
        }

        return this.endPoint.plus(Vector2.of(cp.x, cp.y));
    }

    /*
    coordinate_pair:
        coordinate comma_wsp? coordinate
     */
    private CoordinatePair parseCoordinatePair()
        throws SvgParseException, IOException
    {
        // Returns null when either coordinate is absent. The separator between x and y is
        // optional, so "10-5" reads as (10,-5).
        double x = this.parseSignedNumber();

        if (Double.isNaN(x)) {

            return null;
        }

        this.skipWhiteSpaceOrComma();

        double y = this.parseSignedNumber();

        if (Double.isNaN(y)) {

            return null;
        }

        return new CoordinatePair(x, y);
    }

    /*
    coordinate:
        sign? number
     */
    private double parseSignedNumber()
        throws SvgParseException, IOException
    {
        boolean negative = false;

        // At most one '+' or '-' is consumed before the unsigned part is read.
        switch(this.currentCharacter) {

            case '+': {

                this.nextCharacter();
                break;
            }

            case '-': {

                this.nextCharacter();
                negative = true;
                break;
            }

            default: {
            }
        }

        double x = this.parseNumber();

        if (!Double.isNaN(x)) {

            return negative ? -x : x;
        }

        return Double.NaN;
    }

    /*
    number:
        nonnegative_number |
        '-' nonnegative_number
    nonnegative_number:
        integer_constant |
        floating_point_constant
    floating_point_constant:
        fractional_constant exponent?
        digit_sequence exponent
    fractional_constant:
        digit_sequence? '.' digit_sequence |
        digit_sequence '.'
    integer_constant:
        digit_sequence
    exponent:
        ( 'e' | 'E' ) sign? digit_sequence
    digit_sequence:
        digit
        digit digit_sequence
     */
    private double parseNumber()
        throws SvgParseException, IOException
    {
        // Builds the value digit by digit. When the lookahead is neither a digit nor '.', it
        // returns NaN without consuming anything, which lets callers test for an absent number.
        // For example, "12.5e-1" gives 12, then 12.5, then 1.25.
        double x = Double.NaN;
        int digit = this.asDigit(this.currentCharacter);
        boolean hasDigit = digit >= 0;
        boolean hasFraction = false;

        if (hasDigit) {

            x = digit;
            this.nextCharacter();

            while ((digit = this.asDigit(this.currentCharacter)) >= 0) {

                this.nextCharacter();
                x = 10.0 * x + digit;
            }

            // A '.' with no digits after it is accepted after an integer part, so "5." reads as 5.
            hasFraction = (this.currentCharacter == '.');

            if (hasFraction) {

                this.nextCharacter();
            }

        } else {

            if (this.currentCharacter != '.') {

                // Not a valid number
                return Double.NaN;
            }

            this.nextCharacter();
            digit = this.asDigit(this.currentCharacter);

            // A '.' that neither follows digits nor is followed by a digit is rejected rather than
            // treated as an absent number.
            if (digit < 0) {

                // No digits following '.'
                throw new SvgParseException("Bad number format");
            }

            hasFraction = true;
        }

        if (hasFraction) {

            // Each fractional digit is scaled by the next power of ten, so "0.25" adds 0.2 and
            // then 0.05.
            double scale = 0.1;

            while ((digit = this.asDigit(this.currentCharacter)) >= 0) {

                this.nextCharacter();
                x += digit * scale;
                scale *= 0.1;
            }
        }

        // An 'e' or 'E' right after a number always starts an exponent, and it must be followed by
        // at least one digit after an optional sign.
        if (this.currentCharacter == 'e' ||
            this.currentCharacter == 'E') {

            // Have an exponent
            this.nextCharacter();

            double sign = 1.0;

            if (this.currentCharacter == '-') {

                sign = -1.0;
                this.nextCharacter();
            } else if (this.currentCharacter == '+') {

                this.nextCharacter();
            }

            digit = this.asDigit(this.currentCharacter);

            if (digit >= 0) {

                // Read first exponent digit
                this.nextCharacter();
                double exponent = digit;

                while ((digit = this.asDigit(this.currentCharacter)) >= 0) {

                    this.nextCharacter();
                    exponent = 10.0 * exponent + digit;
                }

                exponent *= sign;
                // The mantissa is scaled by ten to the signed exponent, so "3e2" gives 300.
                x *= Math.pow(10.0, exponent);

            } else {

                throw new SvgParseException("Bad exponent in number");
            }
        }

        return x;
    }

    /**
     * Maps '0' to '9' to their values and every other code, including -1 at end of input, to -1,
     * which callers use to stop their digit loops.
     */
    private int asDigit(int c)
    {
        switch(c) {

            case '0': return 0;

            case '1': return 1;

            case '2': return 2;

            case '3': return 3;

            case '4': return 4;

            case '5': return 5;

            case '6': return 6;

            case '7': return 7;

            case '8': return 8;

            case '9': return 9;

            default: return -1;
        }
    }
}
