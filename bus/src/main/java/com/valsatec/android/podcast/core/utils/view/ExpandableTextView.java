package com.valsatec.android.podcast.core.utils.view;

import res.Colors;
import res.Strings;
import res.Styleables;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.yahoo.mobile.client.share.logging.Log;

import io.embrace.android.embracesdk.ViewSwazzledHooks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An expandable text view that has variable lines.
 * The text shows only up to a fixed amount of lines until the user clicks on the "read more"
 * element then the new text is displayed.
 */
public class ExpandableTextView extends AppCompatTextView {
    private String readMoreText;
    private String textColor;
    private boolean isSmall = false;

    private int collapseMaxLines;

    private int currentMaxLines;

    private int expandMaxLines;

    boolean pendingRelayout;

    private CharSequence originalText;
    private CharSequence displayableText;
    private CharSequence ellipsisSuffix;
    private TextView.BufferType bufferType;

    public interface CustomEventListener {

    }

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context,
                              AttributeSet attrs) {
        super(context, attrs);

        // Load attributes
        final TypedArray typedArray = context.obtainStyledAttributes(
                attrs, Styleables.ExpandableTextView, 0, 0);

        try {
            readAttributes(context, typedArray);
        } finally {
            typedArray.recycle();
        }

        Log.d("ExpandableTextView", "Read more text: " + readMoreText + " isSmall: " + isSmall + " textColor: " + textColor + ", collapseMaxLines: " + collapseMaxLines);

        // The view starts at the collapse limit, and the expand limit of Integer.MAX_VALUE lets
        // the text show all of its lines until setExpandMaxLines changes it.
        currentMaxLines = collapseMaxLines;
        expandMaxLines = Integer.MAX_VALUE;
        pendingRelayout = false;

        if (ellipsisSuffix == null) {
            if (isSmall) {
                setEllipsizeText("... " +
                        "<span style=\"opacity: 0.1;\">" +
                        "<font color=\"" + textColor + "\">" +
                        "<small>" + readMoreText + "</small></font></span>");
            } else {
                setEllipsizeText("... <font color=\"" + textColor + "\">" + readMoreText + "</font>");
            }
        }

        // collapse() calls the overridden setMaxLines, which builds the suffix from textColor and
        // readMoreText, so readAttributes must run before it.
        collapse();

        // Use the super implementation, since our own setOnClickListener throws.
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewSwazzledHooks.OnClickListener._preOnClick(this, view);

                // Toggle between the collapsed and the expanded state.

                ExpandableTextView.this.setLayoutParams(ExpandableTextView.this.getLayoutParams());
                applyDisplayableText();

                // Flips between the two limits; if collapseMaxLines equals expandMaxLines, a click
                // changes nothing.
                final int nextMaxLines = currentMaxLines == expandMaxLines ?
                        collapseMaxLines : expandMaxLines;
                setMaxLines(nextMaxLines);

                invalidate();
                // Going through the overridden setText sets pendingRelayout, so the next onLayout
                // recomputes the ellipsis for the new limit.
                setText(originalText, TextView.BufferType.SPANNABLE);
                // We want to ask for a relayout. Remeasure should happen on the next layout phase.
                requestLayout();
            }
        });
    }

    /**
     * Example: an inner height of 50 with line bottoms 20, 40 and 60 gives 2. The result is never
     * below 1, and when every line fits it is capped at currentMaxLines.
     */
    private int computeVisibleLines(Layout layout) {
        final int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

        // Iterate over all available lines and check which is the last element that fits.
        for (int i = 0; i < layout.getLineCount(); i++) {
            // if the next line doesn't fit then return the current line
            if (height < layout.getLineBottom(i)) {
                // Ensure that at least we show one line
                return Math.max(i, 1);
            }
        }

        // Return the min between the available lines and the max lines allowed
        return Math.min(currentMaxLines, layout.getLineCount());
    }


    private void readAttributes(Context context, TypedArray typedArray) {
        textColor = getTextColorHexStr(typedArray.getColor(Styleables.ExpandableTextView_readMoreTextColor, ContextCompat.getColor(context, Colors.readMoreText)), true);

        isSmall = typedArray.getBoolean(Styleables.ExpandableTextView_readMoreSmall, false);

        readMoreText = typedArray.getString(Styleables.ExpandableTextView_readMoreText);
        if (readMoreText == null) {
            readMoreText = context.getString(Strings.readMore);
        }

        // Defaults to 2 collapsed lines when the attribute is absent.
        collapseMaxLines = typedArray.getInteger(Styleables.ExpandableTextView_collapseMaxLines, 2);
    }

    /**
     * Converts the color to a hex string, optionally without its alpha channel.
     *
     * @param color the color to convert
     * @param noAlpha whether the alpha channel is dropped
     */
    private String getTextColorHexStr(@ColorInt int color, boolean noAlpha) {

        // If we need to remove alpha then let's remove it from the int
        if (noAlpha) {
            // Example: 0xFF336699 masked to 0x336699 gives "#336699".
            color &= 0x00FFFFFF;
        }

        return "#" + Integer.toHexString(color);
    }

    private void setEllipsizeText(String ellipsis) {
        // The suffix is kept as styled spans so that its width can be measured with the view's
        // paint.
        this.ellipsisSuffix = Html.fromHtml(ellipsis, Html.FROM_HTML_MODE_LEGACY);
    }

    @VisibleForTesting
    protected boolean needsEllipsis(Layout layout) {
        return exceedsMaxLines(layout) || exceedsHeight(layout);
    }

    /**
     * @return true if the text has more lines than currently allowed.
     */

    private boolean exceedsMaxLines(Layout layout) {
        // A limit of 0 or below never counts as exceeded.
        return layout.getLineCount() > currentMaxLines && currentMaxLines > 0;
    }

    /**
     * @return true if the text will not fit within the component's height according to the currently set padding.
     */

    private boolean exceedsHeight(Layout layout) {
        // Compares against the measured height minus the vertical padding, the same inner height
        // computeVisibleLines uses.
        return layout.getHeight() > (getMeasuredHeight() - getPaddingBottom() - getPaddingTop());
    }

    private void applyDisplayableText() {
        // Calls super.setText so that originalText is kept and pendingRelayout is not set again,
        // which would otherwise trigger another pass on every layout.
        super.setText(getDisplayableText(), bufferType);
    }

    private void updateEllipsis() {
        final Layout layout = getViewLayout();

        if (layout != null) {
            // Otherwise displayableText keeps whatever the last setText stored.
            if (!isCollapsed() && needsEllipsis(layout)) {
                displayableText = new SpannableStringBuilder(buildEllipsizedText(layout));
            }

            applyDisplayableText();
        }
    }

    protected CharSequence getDisplayableText() {
        return isCollapsed() ? originalText : displayableText;
    }

    @VisibleForTesting
    int getLocalMaxLines() {
        return currentMaxLines;
    }

    public CharSequence getOriginalText(){
        return originalText;
    }

    @VisibleForTesting
    protected int getSuffixWidth() {
        // The cast truncates, and +1 rounds the width up: 37.4 becomes 38.
        return (int) Layout.getDesiredWidth(ellipsisSuffix, getPaint()) + 1;
    }

    @VisibleForTesting
    protected Layout getViewLayout() {
        return getLayout();
    }

    public void collapse() {
        setMaxLines(collapseMaxLines);
        requestLayout();
    }

    protected CharSequence buildEllipsizedText(Layout layout) {
        final String text = originalText.toString();

        // Only the width inside the horizontal padding is available to the text and suffix.
        int remainingWidth = layout.getWidth() - getPaddingLeft() - getPaddingRight();

        final int visibleLines = Math.min(computeVisibleLines(layout), currentMaxLines);

        final int ellipsizeWidth = getSuffixWidth();

        SpannableStringBuilder span = new SpannableStringBuilder();

        // Collect the text of all the visible lines
        final List<String> visibleLinesInSubtext = new ArrayList<>();
        for (int line = 0; line < visibleLines; line++) {
            int lineStart = layout.getLineStart(line);
            int lineEnd = layout.getLineEnd(line);

            // Layout offsets index originalText, so the layout must have been built from that
            // text.
            final String subtext = text.substring(lineStart, lineEnd);

            // Check if the subtext contains a multi line.
            // We need to handle this case differently since simple TextViews
            // cut a MultiLine when a \n appears. We need to do the same.
            final List<String> multilineSubtexts = Arrays.asList(subtext.split("\\n"));
            visibleLinesInSubtext.addAll(multilineSubtexts);

            // Stops once there are more pieces than lines; the extra ones are trimmed just below.
            if (visibleLinesInSubtext.size() > visibleLines) {
                break;
            }
        }

        // Since we could add some extra lines we should store only the lines we need
        List<String> visibleLinesToAdd;
        if (visibleLinesInSubtext.size() > visibleLines) {
            visibleLinesToAdd = visibleLinesInSubtext.subList(0, visibleLines);
        } else {
            visibleLinesToAdd = visibleLinesInSubtext;
        }

        // Start at the bottom
        if (visibleLinesToAdd.size() != 0) {
            // Starts one character short, so the first try already drops the last character; an
            // empty last line gives -1 and takes the "" branch.
            int endIndex = visibleLinesToAdd.get(visibleLinesToAdd.size() - 1).length() - 1;
            String newSubText;
            // Stop when the subtext fits the available width
            do {
                // handle the corner case when there is an empty line or few
                // (ones ending with \n). In that case we don't need to do calculations
                // we can just skip since the empty string itself is 0 size.
                // We need to check this before trimming the subtext, in order to avoid a
                // StringIndexOutOfBoundsException
                if (endIndex >= 0) {
                    // Try to fit the text with the suffix
                    newSubText = visibleLinesToAdd.get(visibleLinesToAdd.size() - 1).substring(0, endIndex);

                    endIndex--;
                } else {
                    newSubText = "";
                }

                final float requiredTextWidth = getPaint().measureText(newSubText);
                final float suffixWidth = ellipsizeWidth;

                // Example: a remaining width of 300 and a suffix of 60 mean the text must measure
                // 240 or less.
                if (remainingWidth - suffixWidth >= requiredTextWidth) {
                    break;
                }
            } while (endIndex >= 0);

            // When nothing fits, the shortest try is kept, so the last line may still overflow.
            visibleLinesToAdd.set(visibleLinesToAdd.size() - 1, newSubText);
            span.append(TextUtils.join("\n", visibleLinesToAdd));
        }

        // The suffix is appended even when no visible lines were collected.
        span.append(ellipsisSuffix);

        return span;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The ellipsize should be called only in case a text is set, and the layout has been changed
        if (pendingRelayout) {
            // Cleared before updateEllipsis so that the text update does not schedule another
            // pass.
            pendingRelayout = false;

            // There is no need to check for ellipsize is the text is gone.
            if (getVisibility() != View.GONE) {
                updateEllipsis();
            }
        }
    }

    /**
     * The new limit takes effect only at the next setMaxLines or collapse call.
     */
    public void setCollapseMaxLines(int maxLines) {
        collapseMaxLines = maxLines;
    }

    public void setCustomEventListener(CustomEventListener customEventListener) {

    }

    public void setExpandMaxLines(int expandMax) {
        expandMaxLines = expandMax;
    }

    @Override
    public void setMaxLines(int maxlines) {
        // A value other than the two limits is only logged, and it is still applied.
        if (maxlines != collapseMaxLines && maxlines != expandMaxLines) {
            Log.w("ExpandableTextView", "Maxlines has to be " +
                    collapseMaxLines + " or " + expandMaxLines, maxlines, collapseMaxLines);
        }

        super.setMaxLines(maxlines);
        this.currentMaxLines = maxlines;

        if (isSmall) {
            // The expand limit gets a plain "..." suffix; any other value gets the read-more
            // suffix.
            setEllipsizeText(maxlines == expandMaxLines ? "..." :
                    "... " +
                            "<font color=\"" + textColor + "\"><small>" + readMoreText + "</small></font>");
        } else {
            setEllipsizeText(maxlines == expandMaxLines ? "..." :
                    "... " +
                            "<font color=\"" + textColor + "\">" + readMoreText + "</font>");
        }

    }

    /**
     * Click listener is not currently supported in this view
     * Please use {@link #setCustomEventListener} in order to
     * listen to user clicks.
     */
    @Override
    public void setOnClickListener(@Nullable final OnClickListener l) {
        // This always throws; the view's own toggle listener is registered through super.
        throw new UnsupportedOperationException("Use setCustomEventListener(OnClickListener) instead");
    }

    @Override
    public void setText(CharSequence text,
                        TextView.BufferType type) {
        // Marks the ellipsis for recomputation at the next onLayout.
        pendingRelayout = true;

        originalText = text;
        displayableText = text;
        bufferType = type;

        super.setText(text, type);
    }

    public boolean isCollapsed() {
        return currentMaxLines == expandMaxLines;
    }
}
