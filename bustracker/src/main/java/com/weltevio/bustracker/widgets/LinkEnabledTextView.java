/*
 * A TextView that turns regular expression matches into clickable spans. addPattern compiles and
 * stores patterns, and linkify scans the given text with each of them in order, wraps every match
 * in a LinkClickSpan that carries the matched text, and sets the result as the view's text.
 * Clicking a span passes that text to the OnTextLinkClickListener.
 */
package com.weltevio.bustracker.widgets;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkEnabledTextView extends TextView {
    OnTextLinkClickListener listener;

    private List<Pattern> patterns = new ArrayList<Pattern>();

    public LinkEnabledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addPattern(String regex) {
        patterns.add(Pattern.compile(regex));
    }

    public void linkify(String data) {
        clearComposingText();

        ArrayList<LinkMatch> listOfLinks = new ArrayList<LinkMatch>();
        SpannableString fb = new SpannableString(data);

        // Each pattern scans the whole text, so matches from different patterns can overlap, and
        // each gets its own span.
        for (Pattern pattern : patterns) {
            this.findLinks(listOfLinks, fb, pattern);
        }

        for (int i = 0; i < listOfLinks.size(); i++) {
            LinkMatch match = listOfLinks.get(i);
            Log.v("listOfLinks :: " + match.text, "listOfLinks :: " + match.text);
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of a link out of the
            // span.
            fb.setSpan(match.span, match.start, match.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(fb);
    }

    public void setOnTextLinkClickListener(OnTextLinkClickListener newListener) {
        listener = newListener;
    }

    private void findLinks(ArrayList<LinkMatch> listOfLinks, Spannable spannable, Pattern pattern) {
        Matcher matcher = pattern.matcher(spannable);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            LinkMatch match = new LinkMatch();
            match.text = spannable.subSequence(start, end);
            // The url handed to the listener is exactly the matched text.
            match.span = new LinkClickSpan(match.text.toString());
            match.start = start;
            match.end = end;
            listOfLinks.add(match);
        }
    }

    class LinkMatch {

        CharSequence text;
        LinkClickSpan span;
        int start;
        int end;
    }

    public class LinkClickSpan extends ClickableSpan {
        private String url;

        public LinkClickSpan(String newUrl) {
            super();
            url = newUrl;
        }

        @Override
        public void onClick(View widget) {
            // listener is used without a check, so setOnTextLinkClickListener has to be called
            // before any link is clicked.
            listener.onTextLinkClick(widget, url);
        }
    }

    public interface OnTextLinkClickListener {
        public void onTextLinkClick(View textView, String clickedString);
    }
}
