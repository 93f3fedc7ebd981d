/*
 * Keeps the user's tracked buses in memory and in an XML file in the app's files directory. The
 * file is loaded on construction and rewritten after every change. The list keeps the buses in
 * order, and busesById looks them up by each bus's URL, which serves as its id. Add, update and
 * remove act only when the id is new or already known, and then they save. Saving writes a
 * temporary file and renames it over the real one; loading replaces both collections with what
 * BusXmlHandler parsed.
 */
package com.weltevio.bustracker.data;

import android.content.Context;
import android.util.Xml;

import com.weltevio.bustracker.tracker.BusTracker;
import com.weltevio.bustracker.util.CommonUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class BusStore {
	private Context context;
	private List<BusTracker> buses;
	private HashMap<String, BusTracker> busesById;
	private String fileName;
	
	public BusStore(Context context) {
		this.context = context;
		this.fileName = AppConfig.getTrackerFileName();
		buses = new ArrayList<BusTracker>();
		busesById = new HashMap<String, BusTracker>();
		loadBuses();
	}
	
	/**
	 * Returns the internal list itself, not a copy, so changes made through it skip busesById and
	 * are not saved.
	 */
	public List<BusTracker> getBuses() {
		return buses;
	}

	/**
	 * A bus whose URL is already stored is ignored, and nothing is written.
	 */
	public void addBus(BusTracker bus) {
		String busId = bus.getUrl();
		if (!busesById.containsKey(busId)) {
			buses.add(bus);
			busesById.put(busId, bus);
			this.saveBuses();
		}
	}
	
	/**
	 * Only the first list entry with the old URL is changed, and the file is rewritten only when
	 * oldId is known.
	 */
	public void updateBus(String oldId, String newId, String alias) {
		if (busesById.containsKey(oldId)) {
			for (int i=0; i<buses.size(); i++) {
				BusTracker bus = buses.get(i);
				if (bus.getUrl().equals(oldId)) {
					bus.setRoute(newId, alias);
					break;
				}
			}
			this.saveBuses();
		}
	}
	
	public void removeBus(String busId) {
		if (busesById.containsKey(busId)) {
			for (int i=0; i<buses.size(); i++) {
				if (buses.get(i).getUrl().equals(busId)) {
					buses.remove(i);
					break;
				}
			}
			busesById.remove(busId);
			this.saveBuses();
		}
	}
	
	private File getFile() {
		return new File(context.getFilesDir(), this.fileName);
	}
	
	/**
	 * Rebuilds both collections from the file. If the file repeats a URL, the list keeps every
	 * entry while the map keeps the last one. Returns true only when at least one bus was read.
	 */
	public boolean loadFromFile(File file) throws IOException,
			ParserConfigurationException, SAXException {
		SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
		BusXmlHandler xmlHandler = new BusXmlHandler();
		saxParser.parse(file, xmlHandler);
		this.buses = xmlHandler.buses;
		this.busesById = new HashMap<String, BusTracker>();
		for (BusTracker bus : this.buses) {
			this.busesById.put(bus.getUrl(), bus);
		}
		if (this.buses.size() > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Any failure, including a missing file on first run, is ignored. The current collections stay
	 * as they were, which is empty when this is called from the constructor.
	 */
	public void loadBuses() {
		try {
			loadFromFile(getFile());
		} catch (Exception e) {
		}
	}
	
	public void saveBuses() {
		File file = getFile();
		// Writing to a ".tmp" sibling first means a failed write never touches the stored file. On
		// an exception the temporary file is deleted, and if the rename fails it is deleted and
		// the old file is kept.
		File temp = new File(file.getPath() + ".tmp");
		try (FileWriter writer = new FileWriter(temp)) {
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(writer);
			serializer.startDocument("utf-8", false);
			serializer.startTag("", "root");
			this.writeBuses(serializer);
			serializer.endTag("", "root");
			serializer.endDocument();
		} catch (Exception e) {
			temp.delete();
			return;
		}
		if (!temp.renameTo(file))
			temp.delete();
	}

	public void writeBuses(XmlSerializer serializer) throws IOException {
		for (BusTracker bus : buses) {
			serializer.startTag("", "b");
			// Both values are URL-encoded. The alias attribute is filled from getRouteId(), and
			// BusXmlHandler passes it back as the first BusTracker constructor argument.
			serializer.attribute("", "alias", CommonUtils.urlEncode(bus.getRouteId()));
			serializer.attribute("", "busId", CommonUtils.urlEncode(bus.getUrl()));
			serializer.endTag("", "b");
		}
	}
	
	public static class BusXmlHandler extends DefaultHandler {
		public List<BusTracker> buses;

		public BusXmlHandler() {
		}

		@Override
		public void startDocument() {
			// The list is created fresh for each parse, so a handler never mixes results from two
			// documents.
			buses = new ArrayList<BusTracker>();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) {
			if (qName.equals("b")) {
				String alias = CommonUtils.urlDecode(attributes.getValue("alias"));
				String busId = CommonUtils.urlDecode(attributes.getValue("busId"));
				// A missing or empty alias is replaced with "No name", so every parsed bus has a
				// label.
				if (alias == null || "".equals(alias))
					alias = "No name";
				BusTracker bus = new BusTracker(alias, busId);
				this.buses.add(bus);
			}
		}

	}
}
