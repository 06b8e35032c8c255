package com.garmevel.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StreamBuilderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void setLowLatencyFeature(boolean present) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY, present);
    }

    @Test
    public void defaultsAskForLowLatencyOnlyWhereTheDeviceHasIt() {
        setLowLatencyFeature(true);
        StreamBuilder output = new StreamBuilder(context, StreamBuilder.Direction.OUTPUT);
        assertEquals(StreamBuilder.PerformanceMode.LOW_LATENCY, output.getPerformanceMode());
        assertEquals(StreamBuilder.AudioApi.AAUDIO, output.getAudioApi());
        assertEquals(StreamBuilder.SharingMode.EXCLUSIVE, output.getSharingMode());
        assertEquals(StreamBuilder.Usage.MEDIA, output.getUsage());
        assertEquals(StreamBuilder.ContentType.MUSIC, output.getContentType());
        assertEquals(StreamBuilder.InputPreset.UNPROCESSED, output.getInputPreset());
        assertEquals(1, output.getChannelCount());

        setLowLatencyFeature(false);
        StreamBuilder input = new StreamBuilder(context, StreamBuilder.Direction.INPUT);
        assertEquals(StreamBuilder.PerformanceMode.NONE, input.getPerformanceMode());
        assertEquals(StreamBuilder.InputPreset.UNPROCESSED, input.getInputPreset());
        assertEquals(1, input.getChannelCount());
    }

    @Test
    public void onlyAnInputStreamTakesMoreChannels() {
        StreamBuilder output = new StreamBuilder(context, StreamBuilder.Direction.OUTPUT);
        output.setNumInputChannels(2);
        assertEquals(1, output.getChannelCount());

        StreamBuilder input = new StreamBuilder(context, StreamBuilder.Direction.INPUT);
        input.setNumInputChannels(0);
        assertEquals(1, input.getChannelCount());
        input.setNumInputChannels(2);
        assertEquals(2, input.getChannelCount());
    }
}
