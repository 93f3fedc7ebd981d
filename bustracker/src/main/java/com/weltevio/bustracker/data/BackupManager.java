/*
 * Writes the stored routes, buses and places into one XML file in the app's cache directory, and
 * reads them back from such a file. writeBackup opens a root element and has each store write its
 * data inside its own named child element. restoreBackup gives the same file to each store and
 * saves a store only when its load reports success. getBackupFile creates the "backup" directory,
 * so a file it returns can be opened for writing.
 */
package com.weltevio.bustracker.data;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class BackupManager {

    private Context context;

    public BackupManager(Context context) {
        this.context = context;
    }

    public File getBackupFile() {
        String name = AppConfig.getBackupFileName();
        File dir = new File(context.getCacheDir(), "backup");
        File file = new File(dir, name);
        // Only the directory is created here; the returned file itself may not exist yet.
        if (!dir.exists())
            dir.mkdirs();
        return file;
    }

    public void writeBackup(File file) throws IOException {

        RouteStore favorites = new RouteStore(context);
        BusStore tracker = new BusStore(context);
        PlaceStore history = new PlaceStore(context);

        XmlSerializer serializer = Xml.newSerializer();
        FileWriter writer = new FileWriter(file);
        serializer.setOutput(writer);
        serializer.startDocument("utf-8", false);

        serializer.startTag("", "root");

        // Each store's output sits in its own wrapper element, so the three stores can share one
        // file.
        serializer.startTag("", "favorites");
        favorites.writeRoutes(serializer);
        serializer.endTag("", "favorites");

        serializer.startTag("", "trackers");
        tracker.writeBuses(serializer);
        serializer.endTag("", "trackers");

        serializer.startTag("", "placehistories");
        history.writePlaces(serializer);
        serializer.endTag("", "placehistories");

        serializer.startTag("", "stophistories");
        serializer.endTag("", "stophistories");

        serializer.endTag("", "root");
        serializer.endDocument();

        writer.close();
    }

    public void restoreBackup(File file) throws IOException, ParserConfigurationException, SAXException {

        RouteStore favorites = new RouteStore(context);
        BusStore tracker = new BusStore(context);
        PlaceStore history = new PlaceStore(context);

        // Each store parses the whole file separately, and save runs only when loadFromFile
        // returns true.
        if (favorites.loadFromFile(file))
            favorites.saveRoutes();

        if (tracker.loadFromFile(file))
            tracker.saveBuses();

        if (history.loadFromFile(file))
            history.savePlaces();
    }
}
