/*
 * A LinearLayout with optional sign-in and learn-more text views, whose HTML links report clicks
 * to a listener instead of opening a browser. onFinishInflate fills each text view it finds from a
 * string resource. setTextViewHTML parses the HTML, and makeLinkClickable swaps each URLSpan for a
 * ClickableSpan that passes the link's URL to the listener.
 */
package jp.co.sylalio.bepal.android.library;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.sylalio.bepal.android.R;

public class LibraryInfoView extends LinearLayout {

    private TextView _learnMoreTextView;

    private TextView _signInTextView;

    /**
     * May stay null, in which case link taps are ignored. It is read at click time, so it can be
     * set after inflation.
     */
    private OnLinkClickListener _onLinkClickListener;

    public interface OnLinkClickListener {
        void onClick(String linkText);
    }

    public LibraryInfoView(Context context) {
        super(context);
    }

    public LibraryInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LibraryInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnLinkClickListener(OnLinkClickListener listener) {
        _onLinkClickListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        Resources resources;

        _signInTextView = (TextView) findViewById(R.id.library_sign_in);
        // Either text view may be missing from the inflated layout; each one is set up only if it
        // is found.
        if (_signInTextView != null) {
            // LinkMovementMethod is what delivers taps to the clickable spans; without it the
            // links would not respond.
            _signInTextView.setMovementMethod(LinkMovementMethod.getInstance());
            resources = getResources();
            String signInText = resources.getString(R.string.library_sign_in);
            setTextViewHTML(_signInTextView, signInText);
        }

        _learnMoreTextView = (TextView) findViewById(R.id.library_learn_more);
        if (_learnMoreTextView != null) {
            _learnMoreTextView.setMovementMethod(LinkMovementMethod.getInstance());
            resources = getResources();
            String learnMoreText = resources.getString(R.string.library_learn_more);
            setTextViewHTML(_learnMoreTextView, learnMoreText);
        }
    }

    protected void setTextViewHTML(TextView text, String html) {
        CharSequence sequence = Html.fromHtml(html);
        // Spans are read from a mutable copy, so they can be replaced in place before the text is
        // set.
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (final URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
    }

    /**
     * The new span takes the same range and flags as the URL span. The URL span is then removed,
     * so a tap runs only the listener and does not open the link.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if (_onLinkClickListener != null) {
                    // Passes the link's href value, not its visible text.
                    _onLinkClickListener.onClick(span.getURL());
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link color from the paint but drops the underline.
                ds.setUnderlineText(false);
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

}
