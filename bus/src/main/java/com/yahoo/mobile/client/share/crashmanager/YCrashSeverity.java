/*
 * Gives each crash severity a numeric level, spaced by ten, and a lowercase name, and converts a
 * number back to its severity with fromLevel.
 */
package com.yahoo.mobile.client.share.crashmanager;

public enum YCrashSeverity {

    DEBUG(10, "debug"),

    INFO(20, "info"),

    WARNING(30, "warning"),

    ERROR(40, "error"),

    FATAL(50, "fatal"),

    ;


    /**
     * Accepts only the exact levels 10, 20, 30, 40 and 50; any other value, such as 25, throws
     * IllegalArgumentException.
     */
    public static YCrashSeverity fromLevel(final int level) {
        YCrashSeverity severity;
        switch (level) {
            case 10: // DEBUG.level()
                severity = DEBUG;
                break;
            case 20: // INFO.level()
                severity = INFO;
                break;
            case 30: // WARNING.level()
                severity = WARNING;
                break;
            case 40: // ERROR.level()
                severity = ERROR;
                break;
            case 50: // FATAL.level()
                severity = FATAL;
                break;
            default:
                throw new IllegalArgumentException("Invalid level: " + level);
        }
        return severity;
    }


    private final int level;

    private final String levelName;


    YCrashSeverity(final int level, final String levelName) {
        this.level = level;
        this.levelName = levelName;
    }


    /**
     * Only FATAL, with level 50, is at or above FATAL's level.
     */
    public boolean isFatal() {
        return level >= FATAL.level;
    }


    public int level() {
        return level;
    }

    public String levelName() {
        return levelName;
    }

}
