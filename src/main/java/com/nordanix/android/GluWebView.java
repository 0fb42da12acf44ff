package com.nordanix.android;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The in-game web view of the game layout. It stays hidden until GameLet opens it; while open it
 * is GameLet.m_webViewOffset pixels tall, so the game below it stays visible, and a tap there
 * closes it (GluView.onTouchEvent).
 */
public class GluWebView extends BaseWebView
{
    /**
     * The layout inflates this view, so it needs the context and attribute set constructor.
     */
    public GluWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setWebViewClient(new BaseWebViewClient());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // GameLet.instance can be null while the layout inflates. Without a positive offset the
        // height the layout measured stands.
        if (GameLet.instance != null && GameLet.instance.m_webViewOffset > 0)
        {
            setMeasuredDimension(getMeasuredWidth(), GameLet.instance.m_webViewOffset);
        }
    }

    @Override
    protected void handleBackWithEmptyHistory()
    {
        // Back with no page left to go back to closes the web view.
        GameLet.instance.closeWebView();
    }
}
