/*
 * Writes and reads a 3D transform as three text rows, each holding one row of the 3×3 matrix and
 * then the matching translation component, as "( a, b, c ) (t)". readFrom accepts what writeTo
 * produces and skips lines starting with "!".
 */
package jhg.alignment.task;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import jhg.math.Matrix33;
import jhg.math.Transform3;
import jhg.math.Vector3;

public class Transform3DIO
{
    private Transform3DIO()
    {
        
    }
    
    public static void writeTo(Transform3 t, Writer out) throws IOException
    {
        Matrix33 m = t.matrix();
        Vector3 v = t.translation();
        for (int i = 0; i < 3; ++i) {
            // Values use Double's default string form, so they keep full precision when read back.
            out.write(" ( " + m.element(i, 0) + ", " + m.element(i, 1) + ", " + m.element(i, 2) + " ) ("
                + v.element(i) + ")" + "\r\n");
        }
    }
    
    public static Transform3 readFrom(Reader in) throws NumberFormatException, IOException
    {
        double[][] rot = new double[3][3];
        double[] tran = new double[3];
        
        BufferedReader dis = new BufferedReader(in);
        // i advances only after a data row, so comment lines do not count toward the three rows.
        for (int i = 0; i < 3;) {
            String line = dis.readLine();
            if (line == null) {
                throw new IOException("Bad Transform3D: end of input");
            }
            /* allow comments */
            if (line.startsWith("!")) {
                continue;
            }
            // Example: " ( 1.0, 0.0, 0.0 ) (5.0)" becomes " ( 1.0, 0.0, 0.0 ,5.0)", then "   1.0,
            // 0.0, 0.0 ,5.0 ", which splits into four fields that trim to 1.0, 0.0, 0.0 and 5.0.
            String[] st = (line.replaceAll("\\)\\s*\\(", ",").replace('(', ' ').replace(')', ' ')).split(",", 4);
            if (st.length != 4) {
                throw new IOException("Bad Transform3D: " + line);
            }
            // A non-numeric field throws NumberFormatException unchanged; reading stops after the
            // third row and leaves any later input unread.
            rot[i][0] = Double.parseDouble(st[0].trim());
            rot[i][1] = Double.parseDouble(st[1].trim());
            rot[i][2] = Double.parseDouble(st[2].trim());
            tran[i] = Double.parseDouble(st[3].trim());
            i++;
        }
        
        Matrix33 m = Matrix33.of(rot);
        Vector3 v = Vector3.of(tran);
        
        return Transform3.of(m, v);
    }
}
