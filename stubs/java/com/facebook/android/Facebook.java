package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

/**
 * Stand-in for the Facebook sign-in service (not part of this project). Sign-in is not available
 * here: authorize and dialog answer through the listener with a DialogError, request throws an
 * IOException, and logout has no session to end.
 */
public class Facebook
{
    public static final String NOT_AVAILABLE = "Facebook sign-in is not available in this build";

    public interface DialogListener
    {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }

    public void authorize(Activity activity, String appId, String[] permissions, DialogListener listener)
    {
        // This stub calls onError at once, where the real client shows a dialog first.
        listener.onError(new DialogError(NOT_AVAILABLE));
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener)
    {
        listener.onError(new DialogError(NOT_AVAILABLE));
    }

    public String request(String graphPath, Bundle parameters) throws IOException
    {
        throw new IOException(NOT_AVAILABLE);
    }

    public String logout(Context context)
    {
        return "true";
    }
}
