/*
 * Holds the arrival state of one stop for display, turning a seconds countdown or a clock time
 * into short text and a longer detail in Chinese or English. The constructor starts it in Loading.
 * Callers then fill remainingSeconds or scheduledTime and call markReceived, which picks a status
 * from the seconds and has setStatus rebuild text and detail. Place text, ratios and observer
 * calls are passed to the RouteTracker when one is given, and give empty or zero results without
 * it.
 */
package com.weltevio.bustracker.models;

import com.weltevio.bustracker.tracker.RouteTracker;

import java.util.Calendar;
import java.util.List;
import java.util.Observer;

public class ArrivalInfo {
    private RouteTracker feed;
    private Stop stop;
    private boolean chinese;
    private String detail;

    public ArrivalStatus status;
    public String text;

    public List<BusInfo> stops;
    public boolean received;

    public int remainingSeconds;

    public String scheduledTime;
    public String scheduledLabel;

    /**
     * chinese must be assigned before setStatus runs, because the Loading text depends on it.
     * remainingSeconds is then set to -1, a negative value that hasScheduledTime requires.
     */
    public ArrivalInfo(RouteTracker feed, Stop stop, boolean isChinese) {
        this.feed = feed;
        this.stop = stop;
        this.chinese = isChinese;
        setStatus(ArrivalStatus.Loading);
        detail = "";
        remainingSeconds = -1;
        scheduledTime = "";
        scheduledLabel = "";
    }

    public Stop getStop() {
        return stop;
    }

    public String getDetail() {
        return detail;
    }

    public String getPlaceName() {
        return feed != null ? feed.getUpdateText() : "";
    }

    public float getFeedLatitude() {
        return feed != null ? feed.getElapsedRatio() : 0f;
    }

    public float getFeedLongitude() {
        return feed != null ? feed.getOverdueRatio() : 0f;
    }

    public void addObserver(Observer observer) {
        if (feed != null) {
            feed.addObserver(observer);
        }
    }

    public void clearObservers() {
        if (feed != null) {
            feed.deleteObservers();
        }
    }

    public void removeObserver(Observer observer) {
        if (feed != null) {
            feed.deleteObserver(observer);
        }
    }

    /**
     * True only when no countdown is known (negative seconds) and scheduledTime is digits, a colon
     * and digits, such as "14:05".
     */
    public boolean hasScheduledTime() {
        return remainingSeconds < 0
                && scheduledTime != null
                && scheduledTime.matches("^\\d+:\\d+$");
    }

    /**
     * For a clock time, counts the seconds to its next occurrence: with now at 23:50 and
     * scheduledTime "0:10", today's 00:10 has passed, so a day is added and about 1200 is
     * returned. Seconds and milliseconds stay those of the current time, so the result is close to
     * whole minutes. Otherwise it returns the raw remainingSeconds.
     */
    public int getRemainingSeconds() {
        if (hasScheduledTime()) {
            String[] tokens = scheduledTime.split(":");
            int hours = Integer.parseInt(tokens[0]);
            int minutes = Integer.parseInt(tokens[1]);
            Calendar now = Calendar.getInstance();
            Calendar arrive = Calendar.getInstance();
            arrive.set(Calendar.HOUR_OF_DAY, hours);
            arrive.set(Calendar.MINUTE, minutes);
            if (now.after(arrive)) {
                arrive.add(Calendar.DATE, 1);
            }
            return (int) ((arrive.getTimeInMillis() - now.getTimeInMillis()) / 1000);
        } else {
            return remainingSeconds;
        }
    }

    /**
     * Bands the countdown: 0 to 90 seconds gives Arrived (90 falls in this first band), 91 to 180
     * gives Arriving, above 180 gives OnTheWay, and any negative code gives Unkown.
     */
    public void markReceived() {
        received = true;
        if (remainingSeconds >= 0 && remainingSeconds <= 90) {
            setStatus(ArrivalStatus.Arrived);
        } else if (remainingSeconds >= 90 && remainingSeconds <= 180) {
            setStatus(ArrivalStatus.Arriving);
        } else if (remainingSeconds > 180) {
            setStatus(ArrivalStatus.OnTheWay);
        } else {
            setStatus(ArrivalStatus.Unkown);
        }
    }

    /**
     * Resets detail before the switch, so a status that sets no detail leaves it empty rather than
     * stale.
     */
    public void setStatus(ArrivalStatus status) {
        this.status = status;
        this.detail = "";

        switch (status) {
            case Loading:
                text = chinese ? "讀取中" : "Wait";
                break;
            case Stopping:
                text = chinese ? "已停止" : "Stop";
                break;
            case Arrived: {
                text = chinese ? "進站中" : "Approach";
                detail = chinese ? "進站中" : "Approaching";
                break;
            }
            case Arriving:
            case OnTheWay: {
                // Integer division already truncates, so 150 seconds shows "2 min".
                final int min = (int) Math.floor(remainingSeconds / 60);
                text = String.format((chinese ? "%d分" : "%d min"), min);
                detail = String.format((chinese ? "還有 %d 分鐘" : "%d minutes remaining"), min);
                break;
            }
            case ClientTimeout:
                text = chinese ? "前端逾時" : "Timeout";
                detail = text;
                break;
            case ServerTimout:
                text = chinese ? "後端逾時" : "Timeout";
                detail = text;
                break;
            case NoData:
                text = chinese ? "資料異動" : "No Data";
                detail = text;
                break;
            case UpdateData:
            case Unkown:
            // Chinese text keeps scheduledTime as it is. English text without a clock time maps
            // the codes -1, -2 and -3 to fixed labels, and any other value keeps scheduledTime.
            default: {
                text = scheduledTime;
                detail = text;

                if (!chinese && !hasScheduledTime()) {
                    if (remainingSeconds == -1) {
                        text = "Depart";
                        detail = "Departed";
                    } else if (remainingSeconds == -2) {
                        text = "Skip";
                        detail = "Skip";
                    } else if (remainingSeconds == -3) {
                        text = "Serv Over";
                        detail = "Service over";
                    }
                }

                // A clock time gets its detail recomputed from the current time, so 1200 seconds
                // gives 20 minutes.
                if (hasScheduledTime()) {
                    int time = getRemainingSeconds();
                    detail = String.format((chinese ? "還有 %d 分鐘" : "%d minutes left"), time / 60);
                }
                break;
            }
        }
    }
}
