/*
 * Turns the server's groups array into AccountGroup values for the account info screen; each entry
 * keeps the four fields as read, and code in this package reads them directly from the fields.
 */
package com.quatador.mobile.platform.phoenix.core;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the account info screen, as the server's groups list gives it: its title, its type
 * ("ENHANCED" pages ask for the device lock first), its path on the account pages or its link,
 * and whether it opens in the browser.
 */
public class AccountGroup {
    final String title;
    final String type;
    final String path;
    final boolean openInBrowser;

    AccountGroup(String title, String type, String path, boolean openInBrowser) {
        this.title = title;
        this.type = type;
        this.path = path;
        this.openInBrowser = openInBrowser;
    }

    /**
     * A null array gives an empty list and entries that are not objects are skipped; missing keys
     * read as "" or false, so [{"title":"Name"}, 7] gives one group titled Name with empty type
     * and path, not opened in the browser.
     */
    static List<AccountGroup> listFromJson(JSONArray array) {
        List<AccountGroup> groups = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject group = array.optJSONObject(i);
            if (group != null) {
                groups.add(new AccountGroup(group.optString("title"), group.optString("type"),
                        group.optString("path"), group.optBoolean("openInBrowser")));
            }
        }
        return groups;
    }
}
