/*
 * Fetches HTTP bodies and either streams them into a SAX handler (plain, zlib or gzip), returns
 * them as trimmed text or writes them to files. It also extracts zip archives and deletes folders
 * recursively. Every request goes through openConnection, and each public fetch disconnects in a
 * finally block. The stream helpers take ownership of what they are given: parseXml and copyStream
 * close their streams, so callers never close them again. downloadFileAtomically combines
 * downloadFile and deleteFile around a temporary file in the cache directory.
 */
package com.weltevio.bustracker.util;

import android.content.Context;

import com.weltevio.bustracker.data.AppConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Downloads over HTTP, XML parsing of plain, zlib-compressed and gzip-compressed data, and file
 * helpers.
 */
public class DownloadUtils {

    /**
     * Both waits are 10 s, as for the database download; a stalled server ends in an IOException.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * The HTTP Date and Last-Modified times of a response in milliseconds, 0 when the server sent
     * none. Their difference tells how long the server has not refreshed its data.
     */
    public static class ResponseInfo {
        public long date;
        public long lastModified;
    }

    private static HttpURLConnection openConnection(String url) throws IOException {
        // The address passes through AppConfig.toServer before the URL is built, so a malformed
        // result fails here with MalformedURLException, which is an IOException.
        HttpURLConnection conn = (HttpURLConnection) new URL(AppConfig.toServer(url)).openConnection();
        // Both timeouts are set before anything connects, because the connection opens lazily on
        // the first header or stream access.
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        return conn;
    }

    private static ResponseInfo readInfo(HttpURLConnection conn) {
        ResponseInfo info = new ResponseInfo();
        // getDate and getLastModified return 0 when the header is missing or unparsable, which is
        // where ResponseInfo's 0 comes from.
        info.date = conn.getDate();
        info.lastModified = conn.getLastModified();
        return info;
    }

    /**
     * Fetches a zlib-compressed XML document and feeds it to the handler. A missing document
     * (HTTP 404) throws FileNotFoundException.
     */
    public static ResponseInfo fetchInflatedXml(DefaultHandler handler, String url)
            throws IOException, ParserConfigurationException, SAXException {
        HttpURLConnection conn = openConnection(url);
        try {
            ResponseInfo info = readInfo(conn);
            parseInflatedXml(handler, conn.getInputStream());
            return info;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Fetches a gzip-compressed XML document and feeds it to the handler.
     */
    public static ResponseInfo fetchGzipXml(DefaultHandler handler, String url)
            throws IOException, ParserConfigurationException, SAXException {
        HttpURLConnection conn = openConnection(url);
        try {
            ResponseInfo info = readInfo(conn);
            // GZIPInputStream reads and checks the gzip header in its constructor, so a body that
            // is not gzip fails here with an IOException before any parsing starts.
            parseXml(handler, new GZIPInputStream(conn.getInputStream()));
            return info;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The stream is closed afterwards.
     */
    public static void parseInflatedXml(DefaultHandler handler, InputStream stream)
            throws IOException, ParserConfigurationException, SAXException {
        // InflaterInputStream expects zlib framing, not gzip. parseXml closes this wrapper, and
        // closing it also closes stream.
        parseXml(handler, new InflaterInputStream(stream));
    }

    public static void parseXml(DefaultHandler handler, InputStream stream)
            throws IOException, ParserConfigurationException, SAXException {
        try {
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            // SAX calls the handler as the bytes arrive. An exception from the handler stops the
            // parse and propagates once the finally block has closed the stream.
            parser.parse(new BufferedInputStream(stream), handler);
        } finally {
            stream.close();
        }
    }

    /**
     * Returns the body as UTF-8 text without surrounding blanks, so a trailing newline never
     * reaches a URL or a number built from it. Any failure, a malformed URL included, gives null.
     */
    public static String fetchText(String url) {
        HttpURLConnection conn = null;
        try {
            conn = openConnection(url);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // copyStream closes the connection's input stream. A 404 or a timeout throws
            // IOException here, which becomes null.
            copyStream(conn.getInputStream(), buffer);
            // Example: a body of "42\n" returns "42".
            return buffer.toString("UTF-8").trim();
        } catch (IOException e) {
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Writes the body into file, replacing its content. A failed download may leave a partial
     * file, so callers download to a temporary name.
     */
    public static void downloadFile(String url, File file) throws IOException {
        HttpURLConnection conn = openConnection(url);
        try {
            // false means truncate, so a shorter new body leaves none of the old bytes behind.
            copyStream(conn.getInputStream(), new FileOutputStream(file, false));
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Downloads into a temporary file in the cache directory and moves it over file only after
     * the whole body arrived, so file always holds either the old or the complete new data.
     */
    public static void downloadFileAtomically(Context context, String url, File file) throws IOException {
        // createTempFile picks a unique name, so two downloads to the same target never share a
        // temporary file.
        File temp = File.createTempFile("download", ".tmp", context.getCacheDir());
        try {
            downloadFile(url, temp);
            // renameTo reports failure by returning false rather than throwing, so the failure is
            // turned into an IOException here.
            if (!temp.renameTo(file))
                throw new IOException("Cannot replace " + file);
        } finally {
            // After a successful rename, temp no longer exists and deleteFile returns true at
            // once. After any failure, this removes the partial download.
            deleteFile(temp);
        }
    }

    /**
     * Copies until the end of src, then closes both streams.
     */
    public static void copyStream(InputStream src, OutputStream dst) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int len;
            // With an 8192-byte buffer, read blocks until at least one byte arrives or returns -1
            // at the end, so the loop stops only at end of stream.
            while ((len = src.read(buffer)) > 0) {
                dst.write(buffer, 0, len);
            }
        } finally {
            src.close();
            dst.close();
        }
    }

    /**
     * Extracts every entry of the zip file below folder, creating folders as needed.
     */
    public static void unzip(File folder, File zipFile) throws IOException {
        if (!folder.exists())
            folder.mkdirs();

        ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile));
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(folder, entry.getName());
                // Canonical paths resolve .. and links. An entry named ../x under /data/f becomes
                // /data/x, which matches neither test and is rejected before anything is written.
                // Appending File.separator keeps /data/foo from passing as inside /data/f.
                String base = folder.getCanonicalPath();
                String path = target.getCanonicalPath();
                if (!path.equals(base) && !path.startsWith(base + File.separator))
                    throw new IOException("Zip entry outside target folder: " + entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // An archive may list a file without its folder entry, so the parent folder is
                // created on demand.
                File parent = target.getParentFile();
                if (parent != null && !parent.exists())
                    parent.mkdirs();
                OutputStream os = new FileOutputStream(target, false);
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    // zip.read returns -1 at the end of the current entry, not of the whole
                    // archive, so this loop copies exactly one entry.
                    while ((len = zip.read(buffer)) > 0) {
                        os.write(buffer, 0, len);
                    }
                } finally {
                    os.close();
                }
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Deletes a file, or a folder with everything in it. Returns false when something stayed.
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists())
            return true;
        if (file.isDirectory()) {
            // listFiles returns null on an I/O error. In that case only the final delete is tried,
            // and it fails on a non-empty folder.
            File[] children = file.listFiles();
            if (children != null)
                for (File child : children)
                    deleteFile(child);
        }
        // The children's results are ignored, but a child that stayed makes this delete fail, so
        // the false still reaches the caller.
        return file.delete();
    }

    public static boolean deletePath(String path) {
        return deleteFile(new File(path));
    }
}
