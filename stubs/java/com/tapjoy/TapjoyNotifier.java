package com.tapjoy;

/** Stand-in for the offer service's point callback (see TapjoyConnect). */
public interface TapjoyNotifier
{
    void getUpdatePoints(String currencyName, int pointTotal);
    void getUpdatePointsFailed(String error);
}
