package com.tapjoy;

import java.util.ArrayList;

/**
 * Stand-in for a virtual good of the offer service (see TapjoyConnect). The stand-in sells none,
 * so no item is ever made; the getters only give the shape that GluTapjoy reads.
 */
public class VGStoreItem
{
    public String getVgStoreItemTypeName() { return null; }
    public int getNumberOwned() { return 0; }
    public String getDatafileUrl() { return null; }
    public String getDescription() { return null; }
    public String getFullImageUrl() { return null; }
    public String getName() { return null; }
    public int getPrice() { return 0; }
    public String getProductID() { return null; }
    public String getThumbImageUrl() { return null; }
    public boolean isShown() { return false; }
    public ArrayList<VGStoreItemAttributeValue> getVgStoreItemsAttributeValueList() { return new ArrayList<VGStoreItemAttributeValue>(); }
}
