package com.garmevel.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.util.Objects;

/**
 * Collects stream parameters with device-based defaults. Enum choices are stored as ordinals and
 * turned back into enums with values() in the getters.
 */
public class StreamBuilder {
    private int mDirection;
    private int mAudioApi;
    private int mSharingMode;
    private int mPerformanceMode;
    private int mChannelCount;
    private int mUsage;
    private int mContentType;
    private int mInputPreset;
    private int mDeviceId;
    private int mSamplingRate;

    private int mAudioOutStream = AudioManager.STREAM_MUSIC;

    private final Context mContext;
    private static final String SAMSUNG = "samsung";
    private static final String SAMSUNG_GALAXY_S8 = "SM-G950";
    private static final String SAMSUNG_GALAXY_S8PLUS = "SM-G955";
    private static final String SAMSUNG_GALAXY_S9 = "SM-G960";
    private static final String SAMSUNG_GALAXY_S9PLUS = "SM-G965";
    private static final int SAMSUNG_GALAXY_S9_MIC_ID = 10;
    private static final int SAMSUNG_GALAXY_S8_MIC_ID = 6;
    private int mFramesPerBuffer;

    public enum AudioApi {UNSPECIFIED, OPENSLES, AAUDIO}

    public enum SharingMode {EXCLUSIVE, SHARED}

    public enum PerformanceMode {NONE, POWER_SAVING, LOW_LATENCY}

    public enum Direction {OUTPUT, INPUT;}

    public enum Usage {MEDIA, VOICE_COMMUNICATION, VOICE_COMMUNICATION_SIGNALLING, ALARM, NOTIFICATION, NOTIFICATION_RINGTONE, NOTIFICATION_EVENT, ASSISTENCE_ACCESSIBILITY, ASSISTENCE_NAVIGATION_GUIDANCE, ASSISTANCE_SONIFICATION, GAME, ASSISTANT}

    public enum ContentType {SPEECH, MUSIC, MOVIE, SONIFICATION}

    public enum InputPreset {GENERIC, CAMCORDER, VOICE_RECOGNITION, VOICE_COMMUNICATION, UNPROCESSED, VOICE_PERFORMANCE}

    /**
     * Constructor that sets default stream parameters.
     *
     * @param context An activity context for this builder
     * @param direction Input or Output, needed for stream sampling rate
     */
    public StreamBuilder(Context context, Direction direction) {
        mContext = Objects.requireNonNull(context);
        Objects.requireNonNull(direction);
        mDirection = direction.ordinal();
        // API 26 is always given OpenSL ES; every other level defaults to AAudio.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            mAudioApi = AudioApi.OPENSLES.ordinal();
        } else {
            mAudioApi = AudioApi.AAUDIO.ordinal();
        }
        if (useLowLatency()) {
            mPerformanceMode = PerformanceMode.LOW_LATENCY.ordinal();
        } else {
            mPerformanceMode = PerformanceMode.NONE.ordinal();
        }

        // A device id of 0 leaves the choice to the system.
        if (direction == Direction.INPUT) {
            mDeviceId = getTargetInputDeviceId();
        } else {
            mDeviceId = getTargetOutputDeviceId();
        }
        mContentType = ContentType.MUSIC.ordinal();
        // CAMCORDER needs a known device and API 28 or later; every other input gets UNPROCESSED.
        if (direction == Direction.INPUT && isKnownDevice() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mInputPreset = InputPreset.CAMCORDER.ordinal();
        } else {
            mInputPreset = InputPreset.UNPROCESSED.ordinal();
        }
        mSharingMode = SharingMode.EXCLUSIVE.ordinal();
        mUsage = Usage.MEDIA.ordinal();

        // Output streams are always mono; inputs take getTargetNumInputChannels, which returns 1.
        if (direction == Direction.INPUT) {
            mChannelCount = getTargetNumInputChannels();
        } else {
            mChannelCount = 1;
        }

