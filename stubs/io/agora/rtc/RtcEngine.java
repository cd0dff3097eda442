/*
 * Stand-in for the Agora voice SDK's engine (the voice service and the audio device cannot be had
 * here; the served SDK is a native library for devices). It keeps the state its callers set and
 * read back, answers 0 for a valid call and a negative error code otherwise, and calls the event
 * handler as the service does. A mixing file's duration is read with MediaMetadataRetriever.
 */
package io.agora.rtc;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class RtcEngine {

    private static final int ERR_FAILED = -1;
    private static final int ERR_INVALID_ARGUMENT = -2;
    private static final int ERR_NOT_READY = -3;
    private static final int ERR_JOIN_CHANNEL_REJECTED = -17;

    /**
     * Only the join, leave and role change calls reach the handler; onError, onUserOffline and
     * volume reports are never raised here, though the Agora SDK raises them as the channel runs.
     */
    private final IRtcEngineEventHandler handler;
    private int volumeIndicationInterval;
    private int audioProfile;
    private int audioScenario;
    private int channelProfile;
    private int role = 2;
    private String channel;
    private int uid;
    private boolean localAudioMuted;
    private final Set<Integer> mutedRemoteUids = new HashSet<>();
    private String mixingFile;
    private boolean mixingPaused;
    private int mixingPosition;
    private int mixingPlayoutVolume = 100;
    private int mixingPublishVolume = 100;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (context == null || appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("no context or app id");
        }
        Log.i("RtcEngine", "engine created for app id " + appId);
        return new RtcEngine(handler);
    }

    /**
     * Only the interval is stored, and it is never read: no onAudioVolumeIndication callback is
     * made, while the Agora SDK reports speaker volumes at that interval once it is above zero.
     */
    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        volumeIndicationInterval = interval;
        return 0;
    }

    public int setAudioProfile(int profile, int scenario) {
        if (profile < 0 || profile > 5 || scenario < 0 || scenario > 5) {
            return ERR_INVALID_ARGUMENT;
        }
        audioProfile = profile;
        audioScenario = scenario;
        return 0;
    }

    public int setChannelProfile(int profile) {
        if (profile < 0 || profile > 2) {
            return ERR_INVALID_ARGUMENT;
        }
        channelProfile = profile;
        return 0;
    }

    public int setClientRole(int newRole) {
        if (newRole != 1 && newRole != 2) {
            return ERR_INVALID_ARGUMENT;
        }
        int oldRole = role;
        role = newRole;
        if (channel != null && oldRole != newRole) {
            handler.onClientRoleChanged(oldRole, newRole);
        }
        return 0;
    }

    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (channelName == null || channelName.isEmpty()) {
            return ERR_INVALID_ARGUMENT;
        }
        if (channel != null) {
            return ERR_JOIN_CHANNEL_REJECTED;
        }
        channel = channelName;
        // The service gives a uid of its own when none is asked for.
        uid = optionalUid != 0 ? optionalUid : new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
        // Joined at once: no time has passed since the call.
        handler.onJoinChannelSuccess(channel, uid, 0);
        return 0;
    }

    public int leaveChannel() {
        if (channel == null) {
            return ERR_NOT_READY;
        }
        channel = null;
        handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
        return 0;
    }

    public int switchChannel(String token, String channelName) {
        if (channelName == null || channelName.isEmpty()) {
            return ERR_INVALID_ARGUMENT;
        }
        if (channel == null) {
            return ERR_NOT_READY;
        }
        leaveChannel();
        return joinChannel(token, channelName, null, uid);
    }

    /**
     * Only records the flag; no audio is sent either way, where the Agora SDK stops or resumes
     * sending the local audio stream.
     */
    public int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    public int muteRemoteAudioStream(int remoteUid, boolean muted) {
        if (muted) {
            mutedRemoteUids.add(remoteUid);
        } else {
            mutedRemoteUids.remove(remoteUid);
        }
        return 0;
    }

    /**
     * Nothing is played or mixed here, and the position moves only through setAudioMixingPosition,
     * unlike the Agora SDK, where it advances as the file plays.
     */
    public int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
        if (filePath == null || filePath.isEmpty() || cycle == 0 || cycle < -1) {
            return ERR_INVALID_ARGUMENT;
        }
        mixingFile = filePath;
        mixingPaused = false;
        mixingPosition = 0;
        return 0;
    }

    public int stopAudioMixing() {
        if (mixingFile == null) {
            return ERR_NOT_READY;
        }
        mixingFile = null;
        return 0;
    }

    public int pauseAudioMixing() {
        if (mixingFile == null || mixingPaused) {
            return ERR_NOT_READY;
        }
        mixingPaused = true;
        return 0;
    }

    public int resumeAudioMixing() {
        if (mixingFile == null || !mixingPaused) {
            return ERR_NOT_READY;
        }
        mixingPaused = false;
        return 0;
    }

    public int setAudioMixingPosition(int pos) {
        if (mixingFile == null) {
            return ERR_NOT_READY;
        }
        if (pos < 0) {
            return ERR_INVALID_ARGUMENT;
        }
        mixingPosition = pos;
        return 0;
    }

    public int adjustAudioMixingPlayoutVolume(int volume) {
        int ret = checkMixingVolume(volume);
        if (ret == 0) {
            mixingPlayoutVolume = volume;
        }
        return ret;
    }

    public int adjustAudioMixingPublishVolume(int volume) {
        int ret = checkMixingVolume(volume);
        if (ret == 0) {
            mixingPublishVolume = volume;
        }
        return ret;
    }

    public int adjustAudioMixingVolume(int volume) {
        int ret = checkMixingVolume(volume);
        if (ret == 0) {
            mixingPlayoutVolume = volume;
            mixingPublishVolume = volume;
        }
        return ret;
    }

    private int checkMixingVolume(int volume) {
        if (mixingFile == null) {
            return ERR_NOT_READY;
        }
        return volume < 0 || volume > 100 ? ERR_INVALID_ARGUMENT : 0;
    }

    public int getAudioMixingCurrentPosition() {
        return mixingFile == null ? ERR_NOT_READY : mixingPosition;
    }

    public int getAudioMixingDuration() {
        if (mixingFile == null) {
            return ERR_NOT_READY;
        }
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(mixingFile);
            return Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (IOException | RuntimeException e) {
            return ERR_FAILED;
        }
    }

    public int getAudioMixingPlayoutVolume() {
        return mixingFile == null ? ERR_NOT_READY : mixingPlayoutVolume;
    }

    public int getAudioMixingPublishVolume() {
        return mixingFile == null ? ERR_NOT_READY : mixingPublishVolume;
    }
}
