/*
 * Process-wide player for call sounds built on two single-stream SoundPools: effects flagged
 * looping go to a ring-stream pool, the rest to a voice-call-stream pool. initialize must run
 * before getInstance returns anything. The constructor loads every effect and sets loaded only
 * after all load callbacks have fired, and play does nothing until then. Looped plays are recorded
 * per effect so stop and stopAll can end them, and with the useSystemRingtone resource set, a
 * looped RINGTONE uses the system default ringtone.
 */
package com.teltemex.cgphone.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.os.Build;
import android.provider.Settings;

import com.teltemex.cgphone.R;
import com.dorsarex.logging.Log2;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class SoundPlayer {
    private static final String TAG = SoundPlayer.class.getSimpleName();

    /**
     * Fair lock guarding creation in initialize; the volatile instance lets getInstance read it
     * without locking.
     */
    private static final Lock lock = new ReentrantLock(true);
    private static volatile SoundPlayer instance;

    private final SoundPool shortPool, loopPool;
    /**
     * Sound id that SoundPool.load returned for each effect, in whichever pool the effect's
     * looping flag chose.
     */
    private final ConcurrentHashMap<SoundEffect, Integer> soundIds;
    /**
     * Stream id of each effect started with looped true; while a key is present, any further play
     * of that effect, looped or not, returns early until stop or stopAll removes it.
     */
    private final ConcurrentHashMap<SoundEffect, Integer> playingStreams;
    private final Ringtone ringtone;
    /**
     * Set by the load-complete callback once every effect has reported.
     */
    private boolean loaded = false;

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private SoundPlayer(Context context) {
        // Before Lollipop the legacy constructor picks the stream types directly; later versions
        // give the same legacy stream types through AudioAttributes, along with usage and content
        // type.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            /* Pre-Lollipop SoundPool API */
            this.shortPool = new SoundPool(1, AudioManager.STREAM_VOICE_CALL, 0);
            this.loopPool = new SoundPool(1, AudioManager.STREAM_RING, 0);
        } else {
            /* Lollipop & later SoundPool API */
            final SoundPool.Builder shortPoolBuilder, loopPoolBuilder;

            final AudioAttributes.Builder shortAttrBuilder = new AudioAttributes.Builder();
            shortAttrBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH);
            shortAttrBuilder.setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED);
            shortAttrBuilder.setLegacyStreamType(AudioManager.STREAM_VOICE_CALL);
            shortAttrBuilder.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING);
            shortPoolBuilder = new SoundPool.Builder();
            // Each pool allows one stream, so a new sound in the same pool can take over the one
            // already playing.
            shortPoolBuilder.setMaxStreams(1);
            shortPoolBuilder.setAudioAttributes(shortAttrBuilder.build());
            this.shortPool = shortPoolBuilder.build();

            final AudioAttributes.Builder longAttrBuilder = new AudioAttributes.Builder();
            longAttrBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
            longAttrBuilder.setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED);
            longAttrBuilder.setLegacyStreamType(AudioManager.STREAM_RING);
            longAttrBuilder.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING);
            loopPoolBuilder = new SoundPool.Builder();
            loopPoolBuilder.setMaxStreams(1);
            loopPoolBuilder.setAudioAttributes(longAttrBuilder.build());
            this.loopPool = loopPoolBuilder.build();
        }

        this.soundIds = new ConcurrentHashMap<>();
        this.playingStreams = new ConcurrentHashMap<>();

        final SoundPool.OnLoadCompleteListener loadCompleteListener = new SoundPool.OnLoadCompleteListener() {
            private int loadedCount = 0;

            @Override
            public final void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Both pools share this counter, and it counts every completion whatever its
                // status; with 22 effects, loaded becomes true on the 22nd callback.
                loadedCount++;
                if (loadedCount == SoundEffect.values().length) {
                    loaded = true;
                }
            }
        };
        this.shortPool.setOnLoadCompleteListener(loadCompleteListener);
        this.loopPool.setOnLoadCompleteListener(loadCompleteListener);
        for (SoundEffect effect : SoundEffect.values()) {
            final int soundId;
            if (effect.looping) {
                soundId = this.loopPool.load(context, effect.resId, 1);
            } else {
                soundId = this.shortPool.load(context, effect.resId, 1);
            }
            this.soundIds.put(effect, soundId);
        }

        // The system ringtone is fetched only when the resource flag is true; otherwise ringtone
        // stays null and RINGTONE plays from loopPool.
        if (context.getResources().getBoolean(R.bool.useSystemRingtone)) {
            ringtone = RingtoneManager.getRingtone(context, Settings.System.DEFAULT_RINGTONE_URI);
        } else {
            ringtone = null;
        }
    }

    public static void initialize(Context context) {
        lock.lock();
        try {
            // Later calls keep the first instance and ignore their context.
            if (instance == null) {
                instance = new SoundPlayer(context);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns null until initialize has run.
     */
    public static SoundPlayer getInstance() {
        return instance;
    }

    public final void play(SoundEffect effect, boolean looped) {
        if (!this.loaded) {
            Log2.error(TAG, String.format("Tried to play %s when not all sounds were loaded!", effect));
            return;
        }
        // An effect recorded as playing is not started again until stop() or stopAll() removes it.
        if (this.playingStreams.containsKey(effect)) {
            // Already playing, don't interfere
            return;
        }
        // The looped argument chooses repeating and tracking, while the effect's own looping flag
        // chooses the pool. Example: play(HANGUP, true) plays on shortPool with 9999 repeats and
        // records the stream, so stop(HANGUP) later stops it on shortPool.
        final int soundId = this.soundIds.get(effect);
        if (looped) {
            Log2.debug(TAG, String.format("Playing looped sound %s", effect));
            final int streamId;
            if (effect.looping) {
                if (ringtone != null && effect == SoundEffect.RINGTONE) {
                    this.ringtone.play();
                    // Ringtone playback has no SoundPool stream, so 0 is stored only to mark the
                    // effect as playing for stop and for the duplicate check.
                    streamId = 0;
                } else {
                    streamId = this.loopPool.play(soundId, 1f, 1f, 0, 9999, 1f);
                }
            } else {
                streamId = this.shortPool.play(soundId, 1f, 1f, 0, 9999, 1f);
            }
            this.playingStreams.put(effect, streamId);
        } else {
            // One-shot plays are not recorded, so stop finds nothing to end for them.
            Log2.debug(TAG, String.format("Playing sound %s", effect));
            if (effect.looping) {
                this.loopPool.play(soundId, 1f, 1f, 0, 0, 1f);
            } else {
                this.shortPool.play(soundId, 1f, 1f, 0, 0, 1f);
            }
        }
    }

    public final void stop(SoundEffect effect) {
        Log2.debug(TAG, String.format("Attempting to stop sound %s", effect));
        if (!this.playingStreams.containsKey(effect)) {
            // Not playing, don't mess with it
            return;
        }
        // The pool is chosen by the same looping flag that play used, so the stored stream id is
        // stopped in the pool it came from.
        if (effect.looping) {
            if (this.ringtone != null && effect == SoundEffect.RINGTONE) {
                this.ringtone.stop();
            } else {
                this.loopPool.stop(this.playingStreams.get(effect));
            }
            Log2.debug(TAG, String.format("Stopped looped sound %s", effect));
        } else {
            this.shortPool.stop(this.playingStreams.get(effect));
            Log2.debug(TAG, String.format("Stopped sound %s", effect));
        }
        this.playingStreams.remove(effect);
    }

    public final void stopAll() {
        // The map does not record which pool a stream came from, so each id is stopped in both
        // pools.
        for (int streamId : this.playingStreams.values()) {
            this.loopPool.stop(streamId);
            this.shortPool.stop(streamId);
        }
        if (this.ringtone != null) {
            this.ringtone.stop();
        }
        // Clearing the map lets every effect be played again.
        this.playingStreams.clear();
    }

    public enum SoundEffect {
        HANGUP(R.raw.hangup, false),
        PICKUP(R.raw.pickup, false),
        RINGBACK(R.raw.ringback, false),
        RINGTONE(R.raw.ringtone, true),
        ZRTP_ERROR(R.raw.zrtp_error, false),
        ZRTP_ERROR_PROTO(R.raw.zrtp_error_proto, false),
        ZRTP_WARNING(R.raw.zrtp_error, false),
        ZRTP_MITM_WARNING(R.raw.zrtp_mitmwarning, false),
        ZRTP_SECURE(R.raw.zrtp_secure, false),
        ZRTP_CLEAN(R.raw.zrtp_clear, false),
        DTMF_0(R.raw.dtmf_0, false),
        DTMF_1(R.raw.dtmf_1, false),
        DTMF_2(R.raw.dtmf_2, false),
        DTMF_3(R.raw.dtmf_3, false),
        DTMF_4(R.raw.dtmf_4, false),
        DTMF_5(R.raw.dtmf_5, false),
        DTMF_6(R.raw.dtmf_6, false),
        DTMF_7(R.raw.dtmf_7, false),
        DTMF_8(R.raw.dtmf_8, false),
        DTMF_9(R.raw.dtmf_9, false),
        DTMF_HASH(R.raw.dtmf_hash, false),
        DTMF_ASTERISK(R.raw.dtmf_star, false);

        final int resId;
        final boolean looping;

        SoundEffect(int resId, boolean looping) {
            this.resId = resId;
            this.looping = looping;
        }
    }
}
