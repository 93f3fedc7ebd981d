/*
 * Decodes a GIF held fully in memory and plays it frame by frame. load reads the whole stream, and
 * parse splits it into Frame records holding position, size, palette, delay, disposal,
 * transparency and the joined LZW bytes; nothing is decompressed at that point. Each
 * decodeNextFrame then undoes the last frame's disposal, LZW-decodes the next frame's indices,
 * paints them onto the shared canvas and turns the canvas into a new Bitmap through render. load
 * sizes the canvas and resets the frame counter, and decodeNextFrame does nothing until load has
 * found frames. Canvas and counter persist between calls, so frames are always composed in order.
 */
package com.yahoo.mobile.client.share.animatedview;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AnimatedView's frame decoder: reads a GIF (87a/89a) and renders its frames one after another,
 * each composed over the ones before as its disposal says. In LUMINANCE mode a frame is drawn in
 * the background colour with each pixel's brightness as its opacity, so the view can tint it.
 * A stream that is no GIF leaves width and height 0.
 */
class Breadcrumbs {
    enum Mode {
        NORMAL, LUMINANCE
    }

    private static final int DEFAULT_DELAY_MILLIS = 100;

    /**
     * One image descriptor together with the graphic control values that came before it.
     * transparent stays -1 when no transparent index was set, and delay is already in
     * milliseconds.
     */
    private static final class Frame {
        int x, y, w, h, delay, disposal, transparent = -1;
        boolean interlaced;
        int[] palette;
        byte[] data;
        int minCodeSize;
    }

    /**
     * The logical screen size, set only when at least one frame was parsed; 0 by 0 means there is
     * nothing to show.
     */
    int width;
    int height;
    private Mode mode = Mode.NORMAL;
    private int backgroundColor;
    private final List<Frame> frames = new ArrayList<>();
    /**
     * ARGB screen pixels, row-major and width*height long. Frames are drawn onto it, and it keeps
     * whatever earlier frames left.
     */
    private int[] canvas;
    /**
     * A copy of the canvas taken before a frame with disposal 3 is drawn, put back when that frame
     * is disposed.
     */
    private int[] previous;
    /**
     * Index of the frame drawn last. It is -1 before the first call, so the first decodeNextFrame
     * lands on 0.
     */
    private int current = -1;
    private Bitmap currentFrame;

    void setRenderMode(Mode mode) {
        this.mode = mode;
    }

    void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    /** Reads the GIF's frames (length: the stream's length, or -1 when not known). */
    void load(InputStream in, int length) {
        frames.clear();
        width = 0;
        height = 0;
        if (in == null) {
            return;
        }
        try {
            parse(readAll(in, length));
        } catch (IOException | RuntimeException e) {
            // A truncated or malformed stream throws out of parse, for example with an index out
            // of bounds. The frames read so far are dropped, so a half-read GIF never plays.
            frames.clear();
            width = 0;
            height = 0;
        }
        // Runs in both outcomes, so canvas always matches width*height; it is an empty array when
        // nothing was read.
        canvas = new int[width * height];
        current = -1;
    }

