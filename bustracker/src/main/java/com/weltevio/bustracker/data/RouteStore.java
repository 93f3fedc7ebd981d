/*
 * Holds the user's favorite routes and stop groups in memory and mirrors every change to an XML
 * file. The constructor loads the file. Each mutating method changes the in-memory lists and then
 * calls saveRoutes, which writes both lists through a temporary file. loadFromFile replaces both
 * lists with new instances, so references that callers took earlier stop being live. prepare
 * checks saved stops once against BusDatabase and marks the ones that no longer match.
 */
package com.weltevio.bustracker.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import com.weltevio.bustracker.models.Route;
import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.util.CommonUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

/**
 * The user's favorites: favorite routes and named groups of favorite stops, stored together in
 * the favorites file with the same scheme as PlaceStore. The lists handed out are the store's own,
 * so a caller may reorder them and then save.
 */
public class RouteStore {
	private Context context;
	/**
	 * Fixed at construction. getFile resolves it inside the app's files directory.
	 */
	private String fileName;
	private List<Route> favorites;
	private List<StopGroup> groups;
	/**
	 * Guards prepare so the database check happens once per RouteStore object.
	 */
	private boolean prepared = false;

	/**
	 * A saved stop; the fields match the Stop it was made from (city is Stop.tag, routeId busId,
	 * routeName name, direction sub, destination code). A pending stop still waits to be checked
	 * against its route's current stops.
	 */
	public static class StopEntry {
		public String city;
		public int routeId;
		public String routeName;
		public int direction;
		public String destination;
		public int dir;
		public String stopName;
		/**
		 * Written to and read from the file, so a pending mark survives a restart until something
		 * clears it.
		 */
		public boolean pending;
	}

	/**
	 * A named group of stops.
	 */
	public static class StopGroup {
		public int id;
		public String name;
		public List<StopEntry> stops;

		public StopGroup(int id, String name) {
			this.id = id;
			this.name = name;
			this.stops = new ArrayList<StopEntry>();
		}
	}

	public RouteStore(Context context) {
		this.context = context;
		this.fileName = AppConfig.getFavoritesFileName();
		favorites = new ArrayList<Route>();
		groups = new ArrayList<StopGroup>();
		// If the file is missing or cannot be read, both lists stay empty.
		loadRoutes();
	}

	// ============
	// Favorite routes
	// ============

	/**
	 * The live list: every call returns the same instance until the next load.
	 */
	public List<Route> getFavorites() {
		return favorites;
	}

	public boolean isFavorite(int routeKey) {
		for (Route route : favorites) {
			// route.type is the value saved as "key", and it is also the routeKey passed to
			// Route.create.
			if (route.type == routeKey)
				return true;
		}
		return false;
	}

	/**
	 * A route already in the favorites is not added twice. The file is rewritten only when
	 * something was added.
	 */
	public void addFavorite(int routeKey, String city, int direction, String destination, String routeNo) {
		if (!isFavorite(routeKey)) {
			// Route.create gets "" and 0 for the fields not stored. Those fields therefore come
			// back blank after a reload as well.
			favorites.add(Route.create(city, "", routeKey, direction, destination, routeNo, "", 0));
			saveRoutes();
		}
	}

	public void removeFavorite(int routeKey) {
		boolean removed = false;
		// The loop runs backwards so that removing an item does not skip the one after it. Every
		// copy with the key goes, including duplicates read from an edited file.
		for (int i = favorites.size() - 1; i >= 0; i--) {
			if (favorites.get(i).type == routeKey) {
				favorites.remove(i);
				removed = true;
			}
		}
		if (removed)
			saveRoutes();
	}

	public void saveFavorites() {
		// Saves both routes and groups. Call it after reordering the list from getFavorites.
		saveRoutes();
	}

	// ============
	// Stop groups
	// ============

	/**
	 * The live list, in display order. With no groups yet it is a fresh list, so a placeholder that
	 * a caller adds to it is held only once a stop goes into it (addStop).
	 */
	public List<StopGroup> getGroups() {
		return groups.isEmpty() ? new ArrayList<StopGroup>() : groups;
	}

	/**
	 * Reads the file again and returns the fresh live list.
	 */
	public List<StopGroup> loadGroups() {
		// If the reload fails, the old lists stay in place, so the previous groups are returned.
		loadRoutes();
		return groups;
	}

	/**
	 * Returns null for an unknown id.
	 */
	public StopGroup getGroup(int groupId) {
		for (StopGroup group : groups) {
			if (group.id == groupId)
				return group;
		}
		return null;
	}

	/**
	 * The new group gets the next free id and goes last; the file is written when a stop is
	 * added to it.
	 */
	public StopGroup createGroup(String name) {
		// The id is one more than the highest id in use. With ids 1, 4 and 2 the new group gets 5,
		// and with no groups it gets 1. Removing the group with the highest id lets its id be used
		// again.
		int maxId = 0;
		for (StopGroup group : groups) {
			maxId = Math.max(maxId, group.id);
		}
		StopGroup group = new StopGroup(maxId + 1, name);
		groups.add(group);
		return group;
	}

