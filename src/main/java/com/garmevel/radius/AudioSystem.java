package com.garmevel.radius;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.Serializable;
import java.util.Objects;

/**
 * Interface between the internal/native GARMEVEL Core SDK and the audio subsystem.
 */

class AudioSystem {

    /**
     * Re-arms itself every VOLUME_CHECK_INTERVAL_MS while a handler exists. Each run forces the
     * stream back to the broadcast volume, so volume changes made during transmission are undone.
     * It runs under mVolumeCheckLock so that once sendStatusBroadcast nulls the handler under the
     * same lock, no further repost can happen.
     */
    private Runnable mVolumeCheckRunnable = new Runnable()
    {
        public void run()
        {
            synchronized (mVolumeCheckLock)
            {
                if (mMode == AudioSystemMode.OUTPUT || mMode == AudioSystemMode.DUPLEX)
                {
                    setBroadcastVolume();
                }

                if (mVolumeCheckHandler != null)
                {
                    // Reposting only while the handler is non-null is what ends the loop after
                    // teardown.
                    mVolumeCheckHandler.postDelayed(mVolumeCheckRunnable, VOLUME_CHECK_INTERVAL_MS);
                }
            }
        }
    };

    private HandlerThread mVolumeCheckHandlerThread;
    private Handler mVolumeCheckHandler;
    private final Object mVolumeCheckLock = new Object();

    private static final String AUDIO_ERROR_NONE = "None";
    private static final int VOLUME_CHECK_INTERVAL_MS = 250;
    /**
     * Fraction of the stream maximum used on the Pixel 3 XL; see getMaxVolume.
     */
    private static final double MAX_VOLUME_MODIFIER = .75;

    private final Context mContext;
    private AudioSystemMode mMode;
    private String mLastAudioErr;
    private int mBroadcastVolume;
    private int mVolumePriorToModulation;

    private AudioSystemCallbacks mCallbacks = null;

    /**
     * This is the stream whose volume is read, forced and restored. The constructor and
     * setOutputAudioStream overwrite this default.
     */
    private int mOutAudioStream = AudioManager.STREAM_MUSIC;

    /**
     * Default Constructor.
     *
     * @param context Application context.
     */
    AudioSystem(Context context, int outAudioStream)
    {
        mOutAudioStream = outAudioStream;
        mContext = context;
        mMode = AudioSystemMode.IDLE;
        mLastAudioErr = AUDIO_ERROR_NONE;
        // Starts at the device-adjusted maximum until setBroadcastVolume(int) changes it.
        mBroadcastVolume = getMaxVolume();
    }

    /**
     * Update the media volume if the current volume != the broadcast volume.
     */
    private void setBroadcastVolume()
    {
        // Writes only when the values differ, so each 250 ms tick does not issue a volume change.
        if (mBroadcastVolume != getCurrentVolume())
        {
            setVolume(mBroadcastVolume);
        }
    }

    /**
     * Sets the volume of the stream to allow for modifying the token transmission volume
     * independently of the media playback volume.
     *
     * @param volume The volume to set.
     */
    void setVolume(int volume)
    {
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Flags of 0 mean no volume UI and no feedback sound on each change. A missing audio
        // service makes this a silent no-op.
        if (am != null)
            am.setStreamVolume(mOutAudioStream, volume, 0);
    }

    /**
     * Get current Android media stream volume.
     *
     * @return The current stream volume.
     */
    int getCurrentVolume()
    {
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Unlike setVolume, a missing audio service throws NullPointerException here rather than
        // being skipped.
        return Objects.requireNonNull(am).getStreamVolume(mOutAudioStream);
    }

    /**
     * Returns the max volume of the stream.
     * On the Pixel 3 XL the max volume is reduced to 75%.
     *
     * @return The max volume of the stream.
     */
    public int getMaxVolume()
    {
        if (Build.MODEL.contains("Pixel 3 XL"))
        {
            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

            double max = Objects.requireNonNull(am).getStreamMaxVolume(mOutAudioStream);
            max = max * MAX_VOLUME_MODIFIER;

            // Truncates rather than rounds: a maximum of 15 gives 11.25, returned as 11.
            return (int) max;
        }
        else
        {
            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

            return Objects.requireNonNull(am).getStreamMaxVolume(mOutAudioStream);
        }
    }

    /**
     * Set the volume that is used by transmitters when broadcasting tokens.
     *
     * @param volume The volume to broadcast with.
     */
    void setBroadcastVolume(int volume)
    {
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (am != null)
        {
            // The value is clamped to the full stream maximum, not the reduced getMaxVolume value,
            // and only from above. If the audio service is missing, the previous broadcast volume
            // is kept.
            int maxVolume = am.getStreamMaxVolume(mOutAudioStream);
            if (volume > maxVolume)
                mBroadcastVolume = maxVolume;
            else
                mBroadcastVolume = volume;
        }
    }

    /**
     * Get the volume that is used by transmitters when broadcasting tokens.
     *
     * @return The broadcast volume.
     */
    int getBroadcastVolume()
    {
        return mBroadcastVolume;
    }

    /**
     * Set the volume to restore when transmitting audio completes.
     *
     * @param volume The volume to save.
     */
    void setSavedVolume(int volume)
    {
        // This value is restored when the volume check stops; see sendStatusBroadcast.
        mVolumePriorToModulation = volume;
    }

