/*
 * Exposes a small API over an Agora RtcEngine for voice rooms and reports engine events to
 * JavaScript. initAgoraEngine must run first: it stores the activity, requests RECORD_AUDIO and
 * creates the engine once, and the other API methods call rtcEngine directly. Engine callbacks are
 * moved to the UI thread through the activity, and each notify method then builds a JS call string
 * and evaluates it on the Cocos2d-x GL thread. A change to the broadcaster role waits for
 * RECORD_AUDIO and may complete later through onPermissionResult.
 */
package app.voice;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ludo.ludoapp.R;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * Wraps an Agora RtcEngine and forwards engine callbacks to Cocos2d-x JS. Permission request codes
 * 11 and 12 are resumed in onPermissionResult.
 */
public class AgoraVoice {
    private static final String TAG = AgoraVoice.class.getSimpleName();
    /**
     * Null until initializeAgoraEngine succeeds, so every API method below depends on
     * initialization having run first.
     */
    private RtcEngine rtcEngine = null;
    private AppActivity activity = null;

    /**
     * Sends both roles as a JSON object string with the numbers quoted. For example, old role 2
     * and new role 1 give {"oldRole":"2","newRole":"1"} inside cc.onSetClientRoleSuccess('...').
     */
    private void notifyClientRoleChanged(final int oldRole, final int newRole) {
        final String js = String.format("cc.onSetClientRoleSuccess('%s')", String.format("{\"oldRole\":\"%s\",\"newRole\":\"%s\"}", oldRole, newRole));

        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString(js);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void handleUserOffline(int uid, int reason) {
    }

    /**
     * Each callback moves to the UI thread before notifying, except onError, which only logs the
     * code.
     */
    private final IRtcEngineEventHandler eventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onAudioVolumeIndication(final AudioVolumeInfo[] speakers, final int totalVolume) {
            // An empty speaker array is dropped before any thread switch.
            if (speakers.length == 0) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyAudioVolume(speakers, totalVolume);
                }
            });
        }
        @Override
        public void onClientRoleChanged(int oldRole, int newRole) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyClientRoleChanged(oldRole, newRole);
                }
            });
        }
        @Override
        public void onError(int errCode) {
            Log.i(TAG, "errcode = "+ errCode);
        }
        @Override
        public void onJoinChannelSuccess(final String channel, final int uid,final int elapsed) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyJoinChannelSuccess(channel, uid, elapsed);
                }
            });
        }

        @Override
        public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyLeaveChannelSuccess();
                }
            });
        }

        @Override
        public void onUserOffline(final int uid, final int reason) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AgoraVoice.this.handleUserOffline(uid, reason);
                }
            });
        }
    };

    /**
     * Builds a JSON array of speaker uids as strings and logs it; for example, uids 7 and 0 give
     * ["7","0"]. Uids are integers, so the array needs no escaping inside the single-quoted
     * literal.
     */
    private void notifyAudioVolume(IRtcEngineEventHandler.AudioVolumeInfo[] speakers, int totalVolume) {
        String sResult = "[";

        for (int i = 0; i < speakers.length; i++) {
            if ( i != 0 ) {
                sResult += ",";
            }
            sResult += "\""+speakers[i].uid+"\"";
        }
        sResult += "]";
        Log.i("VOICE", "speakers:" + sResult +" " + "totalVolume:"+totalVolume);
        // A total volume of zero is logged but not forwarded, so JS hears about speakers only when
        // the reported total is non-zero.
        if ( totalVolume == 0 ) {
            return;
        }

        final String js = String.format("cc.onAudioVolumeIndicationSuccess('%s')",sResult);

        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString(js);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void notifyJoinChannelSuccess(String channel, int uid, int elapsed) {

        // For example, channel room1 and uid 5 give {"channel":"room1","uid":"5"}; elapsed is not
        // passed on.
        final String js = String.format("cc.onJoinChannelSuccess('%s')", String.format("{\"channel\":\"%s\",\"uid\":\"%s\"}", channel, uid));

        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString(js);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The RtcStats from onLeaveChannel are not forwarded, so JS receives a call with no arguments.
     */
    private void notifyLeaveChannelSuccess() {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString("cc.onLeaveChannelSuccess()");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // api
    public int pauseAudioMixing() {
        // This wrapper and the other mixing and volume wrappers forward to rtcEngine and return
        // its status code unchanged; joinChannel below treats any non-zero code as an error.
        return rtcEngine.pauseAudioMixing();
    }

    public int resumeAudioMixing() {
        return rtcEngine.resumeAudioMixing();
    }
    public int getReservedValue() {
        return 0;
    }

    /**
     * Rewinds the mixing file by seeking to position 0.
     */
    public int resetAudioMixingPosition() {
        return rtcEngine.setAudioMixingPosition(0);
    }

    public void setClientRole(int role) {
        // Role 1 needs RECORD_AUDIO. When the permission is missing, it is requested with code 12
        // and the role is applied later by onPermissionResult, so cc.onSetClientRoleSuccess
        // follows only after the grant. Other roles apply at once.
        if (role == 1) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO, 12)) {
                rtcEngine.setClientRole(role);
            }
        } else {
            rtcEngine.setClientRole(role);
        }
    }

    public int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
        return rtcEngine.startAudioMixing(filePath, loopback, replace, cycle);
    }

    public int stopAudioMixing() {
        return rtcEngine.stopAudioMixing();
    }

    public int switchChannel(String token, String channelName) {
        return rtcEngine.switchChannel(token, channelName);
    }

    public int adjustMixingPlayoutVolume(int volume) {
        return rtcEngine.adjustAudioMixingPlayoutVolume(volume);
    }
    public int adjustMixingPublishVolume(int volume) {
        return rtcEngine.adjustAudioMixingPublishVolume(volume);
    }
    public int adjustMixingVolume(int volume) {
        return rtcEngine.adjustAudioMixingVolume(volume);
    }

    /**
     * Returns true only if the permission is already granted. Otherwise it requests the permission
     * and returns false at once, and the grant arrives later in the activity, which must pass
     * requestCode to onPermissionResult.
     */
    public boolean checkSelfPermission(String permission, int requestCode) {
        Log.i(TAG, "checkSelfPermission " + permission + " " + requestCode);
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);

            return false;
        }
        return true;
    }

    public int getAudioMixingCurrentPosition() {
        return rtcEngine.getAudioMixingCurrentPosition();
    }

    public int getAudioMixingDuration() {
        return rtcEngine.getAudioMixingDuration();
    }

    public int getMixingPlayoutVolume() {
        return rtcEngine.getAudioMixingPlayoutVolume();
    }

    public int getMixingPublishVolume() {
        return rtcEngine.getAudioMixingPublishVolume();
    }
    /**
     * The code-11 request does not block, so the engine is created immediately either way.
     * onPermissionResult(11) then calls initializeAgoraEngine again, which only logs because the
     * engine already exists.
     */
    public void initAgoraEngine(AppActivity context) {
        Log.i(TAG, "initAgoraEngine ");
        activity = context;
        checkSelfPermission(Manifest.permission.RECORD_AUDIO, 11);
        initializeAgoraEngine();
    }
    /**
     * Safe to call again: a second call only logs. On first creation it also asks for volume
     * reports every 1000 ms, which drive onAudioVolumeIndication.
     */
    public void initializeAgoraEngine() {
        Log.i(TAG, "initializeAgoraEngine app_id = " + activity.getString(R.string.agora_app_id));
        try {
            if (rtcEngine==null) {
                rtcEngine = RtcEngine.create(activity, activity.getString(R.string.agora_app_id), this.eventHandler);
                rtcEngine.enableAudioVolumeIndication(1000, 3, false);
                rtcEngine.setAudioProfile(4, 3);
            } else {
                Log.i(TAG,"AgoraEngine had inited.");
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            // Any creation failure is rethrown unchecked, so it ends in a crash instead of leaving
            // rtcEngine null.
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    /**
     * Sets role 2 and channel profile 1 before joining, logging their errors without aborting.
     * Only the join's status code is returned, and speaking afterwards needs setClientRole(1).
     */
    public int joinChannel(String token,String channelName,int userId) {
        Log.i(TAG, "joinChannel channelName = " + channelName+" token="+token+" userId="+userId);
        int ret = rtcEngine.setClientRole(2);
        if (ret != 0) Log.e(TAG, "setClientRole: " + ret);
        ret = rtcEngine.setChannelProfile(1);
        if (ret != 0) Log.e(TAG, "setChannelProfile error: " + ret);
        ret = rtcEngine.joinChannel(token, channelName, "2", userId);
        if (ret != 0) Log.e(TAG, "joinChannel error: " + ret);
        return ret;
    }
   /**
    * Completion is reported later through onLeaveChannel, which leads to cc.onLeaveChannelSuccess.
    */
   public void leaveChannel() {
       rtcEngine.leaveChannel();
   }

    public int muteLocalAudio(boolean muted) {
        Log.i(TAG, "muteLocalAudio muted = " + muted);
        return rtcEngine.muteLocalAudioStream(muted);
    }

    public int muteRemoteAudio(int uid, boolean muted) {
        Log.i(TAG, "muteRemoteAudio uid = " + uid + " muted = " + muted);
        return rtcEngine.muteRemoteAudioStream(uid,muted);
    }
    /**
     * Code 11 re-runs engine setup. Code 12 applies the broadcaster role that setClientRole
     * deferred, once RECORD_AUDIO is granted.
     */
    public void onPermissionResult(int requestCode)
    {
        if (requestCode == 11) {
            initializeAgoraEngine();
        } else if (requestCode == 12 && ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            rtcEngine.setClientRole(1);
        }
    }
}
