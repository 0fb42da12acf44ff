package com.tapjoy;

import java.util.ArrayList;

/** Stand-in for a virtual good of the offer service (see TapjoyConnect); the stand-in sells none. */
public class VGStoreItem
{
    private String m_typeName = null;
    private String m_name = null;
    private String m_description = null;
    private String m_productId = null;
    private String m_datafileUrl = null;
    private String m_fullImageUrl = null;
    private String m_thumbImageUrl = null;
    private int m_price = 0;
    private int m_numberOwned = 0;
    private boolean m_shown = false;
    private ArrayList<VGStoreItemAttributeValue> m_attributes = new ArrayList<VGStoreItemAttributeValue>();

    public String getVgStoreItemTypeName() { return m_typeName; }
    public int getNumberOwned() { return m_numberOwned; }
    public String getDatafileUrl() { return m_datafileUrl; }
    public String getDescription() { return m_description; }
    public String getFullImageUrl() { return m_fullImageUrl; }
    public String getName() { return m_name; }
    public int getPrice() { return m_price; }
    public String getProductID() { return m_productId; }
    public String getThumbImageUrl() { return m_thumbImageUrl; }
    public boolean isShown() { return m_shown; }
    public ArrayList<VGStoreItemAttributeValue> getVgStoreItemsAttributeValueList() { return m_attributes; }
}
