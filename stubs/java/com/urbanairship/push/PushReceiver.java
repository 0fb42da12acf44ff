package com.urbanairship.push;

/** Stand-in for the push service's message callback (see AirMail). */
public interface PushReceiver
{
    void onReceive(String alert, String extra);
    void onClick(String alert, String extra);
}
