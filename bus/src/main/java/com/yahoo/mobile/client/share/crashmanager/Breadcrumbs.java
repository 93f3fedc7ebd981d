/*
 * Keeps the app's latest breadcrumbs as timestamped lines and mirrors their joined text into a
 * direct buffer that a native crash handler can read. add updates both under the object's lock.
 */
package com.yahoo.mobile.client.share.crashmanager;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Locale;

/** The last breadcrumbs left by the app, oldest first, each with its time. */
final class Breadcrumbs {
    /**
     * At most this many lines are kept; the oldest is dropped first.
     */
    private static final int MAX = 100;
    private static final int NATIVE_BUFFER_SIZE = 16 * 1024;

    private final Deque<String> crumbs = new ArrayDeque<>();
    private final ByteBuffer nativeBuffer = ByteBuffer.allocateDirect(NATIVE_BUFFER_SIZE);

    synchronized void add(String breadcrumb) {
        // Time of day in the device's time zone, to the millisecond.
        String line = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + breadcrumb;
        if (crumbs.size() == MAX) {
            crumbs.removeFirst();
        }
        crumbs.addLast(line);
        byte[] text = toString().getBytes(StandardCharsets.UTF_8);
        nativeBuffer.clear();
        // Only the newest 16 KiB fit: 20000 bytes of text keep the last 16384, starting from
        // offset 3616.
        nativeBuffer.put(text, Math.max(0, text.length - NATIVE_BUFFER_SIZE), Math.min(text.length, NATIVE_BUFFER_SIZE));
    }

    /** A breadcrumb with the thread that left it. */
    void addDetailed(String breadcrumb) {
        add("[" + Thread.currentThread().getName() + "] " + breadcrumb);
    }

    /** The breadcrumbs' text for the native crash handler. */
    ByteBuffer getNativeBuffer() {
        return nativeBuffer;
    }

    @Override
    public synchronized String toString() {
        StringBuilder text = new StringBuilder();
        for (String crumb : crumbs) {
            text.append(crumb).append('\n');
        }
        return text.toString();
    }
}
