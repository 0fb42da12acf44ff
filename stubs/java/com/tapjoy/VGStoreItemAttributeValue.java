package com.tapjoy;

/** Stand-in for one attribute of a virtual good (see TapjoyConnect); the stand-in sells none. */
public class VGStoreItemAttributeValue
{
    private String m_type = null;
    private String m_value = null;

    public String getAttributeType() { return m_type; }

    public String getAttributeValue() { return m_value; }
}
