/*
 * Keeps a newest-first list of messages in an XML file in the app's files directory, and may also
 * post each message as a system notification that opens the message list. showNotification always
 * saves the message first through saveNotification. It then checks a setting to decide whether to
 * post. Saving reads the whole file, puts the new message at the front and writes everything back
 * through a temporary file. loadNotifications turns the stored epoch times into display strings.
 * The file is the only state shared between calls.
 */
package com.weltevio.bustracker.data;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Xml;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.NotificationActivity;
import com.weltevio.bustracker.util.CommonUtils;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

/**
 * Keeps the messages shown to the user, newest first, in the notifications file and posts each
 * one as a system notification that opens the message list. Pushed news is posted when info
 * notifications are enabled, the app's own status messages when test notifications are.
 */
public class NewsNotifier {
    /**
     * The channel is created at most once on Android O and later, named after the notification
     * title string. Later posts find it and skip creating it.
     */
    private static final String CHANNEL_ID = "news";

    /**
     * Used for the settings, the files directory and the notification services for as long as this
     * notifier lives.
     */
    private Context context;

    public NewsNotifier(Context context) {
        this.context = context;
    }

    /**
     * One stored message; date is the formatted time it was sent or received.
     */
    public static class NewsItem {
        public String date;
        public String content;
        public String link;
    }

    // ============
    // Showing
    // ============

    /**
     * Stamps the message with the current time.
     */
    public void show(String title, String link, String message, boolean isNews) {
        showNotification(title, System.currentTimeMillis(), link, message, isNews);
    }

    /**
     * Does the same as the showNotification overload with the same parameters. Both names lead to
     * one path.
     */
    public void show(String title, long date, String link, String message, boolean isNews) {
        showNotification(title, date, link, message, isNews);
    }

    public void showNotification(String title, String link, String message, boolean isNews) {
        showNotification(title, System.currentTimeMillis(), link, message, isNews);
    }

    /**
     * A date of 0 or less (unknown) is replaced with the current time. The message is always
     * stored; the system notification depends on the settings described above.
     */
    public void showNotification(String title, long date, String link, String message, boolean isNews) {
        if (date <= 0)
            date = System.currentTimeMillis();
        // Saving comes before the settings check, so the message list gets the entry even when
        // both kinds of notification are switched off.
        saveNotification(date, link, message);

        AppSettings settings = new AppSettings(context);
        // When isNews is true the info setting decides whether to post. When it is false the test
        // setting decides.
        boolean enabled = isNews ? settings.isInfoNotificationEnabled() : settings.isTestNotificationEnabled();
        if (enabled)
            postNotification(title, message);
    }

    private void postNotification(String title, String message) {
        // Channels only exist from Android O on. On older versions NotificationCompat ignores the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.notification_title), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }

        // The current time truncated to int is both the request code and the notification id, so
        // each message gets its own entry.
        int id = (int) System.currentTimeMillis();
        Intent intent = new Intent(context, NotificationActivity.class);
        // A new task is needed because the context may not be an activity, for example when a
        // message arrives in a background service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Each notification gets its own PendingIntent because the request code differs. The
        // intent carries no extras, so every notification opens the same list.
        PendingIntent openIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder
            .setSmallIcon(R.drawable.ic_directions_bus_white_24dp)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
            .setContentIntent(openIntent)
            .setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    // ============
    // Storage
    // ============

    private File getFile() {
        return new File(context.getFilesDir(), AppConfig.getNotificationsFileName());
    }

    /**
     * Newest first. A missing or unreadable file gives an empty list.
     */
    public List<NewsItem> loadNotifications() {
        List<NewsItem> items = new ArrayList<>();
        // A date attribute that failed to parse is read as 0, so it shows as the start of the
        // epoch in the device's time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
        for (StoredMessage stored : readMessages()) {
            NewsItem item = new NewsItem();
            item.date = format.format(new Date(stored.date));
            item.content = stored.message;
            item.link = stored.link;
            items.add(item);
        }
        return items;
    }

    /**
     * The read, change and write sequence is locked on this instance only. Two NewsNotifier
     * objects do not share the lock.
     */
    private synchronized void saveNotification(long date, String link, String message) {
        StoredMessage stored = new StoredMessage();
        stored.date = date;
        // Null link and message are stored as "", so a later load gives "" rather than null for
        // them.
        stored.link = link == null ? "" : link;
        stored.message = message == null ? "" : message;

        List<StoredMessage> messages = readMessages();
        // Order follows when saving happened, not the date. A message shown with an older date
        // still goes to the front.
        messages.add(0, stored);

        File file = getFile();
        // The whole list is written to the .tmp file and then renamed over the real file. A failed
        // write deletes the temporary copy, so the file keeps its previous content.
        File temp = new File(file.getPath() + ".tmp");
        try {
            FileWriter writer = new FileWriter(temp);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(writer);
            serializer.startDocument("utf-8", false);
            serializer.startTag("", "root");
            for (StoredMessage m : messages) {
                serializer.startTag("", "n");
                serializer.attribute("", "date", Long.toString(m.date));
                // URL-encoding keeps the attribute values to plain characters. NewsXmlHandler
                // decodes them again.
                serializer.attribute("", "link", CommonUtils.urlEncode(m.link));
                serializer.attribute("", "message", CommonUtils.urlEncode(m.message));
                serializer.endTag("", "n");
            }
            serializer.endTag("", "root");
            serializer.endDocument();
            writer.close();
            if (!temp.renameTo(file))
                temp.delete();
        } catch (Exception e) {
            temp.delete();
        }
    }

    /**
     * The handler's list is returned even when parsing throws. It holds the "n" elements read up
     * to that point, or none when the file does not exist.
     */
    private List<StoredMessage> readMessages() {
        NewsXmlHandler handler = new NewsXmlHandler();
        try {
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            parser.parse(getFile(), handler);
        } catch (Exception e) {
        }
        return handler.messages;
    }

    private static class StoredMessage {
        long date;
        String link;
        String message;
    }

    private static class NewsXmlHandler extends DefaultHandler {
        List<StoredMessage> messages = new ArrayList<>();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // Only "n" elements count, and the root is skipped. A missing date becomes 0 and a
            // missing link or message becomes null.
            if (qName.equals("n")) {
                StoredMessage m = new StoredMessage();
                m.date = CommonUtils.parseLongOrDefault(attributes.getValue("date"), 0);
                m.link = CommonUtils.urlDecode(attributes.getValue("link"));
                m.message = CommonUtils.urlDecode(attributes.getValue("message"));
                messages.add(m);
            }
        }
    }
}
