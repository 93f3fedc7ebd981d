/*
 * A placeholder panel for empty screens: it inflates view_empty into itself and fills the image,
 * title and summary views from it. Callers pass string resource ids and an EmptyType, and
 * setContent picks the image for the type.
 */
package com.weltevio.bustracker.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltevio.bustracker.R;

public class EmptyView extends LinearLayout {
    public enum EmptyType {
        ChatBubble,
        Clock,
        Compass,
        Heart,
        Map,
        Photos,
        Search,
        Directions,
    }

    private ImageView imageView;
    private TextView titleView;
    private TextView summaryView;

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EmptyView(Context context) {
        super(context);
        init(context);
    }

    public void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as root attaches the layout's views to this LinearLayout, so the lookups
        // below search its children.
        View content = inflater.inflate(R.layout.view_empty, this);
        imageView = (ImageView) content.findViewById(R.id.image_view);
        titleView = (TextView) content.findViewById(R.id.text_title);
        summaryView = (TextView) content.findViewById(R.id.text_summary);
    }

    public void setContent(EmptyType type, int title, int summary) {
        titleView.setText(title);
        // -1 means no summary, and the summary view keeps whatever text it had.
        if (summary != -1) {
            summaryView.setText(summary);
        }

        // empty_search stays for Photos and any type without a case; Map shares the compass image.
        int image = R.drawable.empty_search;
        switch (type) {
            case ChatBubble:
                image = R.drawable.empty_chatbubble;
                break;
            case Clock:
                image = R.drawable.empty_clock;
                break;
            case Compass:
                image = R.drawable.empty_compass;
                break;
            case Heart:
                image = R.drawable.empty_heart;
                break;
            case Map:
                image = R.drawable.empty_compass;
                break;
            case Search:
                image = R.drawable.empty_search;
                break;
            case Directions:
                image = R.drawable.empty_sign;
                break;
            default:
                break;
        }
        imageView.setImageResource(image);
    }
}
