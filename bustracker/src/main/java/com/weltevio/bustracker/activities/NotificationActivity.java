/*
 * Lists the news notifications loaded through NewsNotifier, showing each item's date and content.
 * When an item has a web link, a tappable link view opens it. The list is read once in onCreate;
 * with no notifications, the empty view is shown and the list view gets no adapter.
 */
package com.weltevio.bustracker.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.data.BusDatabase;
import com.weltevio.bustracker.data.NewsNotifier;
import com.weltevio.bustracker.data.NewsNotifier.NewsItem;
import com.weltevio.bustracker.widgets.EmptyView;

import java.util.List;

public class NotificationActivity extends BaseActivity {
    private List<NewsItem> notifications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logPageView("Notification");
        setContentView(R.layout.activity_notification);

        setActionBarTitleRes(R.string.notification_title);

        BusDatabase.getInstance().openDatabase(this).close();
        notifications = new NewsNotifier(this).loadNotifications();

        EmptyView emptyView = (EmptyView) findViewById(R.id.empty_view);
        // loadNotifications must not return null, because size() is called on its result directly.
        if (notifications.size() == 0) {
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setContent(EmptyView.EmptyType.ChatBubble, R.string.notification_empty_title, R.string.notification_empty_summary);
            }
        } else {
            if (emptyView != null)
                emptyView.setVisibility(View.GONE);

            ListView listView = (ListView) findViewById(R.id.list_view);
            listView.setAdapter(new NotificationAdapter());
        }
    }

    private class NotificationAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return notifications == null ? 0 : notifications.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the NewsItem; getView reads items from
            // notifications directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, and a reused convertView keeps its old text and listener, so
            // every field below is set again for each position.
            if (convertView == null)
                convertView = View.inflate(NotificationActivity.this, R.layout.listitem_notification, null);

            final NewsItem item = notifications.get(position);
            ((TextView)convertView.findViewById(R.id.text_date)).setText(item.date);
            ((TextView)convertView.findViewById(R.id.text_content)).setText(item.content);

            TextView linkView = (TextView)convertView.findViewById(R.id.text_link);
            // Only links starting with "http" show the link view. Anything else, null included,
            // hides it and clears the listener, so a recycled row cannot open another item's link.
            if (item.link != null && item.link.startsWith("http")) {
                linkView.setVisibility(View.VISIBLE);
                linkView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // item is final so the listener can capture it. The link opens in
                        // whichever app handles ACTION_VIEW for that URI.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.link));
                        startActivity(intent);
                    }
                });
            } else {
                linkView.setVisibility(View.GONE);
                linkView.setOnClickListener(null);
            }

            return convertView;
        }
    }
}
