package com.nordanix.android;

import android.media.AudioTrack;

/**
 * The AudioTrack that DeviceSound streams the native PCM through.
 */
public class DeviceTrack extends AudioTrack
{
    public DeviceTrack(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode)
    {
        super(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);
    }
}