	/**
	 * Creates a group holding the stops in list order and saves it.
	 */
	public void addGroup(String name, List<Stop> stops) {
		// Duplicate stops in the list are skipped by addEntry. An empty list still saves an empty
		// group.
		StopGroup group = createGroup(name);
		for (Stop stop : stops) {
			addEntry(group, stop);
		}
		saveRoutes();
	}

	/**
	 * A group not held here yet (such as a placeholder made by the caller) is added first. A stop
	 * already in the group is not added twice.
	 */
	public void addStop(StopGroup group, Stop stop) {
		// The match is by id, not by object. A caller's StopGroup that has an existing id adds the
		// stop to the group held here, and the caller's object is left unchanged.
		StopGroup target = getGroup(group.id);
		if (target == null) {
			groups.add(group);
			target = group;
		}
		addEntry(target, stop);
		saveRoutes();
	}

	private void addEntry(StopGroup group, Stop stop) {
		for (StopEntry entry : group.stops) {
			// Two entries count as the same stop when routeId and dir match, whatever their
			// direction is.
			if (entry.routeId == stop.busId && entry.dir == stop.dir)
				return;
		}
		StopEntry entry = new StopEntry();
		entry.city = stop.tag;
		entry.routeId = stop.busId;
		entry.routeName = stop.name;
		entry.direction = stop.sub;
		entry.destination = stop.code;
		entry.dir = stop.dir;
		entry.stopName = stop.stopName;
		group.stops.add(entry);
	}

	/**
	 * stopId is compared with entry.dir. The file is rewritten even when nothing matched, but not
	 * for an unknown group.
	 */
	public void removeStop(int groupId, int routeId, int stopId) {
		StopGroup group = getGroup(groupId);
		if (group == null)
			return;
		for (int i = group.stops.size() - 1; i >= 0; i--) {
			StopEntry entry = group.stops.get(i);
			if (entry.routeId == routeId && entry.dir == stopId)
				group.stops.remove(i);
		}
		saveRoutes();
	}

	/**
	 * Returns false and changes nothing for an unknown id, a group no longer named oldName, or a
	 * new name that is blank or equal to the old one.
	 */
	public boolean renameGroup(int groupId, String oldName, String newName) {
		StopGroup group = getGroup(groupId);
		// A name made only of blanks, such as "  ", is refused.
		if (group == null || newName == null || newName.trim().length() == 0)
			return false;
		// The group's name must still equal oldName, so a rename based on an out-of-date name does
		// nothing.
		if (!group.name.equals(oldName) || newName.equals(oldName))
			return false;
		group.name = newName;
		saveRoutes();
		return true;
	}

	public boolean removeGroup(int groupId) {
		StopGroup group = getGroup(groupId);
		if (group == null)
			return false;
		// The group's stops go with it.
		groups.remove(group);
		saveRoutes();
		return true;
	}

	/**
	 * Marks pending each saved stop that the bus database no longer lists on its route and path,
	 * so the favorites screen remaps it by name once the route's live data arrives. A route with
	 * no stops in the database is left alone. Runs once per store; later calls do nothing.
	 */
	public void prepare(Context context) {
		if (prepared)
			return;
		// The flag is set before any query runs. If the database check throws, a later call will
		// not try again.
		prepared = true;

		boolean changed = false;
		SQLiteDatabase db = BusDatabase.getInstance().openDatabase(context);
		try {
			for (StopGroup group : groups) {
				for (StopEntry stop : group.stops) {
					// Example: route 12 has rows in the stops table, but none with path_id equal
					// to the entry's direction and stop_id equal to its dir. That entry becomes
					// pending. A route with no rows at all, or an entry that is already pending,
					// is skipped.
					if (!stop.pending && countStops(db, "select count(*) from stops where route_key=?",
							String.valueOf(stop.routeId)) > 0
							&& countStops(db, "select count(*) from stops where route_key=? and path_id=? and stop_id=?",
							String.valueOf(stop.routeId), String.valueOf(stop.direction), String.valueOf(stop.dir)) == 0) {
						stop.pending = true;
						changed = true;
					}
				}
			}
		} finally {
			// Closing in finally releases the connection from BusDatabase even when a query
			// throws.
			db.close();
		}
		if (changed)
			saveRoutes();
	}

