/*
 * Keeps a random UUID as this install's id in a file in the app's private files directory. get
 * creates it on the first call and reads it afterwards; delete removes it, so the next get makes a
 * new id.
 */
package install;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/** This install's id, made on first use and kept in a file until it is deleted. */
public final class InstallationIdStore {
    private static final String FILE = "ycm_installation_id";

    private InstallationIdStore() {}

    /**
     * Synchronizing on the class makes the check-then-write sequence atomic within the process, so
     * two threads cannot create two ids.
     */
    public static synchronized String get(Context context) {
        File file = new File(context.getFilesDir(), FILE);
        try {
            if (file.exists()) {
                // Returns the file's whole contents as they are.
                return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            }
            String id = UUID.randomUUID().toString();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(id.getBytes(StandardCharsets.UTF_8));
            }
            return id;
        } catch (IOException e) {
            // I/O failures reach the caller as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public static synchronized boolean delete(Context context) {
        // Returns false when no file existed or when it could not be removed.
        return new File(context.getFilesDir(), FILE).delete();
    }
}
