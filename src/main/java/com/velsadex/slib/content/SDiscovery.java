/*
 * Asks a remote API how many discovery articles are new for this app and reports the number
 * through an EventHandler. check posts the group id, package name, language and last stored
 * timestamp. It then calls the handler with the parsed count, or with -1 on error. setTimestamp
 * only moves the stored timestamp forward, and support limits the feature to two Chinese locales.
 */
package com.velsadex.slib.content;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;

public class SDiscovery {
    private static final boolean DEBUG = false;
    private static final String TAG = "SDiscovery";

    /**
     * Response shape parsed by SHttpApi; count is the value handed to the handler.
     */
    private class ApiArticleCheck extends SHttpApi.Resp {
        int count;
    }

    public interface EventHandler {
        void onCheckFinished(int count);
    }
    private EventHandler mEventHandler;

    public void check(SActivityBase ac, EventHandler eventHandler) {
        // Held in a field that is read when the reply arrives, so a later check call replaces the
        // handler an earlier request reports to.
        mEventHandler = eventHandler;
        HashMap<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(ac));
        params.put("pkg", ac.getApplicationInfo().packageName);
        params.put("lang", SAppInfo.getLang());
        params.put("last",  "" + SConfigsBase.getDiscoveryLastTimestamp());
        SHttpApi api = new SHttpApi("http://api.discovery.example/api/");
        api.post("articles/check", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiArticleCheck.class;
            }

            @Override
            public void onDone(SHttpApi.Resp aResp) {
                SDiscovery.log("onDone resp ");
                // A null response calls no handler at all.
                if (aResp != null) {
                    ApiArticleCheck resp = (ApiArticleCheck) aResp;
                    if (mEventHandler != null) {
                        mEventHandler.onCheckFinished(resp.count);
                    }
                }
            }

            @Override
            public void onError(int err, String msg) {
                SDiscovery.log("onError err " + err + " " + msg);
                if (mEventHandler != null) {
                    // -1 marks failure, apart from any real count of zero or more.
                    mEventHandler.onCheckFinished(-1);
                }
            }
        });
    }

    public static void setTimestamp(int timestamp) {
        // An older or equal timestamp is ignored; for example, with 500 stored, giving 400 leaves
        // 500.
        if (timestamp > SConfigsBase.getDiscoveryLastTimestamp()) {
            SConfigsBase.setDiscoveryLastTimestamp(timestamp);
        }
    }

    public boolean support() {
        String lang = SAppInfo.getLang();
        // True only for the lang strings zh-cn and zh-tw, compared case-sensitively.
        return lang.equals("zh-cn") || lang.equals("zh-tw");
    }

    private static void log(String msg) {
    }
}
