// Stand-in for Umeng push's com.umeng.message.PushAgent: the Umeng push service can't be had
// here, so this registers nothing. Only the members the app calls.
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static PushAgent instance;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void enable() {
    }

    public void onAppStart() {
    }

    // No push service, so no alias is set: false (Activity_Main then just skips its log line).
    public boolean addAlias(String alias, String aliasType) throws Exception {
        return false;
    }
}
