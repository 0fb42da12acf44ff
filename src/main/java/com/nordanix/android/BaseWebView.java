package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView whose back key walks back through the page history, and that can draw its loading
 * progress.
 */
public class BaseWebView extends WebView
{
    public BaseWebView(Context context)
    {
        super(context);
    }

    public BaseWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Called when back is pressed with no page left to go back to.
     */
    protected void handleBackWithEmptyHistory()
    {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (canGoBack())
            {
                goBack();
            }
            else
            {
                handleBackWithEmptyHistory();
            }
            // Back is consumed in both cases, so it never reaches the activity from this view. A
            // subclass decides what back means with no history left.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The user closed the view: the page stops loading.
     */
    public void onClosedByUser()
    {
        stopLoading();
    }

    /**
     * While a page loads, draws a bar across the top of the visible area, as long as the loaded
     * share of the view's width.
     */
    public void drawProgressBar(Canvas canvas)
    {
        final int progress = getProgress();

        // At 100 the page is done and no bar is drawn.
        if (progress < 100)
        {
            Drawable bar = GluUtil.getDrawable(R.drawable.progress);
            int top = getScrollY();
            // The scroll offsets pin the bar to the visible top rather than the page top. A width
            // of 480 at 25 percent gives a bar 120 pixels long.
            bar.setBounds(getScrollX(), top, getScrollX() + getWidth() * progress / 100, top + bar.getIntrinsicHeight());
            bar.draw(canvas);
        }
    }

    /**
     * Keeps links inside the view and reports each finished page to handlePageFinished().
     */
    public class BaseWebViewClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            handlePageFinished();
        }

        protected void handlePageFinished()
        {
        }
    }
}
