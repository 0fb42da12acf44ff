package com.tapjoy;

import android.content.Context;

import java.util.ArrayList;

/**
 * Stand-in for the offer service client (the offer service is not part of this project). No offer
 * wall or store opens, so no points are earned and no goods are bought: getTapPoints reports the
 * point total that this client holds, 0 unless a test's own call to earnPointsForTest adds some.
 */
public class TapjoyConnect
{
    private static TapjoyConnect sm_instance = null;

    private int m_pointTotal = 0;

    public static TapjoyConnect getTapjoyConnectInstance(Context context)
    {
        if (sm_instance == null)
        {
            sm_instance = new TapjoyConnect();
        }
        return sm_instance;
    }

    /** Test hook: points the service would report as earned on offers. */
    public void earnPointsForTest(int points)
    {
        m_pointTotal += points;
    }

    public void setUserDefinedColor(int color) { }

    /** Releases the client; the next getTapjoyConnectInstance makes a new one. */
    @Override
    public void finalize()
    {
        sm_instance = null;
    }

    public void getTapPoints(TapjoyNotifier notifier)
    {
        // This stub answers at once with the currency "points", where the real client asks its
        // server first.
        notifier.getUpdatePoints("points", m_pointTotal);
    }

    public void showOffers(Context context) { }

    public void checkForVirtualGoods(Context context, TJCVirtualGoods.TapjoyDownloadListener listener) { }

    public ArrayList<VGStoreItem> getPurchasedItems(Context context)
    {
        return new ArrayList<VGStoreItem>();
    }

    public void showVirtualGoods(Context context, TJCVirtualGoods.TapjoyDownloadListener listener) { }
}
