// Stand-in for Google's advertising id client, which asks the Google Play services app that isn't here:
// one random id per install, kept in the app's preferences.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE);
        if (!prefs.contains("id")) {
            prefs.edit().putString("id", UUID.randomUUID().toString()).commit();
        }
        return new Info(prefs.getString("id", null));
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
