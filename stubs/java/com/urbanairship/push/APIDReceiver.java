package com.urbanairship.push;

/** Stand-in for the push service's registration callback (see AirMail). */
public interface APIDReceiver
{
    void onReceive(String apid, boolean valid);
    void onAirMailInstallRefusal();
}
