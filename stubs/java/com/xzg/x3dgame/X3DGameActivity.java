// Stand-in for the X3DGame engine's game activity: the engine is a host program and is not rebuilt here.
// It does the engine's part only: creates the platform plug-in that the manifest's meta-data
// "x3dgame.platform_sdk" names, with this activity, and calls _QdonDestory when it is destroyed.
package com.xzg.x3dgame;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.xzg.x3dgame.lib.IQdSDKAbstract;

public class X3DGameActivity extends Activity {
    private IQdSDKAbstract platformSdk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            String name = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("x3dgame.platform_sdk");
            platformSdk = (IQdSDKAbstract) Class.forName(name).getConstructor(Activity.class).newInstance(this);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("no platform plug-in", e);
        }
    }

    @Override
    protected void onDestroy() {
        platformSdk._QdonDestory();
        super.onDestroy();
    }

    /** The plug-in whose hooks the game's scripts call. */
    public IQdSDKAbstract getPlatformSdk() {
        return platformSdk;
    }
}