        AudioManager myAudioMgr = (AudioManager) Objects.requireNonNull(mContext.getSystemService(Context.AUDIO_SERVICE));
        // The frame count is parsed from AudioManager's string property and only decides the input
        // sampling rate below.
        mFramesPerBuffer = Integer.parseInt(myAudioMgr.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));

        // Output follows the native rate of mAudioOutStream, which is STREAM_MUSIC unless changed;
        // input uses 48000 Hz when a positive frame count is reported, else 44100 Hz.
        if (direction == Direction.OUTPUT) {
            mSamplingRate = AudioTrack.getNativeOutputSampleRate(mAudioOutStream);
        } else {
            mSamplingRate = mFramesPerBuffer > 0 ? 48000 : 44100;
        }
    }

    /**
     * @return Input or Output
     */
    public Direction getDirection() {
        return Direction.values()[mDirection];
    }

    /**
     * @return the channel count
     */
    public int getChannelCount() {
        return mChannelCount;
    }

    /**
     * Specify whether this stream uses OpenSLES or AAudio.
     *
     * @param audioApi Default is AAUDIO
     */
    public void setAudioApi(AudioApi audioApi) {
        // On API 26 the argument is ignored and OpenSL ES is kept.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            mAudioApi = AudioApi.OPENSLES.ordinal();
        } else {
            mAudioApi = audioApi.ordinal();
        }
    }

    /**
     * @return one of UNSPECIFIED, OPENSLES or AAUDIO
     */
    public AudioApi getAudioApi() {
        return AudioApi.values()[mAudioApi];
    }

    /**
     * Set the requested sharing mode.
     *
     * @param mode EXCLUSIVE or SHARED.
     */
    public void setSharingMode(SharingMode mode) {
        mSharingMode = mode.ordinal();
    }

    /**
     * @return the sharing mode.
     */
    public SharingMode getSharingMode() {
        return SharingMode.values()[mSharingMode];
    }

    /**
     * Request a performance mode for this stream.
     *
     * @param mode NONE, POWER_SAVING or LOW_LATENCY.
     */
    public void setPerformanceMode(PerformanceMode mode) {
        mPerformanceMode = mode.ordinal();
    }

    /**
     * @return performance mode.
     */
    public PerformanceMode getPerformanceMode() {
        return PerformanceMode.values()[mPerformanceMode];
    }

    /**
     * Set the intended use case for an output stream.
     * <p>
     * See the AAudio documentation for more information.
     *
     * @param usage the kind of use case, for example, MEDIA
     */
    public void setUsage(Usage usage) {
        mUsage = usage.ordinal();
    }

    /**
     * @return intended use case.
     */
    public Usage getUsage() {
        return Usage.values()[mUsage];
    }

    /**
     * Set the type of audio data for an output stream.
     * <p>
     * See the AAudio documentation for more information.
     *
     * @param contentType the type of audio data, for example, MUSIC
     */
    public void setContentType(ContentType contentType) {
        mContentType = contentType.ordinal();
    }

    /**
     * @return the type of audio data.
     */
    public ContentType getContentType() {
        return ContentType.values()[mContentType];
    }

    /**
     * Set the audio recording preset for an input stream.
     * <p>
     * See the AAudio documentation for more information.
     *
     * @param inputPreset the desired configuration for recording
     */
    public void setInputPreset(InputPreset inputPreset) {
        mInputPreset = inputPreset.ordinal();
    }

    /**
     * @return the desired configuration for recording
     */
    public InputPreset getInputPreset() {
        return InputPreset.values()[mInputPreset];
    }

    /**
     * @return ID of specific device, zero is unspecified
     */
    public int getDeviceId() {
        return mDeviceId;
    }

    /**
     * Request a specific device.
     *
     * @param deviceId device identifier or zero for unspecified
     */
    public void setDeviceId(int deviceId) {
        mDeviceId = deviceId;
    }

    /**
     * Applies only to input streams and to counts of at least 1; anything else is ignored without
     * notice.
     */
    public void setNumInputChannels(int count) {
        if (mDirection == Direction.INPUT.ordinal()) {
            if (count >= 1) {
                mChannelCount = count;
            }
        }
    }

    /**
     * @param stream AudioManager.AudioStreamType to set the output stream
     */
    public void setAudioOutStream(int stream) {
        // Only an output stream recomputes its sampling rate from the new stream type; an input
        // stream just stores it.
        mAudioOutStream = stream;
        if (mDirection == Direction.OUTPUT.ordinal()) {
            mSamplingRate = AudioTrack.getNativeOutputSampleRate(mAudioOutStream);
        }
    }

    /**
     * @return get the AudioManager.AudioStreamType being used for output
     */
    public int getAudioOutStream() {
        return mAudioOutStream;
    }

    /**
     * Below API 23 getDevices is unavailable, so 0 is returned. Otherwise the first built-in mic
     * whose product name contains the S8 model, or the S9 model with id 10, is chosen; with no
     * match the id stays 0.
     */
    private int getTargetInputDeviceId() {
        int targetId = 0; // let device select default
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return targetId;

        // find requested device
        AudioManager myAudioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // The empty default keeps the loop harmless when the audio service is unavailable.
        AudioDeviceInfo[] devices = new AudioDeviceInfo[0];
        if (myAudioMgr != null) {
            devices = myAudioMgr.getDevices(AudioManager.GET_DEVICES_INPUTS);
        }

        for (AudioDeviceInfo device : devices) {
            // Pick the built-in microphone of a Samsung S8 or S9
            if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                if ((device.getProductName().toString().contains(SAMSUNG_GALAXY_S8))
                        || ((device.getProductName().toString().contains(SAMSUNG_GALAXY_S9)) && device.getId() == SAMSUNG_GALAXY_S9_MIC_ID)
                ) {
                    targetId = device.getId();
                    break;
                }
            }
        }
        return targetId;
    }

    /**
     * Picks the first built-in speaker, or 0 below API 23 or when none is listed.
     */
    private int getTargetOutputDeviceId() {
        int targetId = 0; // let device select default
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return targetId;

        // find requested device
        AudioManager myAudioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] devices = new AudioDeviceInfo[0];
        if (myAudioMgr != null) {
            devices = myAudioMgr.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        }

        for (AudioDeviceInfo device : devices) {
            // Use the built-in speaker
            if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                targetId = device.getId();
                break;
            }
        }
        return targetId;
    }

    private boolean useLowLatency() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
    }

    private int getTargetNumInputChannels() {
        return 1;
    }

    private boolean isKnownDevice() {
        return false;
    }
}