    /**
     * Applies a new audio system mode, starting or stopping the periodic volume check.
     *
     * @param mode The ordinal of the new audio system mode.
     */
    void sendStatusBroadcast(int mode)
    {
        // mode is an AudioSystemMode ordinal. A value outside its range throws
        // ArrayIndexOutOfBoundsException before any state changes.
        AudioSystemMode audioSystemMode = AudioSystemMode.values()[mode];
        // Recorded before the volume check lock is taken, so a check already waiting on it sees
        // the new mode and no longer forces the broadcast volume.
        mMode = audioSystemMode;

        switch (audioSystemMode)
        {
            case IDLE:
            case INPUT:
            case DISABLED:
                synchronized (mVolumeCheckLock)
                {
                    // A non-null handler marks that output was active. So the saved volume is
                    // restored only when leaving OUTPUT or DUPLEX, and only once.
                    if (mVolumeCheckHandler != null)
                    {
                        mVolumeCheckHandler.removeCallbacks(mVolumeCheckRunnable);
                        mVolumeCheckHandler = null;
                        // Callbacks are removed first; quitSafely lets messages already due finish
                        // before the looper stops.
                        mVolumeCheckHandlerThread.quitSafely();
                        mVolumeCheckHandlerThread = null;
                        setVolume(mVolumePriorToModulation);
                    }
                }
                break;
            case OUTPUT:
            case DUPLEX:
                synchronized (mVolumeCheckLock)
                {
                    // This guard keeps a single volume thread when switching between OUTPUT and
                    // DUPLEX. The first check runs immediately.
                    if (mVolumeCheckHandler == null)
                    {
                        mVolumeCheckHandlerThread = new HandlerThread("VolumeAdjust");
                        mVolumeCheckHandlerThread.start();
                        mVolumeCheckHandler = new Handler(mVolumeCheckHandlerThread.getLooper());
                        mVolumeCheckHandler.post(mVolumeCheckRunnable);
                    }
                }
                break;

        }
        // Every mode clears the last error.
        mLastAudioErr = AUDIO_ERROR_NONE;
    }

    /**
     * Broadcast an error message.
     *
     * @param error The error message to be broadcast.
     */
    private void broadcastError(String error)
    {
        mLastAudioErr = error;
    }

    /**
     * Alert callbacks that the transmit queue is complete.
     */
    private void sendQueueBroadcastComplete()
    {
        // No-op until callbacks are registered.
        if (mCallbacks != null)
            mCallbacks.onQueueBroadcastComplete();
    }

    /**
     * Alert callbacks that transmitting a tone is complete.
     *
     * @param tone The GARMEVEL tone that has completed broadcasting.
     */
    private void sendBroadcastComplete(GarmevelTone tone)
    {
        if (mCallbacks != null)
            mCallbacks.onToneBroadcastComplete(tone);
    }

    /**
     * Checks if app has permission to access microphone.
     *
     * @return True if app has permission to access microphone.
     */
    boolean hasMicrophonePermission()
    {
        return mContext.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Inform SDK whether receiver or transmitter, or both, are active.
     *
     * @param mode The audio subsystem mode to set.
     */
    int setMode(AudioSystemMode mode, boolean setBroadcastVolume)
    {
        // Native code receives the ordinal, so the order of AudioSystemMode constants is part of
        // the contract.
        return nativeSetMode(mode.ordinal(), setBroadcastVolume);
    }

    /**
     * Get the current audio subsystem mode.
     *
     * @return The current audio subsystem mode.
     */
    AudioSystemMode getMode()
    {
        // Indexes by the native ordinal; a value outside the enum throws
        // ArrayIndexOutOfBoundsException.
        return AudioSystemMode.values()[nativeGetMode()];
    }

    /**
     * Registers broadcast completion callbacks with the audio system object.
     *
     * @param callbacks The callbacks to register.
     */
    void registerAudioSystemCallbacks(AudioSystemCallbacks callbacks)
    {
        Objects.requireNonNull(callbacks);
        // Replaces any earlier registration; only one set of callbacks is kept.
        mCallbacks = callbacks;
    }

    /**
     * Set the audio output stream.
     *
     * @param audioStream An integer specifying the audio output stream.
     */
    void setOutputAudioStream(int audioStream)
    {
        // This only changes which stream later reads and writes target. mBroadcastVolume is not
        // recomputed for the new stream's range.
        mOutAudioStream = audioStream;
    }

    // =================================================================================================================
    // |                                                    Native                                                     |
    // =================================================================================================================
    private native int nativeSetMode(int mode, boolean setBroadcastVolume);
    private native int nativeGetMode();

    // =================================================================================================================
    // |                                                  Callbacks                                                    |
    // =================================================================================================================
    interface AudioSystemCallbacks extends Serializable
    {
        void onToneBroadcastComplete(GarmevelTone tone);
        void onQueueBroadcastComplete();
    }

    /**
     * Specifies the mode that the audio system can be in.
     */
    enum AudioSystemMode
    {
        /**
         * Constants are exchanged with native code by ordinal; append new ones only at the end.
         */
        IDLE,
        INPUT,
        OUTPUT,
        DUPLEX,
        DISABLED
    }
}
