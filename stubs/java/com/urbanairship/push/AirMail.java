package com.urbanairship.push;

import android.content.Context;

/**
 * Stand-in for the push service client (the push service is not part of this project). It
 * registers nobody and delivers no messages, so the receivers it is given are never called.
 */
public class AirMail
{
    private static final AirMail sm_instance = new AirMail();

    public static AirMail getInstance() { return sm_instance; }

    public void setAPIDReceiver(Context context, APIDReceiver receiver) { }

    public void acceptPush(Context context, PushReceiver receiver) { }

    public void register(Context context) { }
}
