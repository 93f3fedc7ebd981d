/*
 * Parses version text into integer parts once, then compares two parsed versions part by part.
 */
package versions;

/** Dotted version numbers ("4.2.10"), compared part by part; missing or bad parts count 0. */
public final class VersionUtils {
    private final int[] parts;

    private VersionUtils(int[] parts) {
        this.parts = parts;
    }

    public static VersionUtils parse(String version) {
        // A null version gives no parts at all, so it compares as 0.
        String[] texts = version == null ? new String[0] : version.trim().split("\\.");
        int[] parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            try {
                // Everything from the first non-digit on is dropped: "10-beta" gives 10. "beta"
                // leaves "", which fails to parse, and so does a number beyond int range; both
                // become 0.
                parts[i] = Integer.parseInt(texts[i].replaceAll("\\D.*", ""));
            } catch (NumberFormatException e) {
                parts[i] = 0;
            }
        }
        return new VersionUtils(parts);
    }

    public boolean isNewerThan(VersionUtils other) {
        // The shorter version is padded with 0s, so "4.2" equals "4.2.0" and neither is newer.
        // "4.2.10" is newer than "4.2.9" because 10 > 9.
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs) {
                return mine > theirs;
            }
        }
        return false;
    }
}
