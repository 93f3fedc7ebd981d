/*
 * Stores saved places as a list in memory plus an XML file in the app's files directory. The file
 * is loaded in the constructor and rewritten after each add or remove. placesByName indexes the
 * list by place name, which acts as the unique key, so a second place with an existing name is
 * ignored. Saving goes through a temporary file that is renamed over the real one. Loading
 * replaces both collections with what PlaceXmlHandler parsed.
 */
package com.weltevio.bustracker.data;

import android.content.Context;
import android.util.Xml;

import com.weltevio.bustracker.models.Place;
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

public class PlaceStore {
	private Context context;
	private List<Place> places;
	private HashMap<String, Place> placesByName;
	private String fileName;
	
	public PlaceStore(Context context) {
		this.context = context;
		this.fileName = AppConfig.getPlaceHistoryFileName();
		places = new ArrayList<Place>();
		placesByName = new HashMap<String, Place>();
		loadPlaces();
	}
	
	/**
	 * Returns a new list holding the same Place objects. Adding to or removing from it does not
	 * change the store, but edits to a Place object do.
	 */
	public List<Place> getPlaces() {
		List<Place> clonePlaces = new ArrayList<Place>();
		for (Place place : places) {
			clonePlaces.add(place);
		}
		return clonePlaces;
	}

	public void addPlace(Place place) {
		if (!placesByName.containsKey(place.name)) {
			places.add(place);
			placesByName.put(place.name, place);
			this.savePlaces();
		}
	}
	
	/**
	 * Removes the first list entry with that name, and saves only if the name was known.
	 */
	public void removePlace(String placeName) {
		if (placesByName.containsKey(placeName)) {
			for (int i=0; i<places.size(); i++) {
				if (placeName.equals(places.get(i).name)) {
					places.remove(i);
					break;
				}
			}
			placesByName.remove(placeName);
			this.savePlaces();
		}
	}
	
	private File getFile() {
		return new File(context.getFilesDir(), this.fileName);
	}
	
	/**
	 * Returns true only when at least one place was read. Duplicate names in the file all stay in
	 * the list, but only the last one is kept in the map.
	 */
	public boolean loadFromFile(File file) throws IOException,
			ParserConfigurationException, SAXException {
		SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
		PlaceXmlHandler xmlHandler = new PlaceXmlHandler();
		saxParser.parse(file, xmlHandler);
		this.places = xmlHandler.places;
		this.placesByName = new HashMap<String, Place>();
		for (Place place : this.places) {
			this.placesByName.put(place.name, place);
		}
		if (this.places.size() > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Errors such as a missing file are swallowed, and the collections stay as they were.
	 */
	public void loadPlaces() {
		try {
			loadFromFile(this.getFile());
		} catch (Exception e) {
		}
	}
	
	public void savePlaces() {
		File file = getFile();
		// The temporary file is deleted if writing fails or the rename does not succeed, so the
		// existing file stays as it was.
		File temp = new File(file.getPath() + ".tmp");
		try (FileWriter writer = new FileWriter(temp)) {
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(writer);
			serializer.startDocument("utf-8", false);
			serializer.startTag("", "root");
			this.writePlaces(serializer);
			serializer.endTag("", "root");
			serializer.endDocument();
		} catch (Exception e) {
			temp.delete();
			return;
		}
		if (!temp.renameTo(file))
			temp.delete();
	}

	public void writePlaces(XmlSerializer serializer) throws IOException {
		for (Place place : places) {
			serializer.startTag("", "i");
			serializer.attribute("", "name", CommonUtils.urlEncode(place.name));
			// The place's address is stored under the placeId attribute and read back as the
			// second Place constructor argument.
			serializer.attribute("", "placeId", CommonUtils.urlEncode(place.address));
			serializer.endTag("", "i");
		}
	}
	
	public static class PlaceXmlHandler extends DefaultHandler {
		public List<Place> places;

		public PlaceXmlHandler() {
		}

		@Override
		public void startDocument() {
			places = new ArrayList<Place>();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) {
			if (qName.equals("i")) {
				String name = CommonUtils.urlDecode(attributes.getValue("name"));
				String placeId = CommonUtils.urlDecode(attributes.getValue("placeId"));
				// Entries missing either value after decoding are skipped rather than added.
				if (name != null && placeId != null) {
					Place place = new Place(name, placeId);
					places.add(place);
				}
			}
		}

	}
}
