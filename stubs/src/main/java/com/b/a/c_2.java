// Stand-in for the SVG renderer of an unidentified metro-map library that no registry serves; the app calls
// it by its shrunken name. It is no SVG engine: it keeps circle, ellipse, line, rect, polyline, polygon,
// path (curves kept, arcs drawn straight) and text, painted from the fill, stroke, stroke-width, font-size
// and text-anchor attributes or style declarations (inherited through groups), with no transforms, CSS
// classes or gradients. Every <g> with an id is shown only if the listener's a(id) agrees, and an Inkscape
// layer also asks b(label); every <circle> with an id in a shown group is reported to the listener's
// a(id, cx, cy, r). Sizes come from the root's viewBox, else its width and height.
package com.b.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class c_2 {

	private static final Pattern TOKEN = Pattern.compile("[A-Za-z]|[-+]?(?:\\d*\\.\\d+|\\d+\\.?)(?:[eE][-+]?\\d+)?");
	private static final String[] STYLES = {"fill", "stroke", "stroke-width", "font-size", "text-anchor"};

	private static class Shape {
		Path path;
		StringBuilder text;
		float x, y;
		Paint fill, stroke;
	}

	private b_2 listener;
	private volatile List<Shape> shapes = new ArrayList<Shape>();
	private volatile float width, height;

	public void a(b_2 listener) {
		this.listener = listener;
	}

	/** Document width. */
	public int a() {
		return Math.round(width);
	}

	/** Document height. */
	public int b() {
		return Math.round(height);
	}

	public void a(Context context, InputStream in) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		List<Shape> list = new ArrayList<Shape>();
		Deque<Map<String, String>> styles = new ArrayDeque<Map<String, String>>();
		styles.push(new HashMap<String, String>());
		float w = 0, h = 0, left = 0, top = 0;
		int hiddenDepth = -1;
		Shape text = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.END_TAG) {
				styles.pop();
				if (hiddenDepth > styles.size()) {
					hiddenDepth = -1;
				}
				if (parser.getName().equals("text")) {
					text = null;
				}
				continue;
			}
			if (event == XmlPullParser.TEXT && text != null) {
				text.text.append(parser.getText().trim());
				continue;
			}
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			Map<String, String> style = new HashMap<String, String>(styles.peek());
			styles.push(style);
			for (String name : STYLES) {
				if (attr(parser, name) != null) {
					style.put(name, attr(parser, name));
				}
			}
			if (attr(parser, "style") != null) {
				for (String rule : attr(parser, "style").split(";")) {
					int colon = rule.indexOf(':');
					if (colon > 0) {
						style.put(rule.substring(0, colon).trim(), rule.substring(colon + 1).trim());
					}
				}
			}
			String tag = parser.getName();
			String id = attr(parser, "id");
			if (hiddenDepth >= 0 || "none".equals(attr(parser, "display"))) {
				hiddenDepth = hiddenDepth >= 0 ? hiddenDepth : styles.size();
				continue;
			}
			if (tag.equals("svg") && styles.size() == 2) {
				float[] box = numbers(attr(parser, "viewBox"));
				if (box.length == 4) {
					left = box[0];
					top = box[1];
					w = box[2];
					h = box[3];
				} else {
					w = number(attr(parser, "width"));
					h = number(attr(parser, "height"));
				}
				continue;
			}
			if (tag.equals("g")) {
				String label = attr(parser, "inkscape:label");
				if ((id != null && !listener.a(id))
						|| ("layer".equals(attr(parser, "inkscape:groupmode")) && !listener.b(label != null ? label : id))) {
					hiddenDepth = styles.size();
				}
				continue;
			}
			Shape shape = new Shape();
			shape.path = new Path();
			if (tag.equals("circle") || tag.equals("ellipse")) {
				float cx = number(attr(parser, "cx")) - left, cy = number(attr(parser, "cy")) - top;
				float rx = number(attr(parser, tag.equals("circle") ? "r" : "rx"));
				float ry = number(attr(parser, tag.equals("circle") ? "r" : "ry"));
				shape.path.addOval(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), Path.Direction.CW);
				if (tag.equals("circle") && id != null) {
					listener.a(id, cx, cy, rx);
				}
			} else if (tag.equals("rect")) {
				float x = number(attr(parser, "x")) - left, y = number(attr(parser, "y")) - top;
				shape.path.addRect(x, y, x + number(attr(parser, "width")), y + number(attr(parser, "height")), Path.Direction.CW);
			} else if (tag.equals("line")) {
				shape.path.moveTo(number(attr(parser, "x1")) - left, number(attr(parser, "y1")) - top);
				shape.path.lineTo(number(attr(parser, "x2")) - left, number(attr(parser, "y2")) - top);
			} else if (tag.equals("polyline") || tag.equals("polygon")) {
				float[] points = numbers(attr(parser, "points"));
				for (int i = 0; i + 1 < points.length; i += 2) {
					if (i == 0) {
						shape.path.moveTo(points[i] - left, points[i + 1] - top);
					} else {
						shape.path.lineTo(points[i] - left, points[i + 1] - top);
					}
				}
				if (tag.equals("polygon")) {
					shape.path.close();
				}
			} else if (tag.equals("path")) {
				path(shape.path, attr(parser, "d"));
				shape.path.offset(-left, -top);
			} else if (tag.equals("text")) {
				shape.path = null;
				shape.text = new StringBuilder();
				shape.x = number(attr(parser, "x")) - left;
				shape.y = number(attr(parser, "y")) - top;
				text = shape;
			} else {
				continue;
			}
			shape.fill = paint(style.containsKey("fill") ? style.get("fill") : "black", Paint.Style.FILL, style);
			shape.stroke = shape.text == null ? paint(style.get("stroke"), Paint.Style.STROKE, style) : null;
			list.add(shape);
		}
		width = w;
		height = h;
		shapes = list;
	}

	/** Draws the document fitted into width x height at the canvas origin, then the listener's overlay. */
	public void a(Canvas canvas, Object unused, int width, int height, Object unused2) {
		if (this.width <= 0 || this.height <= 0) {
			return;
		}
		float scale = Math.min(width / this.width, height / this.height);
		canvas.save();
		canvas.scale(scale, scale);
		for (Shape shape : shapes) {
			if (shape.text != null) {
				if (shape.fill != null) {
					canvas.drawText(shape.text.toString(), shape.x, shape.y, shape.fill);
				}
			} else if (shape.fill != null) {
				canvas.drawPath(shape.path, shape.fill);
			}
			if (shape.stroke != null) {
				canvas.drawPath(shape.path, shape.stroke);
			}
		}
		canvas.restore();
		listener.b(canvas, scale);
	}

	private static String attr(XmlPullParser parser, String name) {
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if (parser.getAttributeName(i).equals(name)) {
				return parser.getAttributeValue(i);
			}
		}
		return null;
	}

	private static float number(String value) {
		float[] numbers = numbers(value);
		return numbers.length > 0 ? numbers[0] : 0f;
	}

	private static float[] numbers(String value) {
		List<String> tokens = tokens(value);
		float[] numbers = new float[tokens.size()];
		for (int i = 0; i < numbers.length; i++) {
			numbers[i] = Character.isLetter(tokens.get(i).charAt(0)) ? 0f : Float.parseFloat(tokens.get(i));
		}
		return numbers;
	}

	private static List<String> tokens(String value) {
		List<String> tokens = new ArrayList<String>();
		Matcher matcher = TOKEN.matcher(value != null ? value : "");
		while (matcher.find()) {
			tokens.add(matcher.group());
		}
		return tokens;
	}

	/** No paint for "none" or no colour; a colour that isn't #rgb, #rrggbb or a named one paints grey. */
	private static Paint paint(String color, Paint.Style style, Map<String, String> styles) {
		if (color == null || color.equals("none")) {
			return null;
		}
		if (color.matches("#[0-9a-fA-F]{3}")) {
			color = "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2) + color.charAt(3) + color.charAt(3);
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		try {
			paint.setColor(Color.parseColor(color));
		} catch (IllegalArgumentException e) {
			paint.setColor(Color.GRAY);
		}
		paint.setStyle(style);
		paint.setStrokeWidth(styles.containsKey("stroke-width") ? number(styles.get("stroke-width")) : 1f);
		paint.setTextSize(styles.containsKey("font-size") ? number(styles.get("font-size")) : 16f);
		String anchor = styles.get("text-anchor");
		paint.setTextAlign("middle".equals(anchor) ? Paint.Align.CENTER : "end".equals(anchor) ? Paint.Align.RIGHT : Paint.Align.LEFT);
		return paint;
	}

	/** Path data: M, L, H, V, C, Q and Z are followed; S, T and A go straight to their end point. */
	private static void path(Path path, String data) {
		List<String> tokens = tokens(data);
		char command = 'M';
		float x = 0, y = 0, startX = 0, startY = 0;
		int i = 0;
		while (i < tokens.size()) {
			String token = tokens.get(i);
			if (Character.isLetter(token.charAt(0))) {
				command = token.charAt(0);
				i++;
				if (command == 'Z' || command == 'z') {
					path.close();
					x = startX;
					y = startY;
				}
				continue;
			}
			char upper = Character.toUpperCase(command);
			int count = upper == 'H' || upper == 'V' ? 1 : upper == 'C' ? 6 : upper == 'S' || upper == 'Q' ? 4 : upper == 'A' ? 7 : 2;
			if (i + count > tokens.size()) {
				return;
			}
			float[] v = new float[count];
			for (int k = 0; k < count; k++) {
				v[k] = Float.parseFloat(tokens.get(i + k));
			}
			i += count;
			float ox = Character.isLowerCase(command) ? x : 0, oy = Character.isLowerCase(command) ? y : 0;
			if (upper == 'M') {
				x = startX = ox + v[0];
				y = startY = oy + v[1];
				path.moveTo(x, y);
				command = command == 'm' ? 'l' : 'L';
				continue;
			}
			if (upper == 'H') {
				x = ox + v[0];
			} else if (upper == 'V') {
				y = oy + v[0];
			} else {
				x = ox + v[count - 2];
				y = oy + v[count - 1];
			}
			if (upper == 'C') {
				path.cubicTo(ox + v[0], oy + v[1], ox + v[2], oy + v[3], x, y);
			} else if (upper == 'Q') {
				path.quadTo(ox + v[0], oy + v[1], x, y);
			} else {
				path.lineTo(x, y);
			}
		}
	}
}
