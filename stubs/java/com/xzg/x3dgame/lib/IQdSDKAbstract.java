// Stand-in for the X3DGame engine's platform plug-in type (the engine is not rebuilt here): the hooks that the
// engine and the game's scripts call.
package com.xzg.x3dgame.lib;

import android.app.Activity;
import android.content.Intent;

public abstract class IQdSDKAbstract {
    public abstract void _Qdinit(Activity activity);

    public abstract void _QdopenLogin();

    public abstract void _QdopenUserPanel();

    public abstract void _QdopenYYBLogin(int i);

    public abstract void _Qdlogout(String s);

    public abstract void _QdopenPay(String payId, int i, int i1, int i2, int i3, int customLv, String role_name,
            String puid, String trandId, String s3, float m, String s5, String cardData, String s7,
            String packageName, String s9);

    public abstract void _Qdexit();

    public abstract void _QdonPause();

    public abstract void _QdonResume();

    public abstract void _QdonRestart();

    public abstract void _QdonStart();

    public abstract void _QdonStop();

    public abstract void _QdonDestory();

    public abstract void _QdonNewIntent(Intent intent);

    public abstract boolean _QdisSdkQuit();

    public abstract void _QddoSdkQuit(Runnable runnable);

    public abstract void _QdonActivityResult(int i, int i1, Intent intent);

    public abstract void _QdshowDialog(String s, String s1);

    public abstract void _QdsetUserInfo(int uuid, int i1, int i2, String userName, String level, String serverId,
            String openId, int roleLevel, String roleName);

    public abstract void _QdCallSdkFuncFromLua(String key, String arg, String callback);
}
