package com.tapjoy;

/** Stand-in for one attribute of a virtual good (see VGStoreItem); the stand-in sells none. */
public class VGStoreItemAttributeValue
{
    public String getAttributeType() { return null; }

    public String getAttributeValue() { return null; }
}
