/*
 * Holds a snapshot of user settings that Gson serialises to JSON and syncs with a server. load()
 * fills it from Configs. save() writes it back only when its timestamp is newer than the last sync
 * timestamp. upload() stamps and posts the local snapshot for a logged-in account.
 * accParamsUpdated runs at login and either adopts the server snapshot or pushes the local one.
 */
package com.velsadex.qdiary;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;
import java.util.Map;

class Params {
    private static final boolean DEBUG = false;
    private static final String TAG = "Params";

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    /**
     * Set from SDateTime.getEpochTime at upload. A value of zero or less marks the snapshot as
     * empty.
     */
    int    timestamp;
    String version;

    int     bgId;
    boolean isGuideOn;
    boolean isNotificationOn;
    int     fontSize;
    int     synchronization;

    Params() {

    }

    /**
     * Any exception while parsing or copying is logged, and the fields keep their defaults
     * (timestamp 0), so isEmpty() returns true.
     */
    Params(String json) {
        try {
            Gson gson = new Gson();
            Params params = gson.fromJson(json, Params.class);
            copy(params);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    void copy(Params src) {
        this.timestamp = src.timestamp;
        this.version = src.version;

        this.bgId = src.bgId;
        this.isGuideOn = src.isGuideOn;
        this.isNotificationOn = src.isNotificationOn;
        this.fontSize = src.fontSize;
        this.synchronization = src.synchronization;
    }

    boolean isEmpty() {
        return timestamp <= 0;
    }

    static void setVersion(SActivityBase host) {
        Configs.setParamsLastSyncVersion(SAppInfo.getVer(host));
    }

    static void upload(final Context context) {
        if (context == null) return;

        SUserAcc userAcc = new SUserAcc();
        userAcc.load();

        // Sends only for an account with a positive id and a non-empty token. Otherwise nothing is
        // sent and the sync timestamp is left as it was.
        if (userAcc.id > 0 && userAcc.token != null && !userAcc.token.isEmpty()) {
            Gson gson = new Gson();

            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("id", "" + userAcc.id);
            paramMap.put("token", userAcc.token);
            paramMap.put("gid", SAppInfo.getGroupId(context));
            paramMap.put("pkg", context.getApplicationInfo().packageName);

            Params params = new Params();
            // The snapshot is taken from Configs now and stamped with the current time. The stamp
            // is recorded locally before the request, whatever its outcome, so save() later
            // ignores server snapshots that are not newer.
            params.load();
            params.timestamp = SDateTime.getEpochTime();
            Configs.setParamsLastSyncTimestamp(params.timestamp);
            paramMap.put("params", gson.toJson(params));

            SHttpApi httpApi = new SHttpApi("https://api.diary-sync.example/api/");
            httpApi.post("groups/setparams", paramMap, new SHttpApi.Callback() {
                @Override
                public void onDone(SHttpApi.Resp resp) {
                    log("onDone resp ");
                }

                @Override
                public void onError(int err, String msg) {
                    log("onError err " + err + " " + msg);

                    // For error 100007, a newly constructed SUserAcc is saved without being loaded
                    // first.
                    if (err == 100007) {
                        SUserAcc acc = new SUserAcc();
                        acc.save();
                    }
                }

                @Override
                public Class<?> getParseClass() {return null;}
            });
        }
    }

    /**
     * timestamp is not loaded here; upload sets it separately.
     */
    void load() {
        version = Configs.getParamsLastSyncVersion();
        bgId = Configs.getDefBgId();
        isGuideOn = Configs.isGuideOn();
        isNotificationOn = Configs.isNotificationOn();
        fontSize = Configs.getFontSize();
        synchronization = Configs.getSynchronization();
    }

    void save() {
        int curTimestamp = Configs.getParamsLastSyncTimestamp();
        // Only strictly newer snapshots are applied. For example, with a last sync of 1000, an
        // incoming 900 or 1000 is ignored, while 1100 writes every field and moves the last sync
        // to 1100.
        if (this.timestamp > curTimestamp) {
            Configs.setDefBgId(bgId);
            Configs.setGuideOn(isGuideOn);
            Configs.setNotificationOn(isNotificationOn);
            Configs.setFontSize(fontSize);
            Configs.setSynchronization(synchronization);
            Configs.setParamsLastSyncVersion(version);
            Configs.setParamsLastSyncTimestamp(timestamp);
        }
    }

    // just call when login
    static void accParamsUpdated(SActivityBase host, String paramsJson) {
        // With no server JSON, or a server snapshot with no timestamp, the current app version is
        // stored as the last sync version and the local settings are uploaded. Otherwise the
        // server snapshot is applied through save().
        if (paramsJson == null || paramsJson.isEmpty()) {
            Params.setVersion(host);
            Params.upload(host);
        } else {
            Params params = new Params(paramsJson);
            if (params.isEmpty()) {
                Params.setVersion(host);
                Params.upload(host);
            } else {
                params.save();
            }
        }
    }
}
