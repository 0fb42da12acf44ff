package com.tapjoy;

/** Stand-in for the offer service's virtual goods store (see TapjoyConnect). */
public class TJCVirtualGoods
{
    public interface TapjoyDownloadListener
    {
        void onDownLoad(VGStoreItem item);
    }
}