    private static byte[] readAll(InputStream in, int length) throws IOException {
        // The stream is closed here once it has been read, whatever happens.
        try (InputStream input = in) {
            // length is only a size hint: -1, or anything under 4096, starts the buffer at 4096
            // bytes.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(length, 4096));
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private void parse(byte[] gif) {
        // A stream shorter than 6 bytes throws here, and load catches it.
        String header = new String(gif, 0, 6, java.nio.charset.StandardCharsets.US_ASCII);
        if (!header.equals("GIF87a") && !header.equals("GIF89a")) {
            return;
        }
        // Skips the 6-byte signature to reach the 7-byte logical screen descriptor: width, height,
        // packed flags, background index and aspect ratio.
        int pos = 6;
        int screenWidth = u16(gif, pos);
        int screenHeight = u16(gif, pos + 2);
        int flags = gif[pos + 4] & 0xff;
        pos += 7;
        int[] globalPalette = null;
        if ((flags & 0x80) != 0) {
            // The low 3 flag bits give the table size as 2 << n; for example, n = 2 gives 8
            // colours and 24 bytes to skip.
            globalPalette = palette(gif, pos, 2 << (flags & 7));
            pos += 3 * (2 << (flags & 7));
        }
        // Holds the values of the latest graphic control extension until the next image descriptor
        // takes them. A fresh Frame follows each image, so those values never carry over to a
        // later image.
        Frame control = new Frame();
        while (pos < gif.length) {
            int block = gif[pos++] & 0xff;
            // 0x3b ends the file, 0x21 starts an extension and 0x2c starts an image. Any other
            // byte stops parsing but keeps the frames read so far.
            if (block == 0x3b) {
                break;
            } else if (block == 0x21) {
                int label = gif[pos++] & 0xff;
                if (label == 0xf9) {
                    // pos points at the extension's block size byte, so the packed flags sit at
                    // pos+1, the delay at pos+2 and the transparent index at pos+4.
                    int packed = gif[pos + 1] & 0xff;
                    control.disposal = (packed >> 2) & 7;
                    // The GIF delay is in hundredths of a second, so 5 becomes 50 ms.
                    control.delay = u16(gif, pos + 2) * 10;
                    control.transparent = (packed & 1) != 0 ? gif[pos + 4] & 0xff : -1;
                }
                // Every extension, known or not, is skipped past its sub-blocks and its
                // terminator.
                pos = skipSubBlocks(gif, pos);
            } else if (block == 0x2c) {
                Frame frame = control;
                control = new Frame();
                frame.x = u16(gif, pos);
                frame.y = u16(gif, pos + 2);
                frame.w = u16(gif, pos + 4);
                frame.h = u16(gif, pos + 6);
                int imageFlags = gif[pos + 8] & 0xff;
                pos += 9;
                frame.interlaced = (imageFlags & 0x40) != 0;
                // A flagged local colour table replaces the global one for this frame only. With
                // neither table, palette stays null and decodeNextFrame draws nothing for this
                // frame.
                frame.palette = globalPalette;
                if ((imageFlags & 0x80) != 0) {
                    frame.palette = palette(gif, pos, 2 << (imageFlags & 7));
                    pos += 3 * (2 << (imageFlags & 7));
                }
                frame.minCodeSize = gif[pos++] & 0xff;
                // end lies just past the 0-length terminator, and the data bytes are copied
                // without their length prefixes.
                int end = skipSubBlocks(gif, pos);
                frame.data = joinSubBlocks(gif, pos, end);
                pos = end;
                frames.add(frame);
            } else {
                break;
            }
        }
        if (!frames.isEmpty()) {
            width = screenWidth;
            height = screenHeight;
        }
    }

    /**
     * Reads a little-endian 16-bit value: bytes 0x40 0x01 give 320.
     */
    private static int u16(byte[] b, int pos) {
        return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8;
    }

    private static int[] palette(byte[] b, int pos, int size) {
        int[] colors = new int[size];
        for (int i = 0; i < size; i++, pos += 3) {
            // Each entry is made fully opaque; transparency comes only from the frame's
            // transparent index.
            colors[i] = 0xff000000 | (b[pos] & 0xff) << 16 | (b[pos + 1] & 0xff) << 8 | (b[pos + 2] & 0xff);
        }
        return colors;
    }

    /**
     * Returns the index just past the 0-length block that ends the chain.
     */
    private static int skipSubBlocks(byte[] b, int pos) {
        while (b[pos] != 0) {
            pos += (b[pos] & 0xff) + 1;
        }
        return pos + 1;
    }

    /**
     * For example, the sub-blocks [3 a b c][2 d e][0] yield a b c d e.
     */
    private static byte[] joinSubBlocks(byte[] b, int pos, int end) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (pos < end - 1) {
            int size = b[pos] & 0xff;
            out.write(b, pos + 1, size);
            pos += size + 1;
        }
        return out.toByteArray();
    }

    /** The frame's colour indices, row by row, from its LZW data. */
    private static byte[] indices(Frame frame) {
        int count = frame.w * frame.h;
        byte[] pixels = new byte[count];
        // With minCodeSize 2, clear is 4, end-of-information is 5, the first free table code is 6,
        // and codes start 3 bits wide.
        int clear = 1 << frame.minCodeSize;
        int codeSize = frame.minCodeSize + 1;
        int next = clear + 2;
        // Table for codes 0 to 4095, the 12-bit maximum. Each code above the roots is a prefix
        // code plus one suffix byte, and stack collects one code's bytes in reverse.
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        int bits = 0;
        int buffer = 0;
        int old = -1;
        int first = 0;
        int out = 0;
        for (byte b : frame.data) {
            // Codes are packed least significant bit first, so each new byte goes above the bits
            // still waiting.
            buffer |= (b & 0xff) << bits;
            bits += 8;
            // Stops once count pixels are written. Surplus codes are ignored, and too few codes
            // leave the remaining pixels at index 0.
            while (bits >= codeSize && out < count) {
                int code = buffer & ((1 << codeSize) - 1);
                buffer >>>= codeSize;
                bits -= codeSize;
                // A clear code resets the table and the code width; the code after it is taken as
                // a plain root.
                if (code == clear) {
                    codeSize = frame.minCodeSize + 1;
                    next = clear + 2;
                    old = -1;
                    continue;
                } else if (code == clear + 1) {
                    return pixels;
                }
                int top = 0;
                int in = code;
                if (old == -1) {
                    pixels[out++] = suffix[code];
                    old = code;
                    first = code;
                    continue;
                }
                // A code not yet in the table can only be the one about to be added: the previous
                // string plus its own first byte.
                if (code >= next) {
                    stack[top++] = (byte) first;
                    code = old;
                }
                while (code >= clear) {
                    stack[top++] = suffix[code];
                    code = prefix[code];
                }
                // first is the first byte of the string just decoded, and it completes the new
                // table entry old + first.
                first = suffix[code] & 0xff;
                stack[top++] = (byte) first;
                if (next < 4096) {
                    prefix[next] = (short) old;
                    suffix[next] = (byte) first;
                    next++;
                    // Width grows when the next free code no longer fits; with 3-bit codes, that
                    // happens after code 7 is added. Growth stops at 12 bits, and once 4096
                    // entries exist no more are added.
                    if (next == 1 << codeSize && codeSize < 12) {
                        codeSize++;
                    }
                }
                old = in;
                while (top > 0 && out < count) {
                    pixels[out++] = stack[--top];
                }
            }
        }
        return pixels;
    }

    /** Renders the next frame (after the last: the first again). */
    void decodeNextFrame() {
        if (frames.isEmpty()) {
            return;
        }
        // The frame drawn last is disposed before the next one is drawn over it.
        if (current >= 0) {
            dispose(frames.get(current));
        }
        current = (current + 1) % frames.size();
        // The canvas is cleared at the start of each loop, so the animation replays from an empty
        // screen.
        if (current == 0) {
            Arrays.fill(canvas, 0);
        }
        Frame frame = frames.get(current);
        // Saved before drawing, so dispose can put back the screen area this frame covers.
        if (frame.disposal == 3) {
            previous = canvas.clone();
        }
        byte[] pixels = indices(frame);
        for (int i = 0; i < frame.h; i++) {
            // Interlaced frames store their rows out of order; i is the stored row and row is the
            // screen row it belongs to.
            int row = frame.interlaced ? interlacedRow(i, frame.h) : i;
            int y = frame.y + row;
            for (int x = 0; x < frame.w && y < height; x++) {
                int index = pixels[i * frame.w + x] & 0xff;
                // The transparent index leaves the pixel as it is. Indices outside the palette,
                // and pixels past the screen's right or bottom edge, are skipped.
                if (index != frame.transparent && frame.palette != null && index < frame.palette.length && frame.x + x < width) {
                    canvas[y * width + frame.x + x] = frame.palette[index];
                }
            }
        }
        // A new Bitmap is built for every frame; one handed out earlier is not reused.
        currentFrame = Bitmap.createBitmap(render(), width, height, Bitmap.Config.ARGB_8888);
    }

    private void dispose(Frame frame) {
        // Disposal 2 clears the frame's area, clipped to the screen, to fully transparent.
        // Disposal 3 restores the saved canvas, and 0 or 1 leave the canvas as it is.
        if (frame.disposal == 2) {
            for (int y = frame.y; y < Math.min(frame.y + frame.h, height); y++) {
                Arrays.fill(canvas, y * width + frame.x, y * width + Math.min(frame.x + frame.w, width), 0);
            }
        } else if (frame.disposal == 3 && previous != null) {
            canvas = previous;
        }
    }

    private static int interlacedRow(int i, int h) {
        // Interlaced rows come in four passes: every 8th row from 0, every 8th from 4, every 4th
        // from 2, then every 2nd from 1. With h = 10 the passes hold 2, 1, 2 and 5 rows, so i = 5
        // maps to row 1.
        int pass1 = (h + 7) / 8;
        int pass2 = (h + 3) / 8;
        int pass3 = (h + 1) / 4;
        if (i < pass1) {
            return i * 8;
        } else if (i < pass1 + pass2) {
            return (i - pass1) * 8 + 4;
        } else if (i < pass1 + pass2 + pass3) {
            return (i - pass1 - pass2) * 4 + 2;
        }
        return (i - pass1 - pass2 - pass3) * 2 + 1;
    }

    private int[] render() {
        if (mode == Mode.NORMAL) {
            // Returns a copy, because later frames keep changing the canvas.
            return canvas.clone();
        }
        int[] out = new int[canvas.length];
        // Each pixel becomes the background colour with its alpha set from the pixel's brightness
        // (weights 299, 587 and 114 per thousand), scaled by the pixel's own alpha. An opaque pure
        // red gives 76, and a cleared pixel gives 0.
        int rgb = backgroundColor & 0xffffff;
        for (int i = 0; i < canvas.length; i++) {
            int c = canvas[i];
            int luminance = (299 * (c >> 16 & 0xff) + 587 * (c >> 8 & 0xff) + 114 * (c & 0xff)) / 1000;
            out[i] = ((luminance * (c >>> 24) / 255) << 24) | rgb;
        }
        return out;
    }

    Bitmap getCurrentFrame() {
        return currentFrame;
    }

    int getFrameCount() {
        return frames.size();
    }

    /** The frame's delay in milliseconds (a GIF's 0 is shown as 100 ms). */
    int getFrameDelay(int index) {
        // An index out of range counts as delay 0.
        int delay = index >= 0 && index < frames.size() ? frames.get(index).delay : 0;
        return delay > 0 ? delay : DEFAULT_DELAY_MILLIS;
    }

    /** The frame the animation loops back to. */
    int getLoopStart() {
        return 0;
    }
}