	private int countStops(SQLiteDatabase db, String query, String... args) {
		Cursor cursor = db.rawQuery(query, args);
		try {
			// An empty result counts as 0.
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	// ============
	// Storage
	// ============

	public void save() {
		saveRoutes();
	}

	private File getFile() {
		return new File(context.getFilesDir(), this.fileName);
	}

	/**
	 * Both lists are replaced only after the whole file has parsed. Returns false when the file
	 * holds neither favorite routes nor groups.
	 */
	public boolean loadFromFile(File file) throws IOException,
			ParserConfigurationException, SAXException {
		SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
		RouteXmlHandler xmlHandler = new RouteXmlHandler();
		// A parse error throws before the fields are assigned, so both lists keep their current
		// instances.
		saxParser.parse(file, xmlHandler);
		this.favorites = xmlHandler.favorites;
		this.groups = xmlHandler.groups;
		// loadRoutes ignores this value, so a file with neither routes nor groups still empties
		// both lists.
		return this.favorites.size() > 0 || this.groups.size() > 0;
	}

	/**
	 * Any failure, including a missing file on first run, leaves the lists as they were.
	 */
	public void loadRoutes() {
		try {
			loadFromFile(getFile());
		} catch (Exception e) {
		}
	}

	public void saveRoutes() {
		File file = getFile();
		File temp = new File(file.getPath() + ".tmp");
		// try-with-resources closes the writer before the rename. On any error the temporary file
		// is deleted and the previous file stays as it was.
		try (FileWriter writer = new FileWriter(temp)) {
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(writer);
			serializer.startDocument("utf-8", false);
			serializer.startTag("", "root");
			this.writeRoutes(serializer);
			serializer.endTag("", "root");
			serializer.endDocument();
		} catch (Exception e) {
			temp.delete();
			return;
		}
		// If the rename fails, the new content is dropped and the old file is kept.
		if (!temp.renameTo(file))
			temp.delete();
	}

	/**
	 * Routes are "r" elements; each group is a "g" element holding its stops as "s" elements.
	 * These names differ from those of the other stores, which share the backup file.
	 */
	public void writeRoutes(XmlSerializer serializer) throws IOException {
		// No root element is written here. saveRoutes, or any other caller, must wrap the output
		// in one.
		for (Route route : favorites) {
			serializer.startTag("", "r");
			serializer.attribute("", "key", String.valueOf(route.type));
			serializer.attribute("", "city", CommonUtils.urlEncode(route.id));
			serializer.attribute("", "dir", String.valueOf(route.direction));
			serializer.attribute("", "name", CommonUtils.urlEncode(route.destination));
			serializer.attribute("", "desc", CommonUtils.urlEncode(route.routeNo));
			serializer.endTag("", "r");
		}
		for (StopGroup group : groups) {
			serializer.startTag("", "g");
			serializer.attribute("", "id", String.valueOf(group.id));
			serializer.attribute("", "name", CommonUtils.urlEncode(group.name));
			for (StopEntry stop : group.stops) {
				serializer.startTag("", "s");
				serializer.attribute("", "city", CommonUtils.urlEncode(stop.city));
				serializer.attribute("", "routeId", String.valueOf(stop.routeId));
				serializer.attribute("", "routeName", CommonUtils.urlEncode(stop.routeName));
				serializer.attribute("", "direction", String.valueOf(stop.direction));
				serializer.attribute("", "destination", CommonUtils.urlEncode(stop.destination));
				serializer.attribute("", "dir", String.valueOf(stop.dir));
				serializer.attribute("", "stopName", CommonUtils.urlEncode(stop.stopName));
				serializer.attribute("", "pending", String.valueOf(stop.pending));
				serializer.endTag("", "s");
			}
			serializer.endTag("", "g");
		}
	}

	public static class RouteXmlHandler extends DefaultHandler {
		public List<Route> favorites;
		public List<StopGroup> groups;
		private StopGroup currentGroup;

		@Override
		public void startDocument() {
			// The lists are reset at the start of every document, so a reused handler never mixes
			// two files.
			favorites = new ArrayList<Route>();
			groups = new ArrayList<StopGroup>();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) {
			if (qName.equals("r")) {
				favorites.add(Route.create(
						CommonUtils.urlDecode(attributes.getValue("city")), "",
						CommonUtils.parseIntOrDefault(attributes.getValue("key"), -1),
						CommonUtils.parseIntOrDefault(attributes.getValue("dir"), 0),
						CommonUtils.urlDecode(attributes.getValue("name")),
						CommonUtils.urlDecode(attributes.getValue("desc")), "", 0));
			} else if (qName.equals("g")) {
				currentGroup = new StopGroup(
						CommonUtils.parseIntOrDefault(attributes.getValue("id"), 0),
						CommonUtils.urlDecode(attributes.getValue("name")));
				groups.add(currentGroup);
			} else if (qName.equals("s") && currentGroup != null) {
				StopEntry stop = new StopEntry();
				stop.city = CommonUtils.urlDecode(attributes.getValue("city"));
				stop.routeId = CommonUtils.parseIntOrDefault(attributes.getValue("routeId"), -1);
				stop.routeName = CommonUtils.urlDecode(attributes.getValue("routeName"));
				stop.direction = CommonUtils.parseIntOrDefault(attributes.getValue("direction"), 0);
				stop.destination = CommonUtils.urlDecode(attributes.getValue("destination"));
				stop.dir = CommonUtils.parseIntOrDefault(attributes.getValue("dir"), 0);
				stop.stopName = CommonUtils.urlDecode(attributes.getValue("stopName"));
				// Only the exact text "true" marks an entry as pending. A missing attribute leaves
				// it false.
				stop.pending = "true".equals(attributes.getValue("pending"));
				currentGroup.stops.add(stop);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// Clearing the group when "g" ends keeps a stray "s" element after it from joining the
			// previous group.
			if (qName.equals("g"))
				currentGroup = null;
		}
	}
}
