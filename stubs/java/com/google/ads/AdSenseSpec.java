package com.google.ads;

/**
 * Stand-in for the ad service's ad request settings (the ad service is not part of this project).
 * No ad is ever requested, so the settings are accepted and dropped.
 */
public class AdSenseSpec
{
    public enum AdFormat { FORMAT_320x50, FORMAT_320x480 }

    public AdSenseSpec(String clientId) { }

    /**
     * Every setter drops its value, which the real spec would keep.
     */
    public AdSenseSpec setCompanyName(String name) { return this; }
    public AdSenseSpec setAppName(String name) { return this; }
    public AdSenseSpec setAdFormat(AdFormat format) { return this; }
    public AdSenseSpec setChannel(String channel) { return this; }
    public AdSenseSpec setKeywords(String keywords) { return this; }
    public AdSenseSpec setAdTestEnabled(boolean enabled) { return this; }
    public AdSenseSpec setColorBorder(String color) { return this; }
    public AdSenseSpec setColorBackground(String color) { return this; }
    public AdSenseSpec setColorLink(String color) { return this; }
    public AdSenseSpec setColorText(String color) { return this; }
    public AdSenseSpec setColorUrl(String color) { return this; }
}
