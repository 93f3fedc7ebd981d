/*
 * Receives Firebase data messages and turns each one that has date, message and link entries into
 * a news notification titled with the app name.
 */
package com.weltevio.bustracker.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.weltevio.bustracker.AppResources;
import com.weltevio.bustracker.data.NewsNotifier;
import com.weltevio.bustracker.util.CommonUtils;

import java.util.Map;

public class NotificationService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> params = remoteMessage.getData();
        if (params != null
                && params.containsKey("date")
                && params.containsKey("message")
                && params.containsKey("link")) {
            NewsNotifier notifier = new NewsNotifier(this);

            String appName = getResources()
                    .getString(AppResources.Strings.app_name);

            // Uses -1 as the default given to parseLongOrDefault when reading the date.
            long date = CommonUtils.parseLongOrDefault(params.get("date"), -1);
            String link = params.get("link");
            String message = params.get("message");

            notifier.show(appName, date, link, message, true);
        }
    }
}
