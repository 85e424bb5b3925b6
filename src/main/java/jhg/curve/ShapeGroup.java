/*
 * Collects Shapes in order and writes them into one SVG file, with each shape as a path element
 * between the document format's header and closing tag. Transforming a group transforms each shape
 * into a new group.
 */
package jhg.curve;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import jhg.math.Transform2;
import jhg.math.Transformable2;

public final class ShapeGroup
implements Iterable<Shape>
, Transformable2<ShapeGroup>
{
	/**
	 * A snapshot of the list; the Shape objects inside are shared.
	 */
	public final List<Shape> elements() {
		ArrayList<Shape> copy = new ArrayList<Shape>(elements.size());
		copy.addAll(elements);
		return copy;
	}

	private List<Shape> elements;

	public ShapeGroup() {
		elements = new LinkedList<Shape>();
	}

	/**
	 * Appends the other group's Shape objects themselves, not copies, so both groups then refer to
	 * the same shapes.
	 */
	public ShapeGroup add(ShapeGroup e) { elements.addAll(e.elements); return this; }
	public ShapeGroup add(Shape e) { elements.add(e); return this; }

	public final int size() {
		return elements.size();
	}

	public final Shape get(int index) {
		return elements.get(index);
	}

	@Override
	public final ShapeGroup transformedBy(Transform2 transform) {
		ShapeGroup result = new ShapeGroup();
		for (Shape e : elements) {
			result.add(e.transformedBy(transform));
		}
		return result;
	}

	@Override
	public Iterator<Shape> iterator() { return elements.iterator(); }

	/**
	 * Returns true only if the whole document was written and the file closed. Any IOException,
	 * including one raised on close, gives false and may leave a partly written file behind.
	 */
	public boolean saveAs(String fileName, SvgDocumentFormat documentFormat) {
		try {
			try (BufferedWriter bw = new BufferedWriter(new FileWriter(fileName)))
			{
				bw.write(documentFormat.fileStart());

				for (Shape shape : elements) {
					bw.write(shape.toSvg(documentFormat));
				}

				bw.write(documentFormat.fileEnd());
			}

			return true;
		}
		catch (IOException e) {
			return false;
		}
	}
}
