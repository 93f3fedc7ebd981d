// Stand-in for the Pelvarix ad SDK, which no registry serves: what an ad request says about its user.
package com.pelvarix.ads;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PelvarixAdRequest {
    public enum PelvarixErrorCode {
        INTERNAL_ERROR, INVALID_REQUEST, NETWORK_ERROR, NO_FILL
    }

    Date birthday;
    Set<String> keywords;
    final Map<String, String> extras = new LinkedHashMap<String, String>();

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public void setKeywords(Set<String> keywords) {
        this.keywords = keywords;
    }

    public void addPublisherExtraData(String key, String value) {
        extras.put(key, value);
    }
}
