/*
 * Reads the theme entries from the themes XML resource and turns each color pair into a top-left
 * to bottom-right gradient drawable. The constructor walks the parser once. For each theme tag
 * with a non-empty color, it appends a drawable to drawables and maps the tag's id attribute to
 * that drawable's list index in themeId. A lookup by id goes from id to index to drawable, and a
 * lookup by position scans the map back from index to id. The static helpers reparse the XML to
 * get one theme's raw attributes and build a drawable from them with square corners.
 */
package countdown.reminder.widget;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ThemesFromXml {

	/**
	 * The list follows the XML order of the themes that have a non-empty color.
	 */
	public ArrayList<Drawable> drawables = new ArrayList<Drawable>();
	/**
	 * Each value is an index into drawables. A repeated id keeps only its last index.
	 */
	public HashMap<String, Integer> themeId = new HashMap<String, Integer>();

	public ThemesFromXml(Context context) {

		try (XmlResourceParser xmlResourceParser =
					context.getResources().getXml(R.xml.themes)) {

			// The loop reads the current event first and only calls next at the end, so the first
			// event is examined too.
			while (xmlResourceParser.getEventType()!=XmlResourceParser.END_DOCUMENT) {
				if (xmlResourceParser.getEventType()==XmlResourceParser.START_TAG) {
					if (xmlResourceParser.getName().equals("theme")) {
						int id;
						String s1 = xmlResourceParser.getAttributeValue(null, "color");
						String s2 = xmlResourceParser.getAttributeValue(null, "color2");

						// A theme with an empty color gets neither a drawable nor an id entry, so
						// the indices count only the themes that were kept.
						if (s1.length()>0) {
							if (s2.length()==0)
								s2 = s1;

							drawables.add(getDrawbleFromColors(context, s1, s2));
							id = drawables.size()-1;

							themeId.put(xmlResourceParser.getAttributeValue(null, "id"), id);
						}
					}
				}
				xmlResourceParser.next();
			}
		}
		catch (Throwable t) {
			// A parse error stops the walk. Themes read before the error stay in both collections.
			t.printStackTrace();
		}
	}

	public ArrayList<Drawable> getThemesParams() {
		return drawables;
	}

	public Drawable getDrawableById(String s) {
		return drawables.get(themeId.get(s));
	}

	/**
	 * This is a linear scan over the map. If no entry has index i, for example when i is past the
	 * end of the list, it returns "1".
	 */
	public String getIdByPosition(int i) {
		Iterator<Map.Entry<String, Integer>> entries = themeId.entrySet().iterator();

		while (entries.hasNext()) {
			Map.Entry<String, Integer> thisEntry = entries.next();
			String key = thisEntry.getKey();

			if (i==thisEntry.getValue())
				return key;
		}
		return "1";
	}

	/**
	 * Copies every attribute of each theme whose id equals sid. A later match overwrites keys of
	 * the same name, and no match gives an empty map.
	 */
	public static HashMap<String, String> themesById(Context context, String sid) {
		HashMap<String, String> hash = new HashMap<String, String>();

		try (XmlResourceParser xmlResourceParser =
					context.getResources().getXml(R.xml.themes)) {

			while (xmlResourceParser.getEventType()!=XmlResourceParser.END_DOCUMENT) {
				if (xmlResourceParser.getEventType()==XmlResourceParser.START_TAG) {
					if (xmlResourceParser.getName().equals("theme")) {
						String id = xmlResourceParser.getAttributeValue(null, "id");
						if (id.equals(sid)) {
							for (int i=0; i<xmlResourceParser.getAttributeCount(); i++)
								hash.put(xmlResourceParser.getAttributeName(i), xmlResourceParser.getAttributeValue(i));
						}
					}
				}
				xmlResourceParser.next();
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}

		return hash;
	}

	public static Drawable getDrawbleFromThemeHash(HashMap<String, String> hash) {

		// A null context leaves the corners square. An empty color2 reuses color, as in the
		// constructor.
		String s2 = hash.get("color2");
		return getDrawbleFromColors(null, hash.get("color"), s2.length()==0 ? hash.get("color") : s2);
	}

	public static Drawable getDrawbleFromColors(Context context, String s1, String s2) {
		// Color.parseColor accepts #RRGGBB or #AARRGGBB and throws IllegalArgumentException on
		// other strings.
		GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {Color.parseColor(s1), Color.parseColor(s2)});
		// The radius is 8dp converted to pixels. At a density of 2.0 this gives 16px.
		if (context!=null)
			drawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
					context.getResources().getDisplayMetrics()));
		return drawable;
	}

}
