// Stand-in for the SVG renderer's listener of an unidentified metro-map library that no registry serves;
// the app calls it by its shrunken name. See c_2 for when each method is called.
package com.b.a;

import android.graphics.Canvas;

public interface b_2 {
	/** Whether the group with this id is drawn (and its circles placed). */
	boolean a(String group);

	/** Whether the Inkscape layer with this label is drawn. */
	boolean b(String layer);

	/** A circle with an id was placed at (x, y) with radius r, in document units. */
	void a(String id, float x, float y, float r);

	/** Draws over the rendered document; scale maps document units to the canvas. */
	void b(Canvas canvas, float scale);
}
