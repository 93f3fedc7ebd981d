/*
 * A mutable bag of public fields that CookieProvider.refresh fills and passes to listeners.
 * Refresh sets only the B cookie, store, header, Android ID, uuid, account ids and source, so the
 * other fields stay null or 0 unless other code sets them.
 */
package bcookie;

import java.net.CookieStore;
import java.net.HttpCookie;

/** What the cookie provider knows of this device: its B cookie, cookie store and identifiers. */
public class CookieData {
    public String bCookie;
    public HttpCookie cookie;
    public String cookieHeader;
    /** The same store under the two names its readers use. */
    public CookieStore cookieStore;
    public CookieStore cookies;
    public String deviceId;
    public String deviceUuid;
    public String alternateDeviceUuid;
    public String fallbackDeviceId;
    public String backupDeviceId;
    public String androidId;
    public String hashedAdvertiserId;
    public Boolean limitAdTracking;
    public String aoCookie;
    public String guid;
    public String sid;
    public String lsid;
    public String ydi;
    public int cookieSource;
    public int provisionStatus;
}
