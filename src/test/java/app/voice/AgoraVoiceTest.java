/*
 * Drives the voice helper the activity created, checking its return codes and the script calls it
 * makes for channels, roles, mutes, music mixing and speaker volume. Every test starts the app
 * with the start-up microphone request denied. A return of zero means success, and a negative
 * return means refusal.
 */
package app.voice;

import static app.AppTestSupport.answerLastRequest;
import static app.AppTestSupport.scripts;
import static app.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import io.agora.rtc.IRtcEngineEventHandler;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class AgoraVoiceTest {

    private AppActivity activity;
    private AgoraVoice voice;

    @Before
    public void setUp() {
        activity = start();
        voice = AppActivity.agoraVoice;
    }

    @Test
    public void joinSwitchAndLeaveAChannel() {
        // Switching reports a leave of room1 before the join of room2, and the uid given at join
        // carries over to the new channel.
        assertEquals(0, voice.joinChannel("token", "room1", 7));
        assertEquals(0, voice.switchChannel("token", "room2"));
        voice.leaveChannel();
        assertEquals(Arrays.asList(
                "cc.onJoinChannelSuccess('{\"channel\":\"room1\",\"uid\":\"7\"}')",
                "cc.onLeaveChannelSuccess()",
                "cc.onJoinChannelSuccess('{\"channel\":\"room2\",\"uid\":\"7\"}')",
                "cc.onLeaveChannelSuccess()"), scripts());
        // An empty channel name is refused.
        assertTrue(voice.joinChannel("token", "", 7) < 0);
    }

    @Test
    public void broadcasterRoleWaitsForTheMicrophone() {
        voice.joinChannel("token", "room1", 7);
        // Role 1 needs the microphone, which start-up left denied, so the helper asks again with
        // code 12; after another denial, only the join script exists.
        voice.setClientRole(1);
        assertEquals(12, answerLastRequest(activity, false));
        assertEquals(1, scripts().size());
        voice.setClientRole(1);
        assertEquals(12, answerLastRequest(activity, true));
        assertEquals("cc.onSetClientRoleSuccess('{\"oldRole\":\"2\",\"newRole\":\"1\"}')", scripts().get(1));

        // With the permission now granted, role 1 follows without a new request; index 3 is this
        // last change, after the script for going back to 2.
        voice.setClientRole(2);
        voice.setClientRole(1);
        assertEquals("cc.onSetClientRoleSuccess('{\"oldRole\":\"2\",\"newRole\":\"1\"}')", scripts().get(3));
    }

    @Test
    public void mutesAndBackgroundMusic() {
        assertEquals(0, voice.muteLocalAudio(true));
        assertEquals(0, voice.muteRemoteAudio(9, true));

        // Before startAudioMixing, mixing calls and volume reads return negative codes.
        assertTrue(voice.pauseAudioMixing() < 0);
        assertTrue(voice.getMixingPlayoutVolume() < 0);
        String song = "/sdcard/music/song.mp3";
        // The retriever metadata gives the song 180000 ms, which getAudioMixingDuration then
        // reports.
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_DURATION, "180000");
        assertEquals(0, voice.startAudioMixing(song, false, false, 1));
        assertEquals(180000, voice.getAudioMixingDuration());
        assertEquals(0, voice.pauseAudioMixing());
        // A second pause fails, so pause works only while playing.
        assertTrue(voice.pauseAudioMixing() < 0);
        assertEquals(0, voice.resumeAudioMixing());
        assertEquals(0, voice.resetAudioMixingPosition());
        assertEquals(0, voice.getAudioMixingCurrentPosition());
        // adjustMixingVolume sets both volumes; playout is then set alone to 30, publish stays 50,
        // and 101 is refused above the limit of 100.
        assertEquals(0, voice.adjustMixingVolume(50));
        assertEquals(0, voice.adjustMixingPlayoutVolume(30));
        assertEquals(50, voice.getMixingPublishVolume());
        assertEquals(0, voice.adjustMixingPublishVolume(70));
        assertTrue(voice.adjustMixingPublishVolume(101) < 0);
        assertEquals(30, voice.getMixingPlayoutVolume());
        assertEquals(70, voice.getMixingPublishVolume());
        assertEquals(0, voice.stopAudioMixing());
        assertTrue(voice.getAudioMixingDuration() < 0);
    }

    @Test
    public void speakersAreReportedOnlyWithSomeVolume() throws Exception {
        // The event handler is private, so it is read by reflection and its callbacks are called
        // as the engine would call them.
        Field field = AgoraVoice.class.getDeclaredField("eventHandler");
        field.setAccessible(true);
        IRtcEngineEventHandler device = (IRtcEngineEventHandler) field.get(voice);
        IRtcEngineEventHandler.AudioVolumeInfo speaker = new IRtcEngineEventHandler.AudioVolumeInfo();
        speaker.uid = 42;

        // A total volume of 0, or an empty speaker list, reports nothing.
        device.onAudioVolumeIndication(new IRtcEngineEventHandler.AudioVolumeInfo[] {speaker}, 0);
        device.onAudioVolumeIndication(new IRtcEngineEventHandler.AudioVolumeInfo[0], 80);
        assertEquals(Collections.emptyList(), scripts());
        device.onAudioVolumeIndication(new IRtcEngineEventHandler.AudioVolumeInfo[] {speaker}, 80);
        assertEquals(Arrays.asList("cc.onAudioVolumeIndicationSuccess('[\"42\"]')"), scripts());
    }
}
