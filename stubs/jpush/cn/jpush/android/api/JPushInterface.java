package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.service.JPushMessageReceiver;

/**
 * Stand-in for the JPush Android SDK entry point (the push service is a host this machine lacks).
 * It keeps the alias in the app's preferences and reports alias operations as a broadcast, which
 * {@link JPushMessageReceiver} turns into onAliasOperatorResult.
 */
public class JPushInterface {
    private static final String PREFS = "jpush_standin";

    public static void init(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("inited", true).apply();
    }

    /**
     * Does nothing in this stub; in the JPush SDK it turns the SDK's debug logging on or off.
     */
    public static void setDebugMode(boolean debug) {
    }

    public static void setAlias(Context context, int sequence, String alias) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("alias", alias).apply();
        aliasResult(context, sequence, alias);
    }

    public static void deleteAlias(Context context, int sequence) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("alias").apply();
        aliasResult(context, sequence, null);
    }

    private static void aliasResult(Context context, int sequence, String alias) {
        Intent intent = new Intent(JPushMessageReceiver.ACTION).setPackage(context.getPackageName());
        intent.putExtra(JPushMessageReceiver.KIND, JPushMessageReceiver.KIND_ALIAS);
        intent.putExtra("sequence", sequence);
        intent.putExtra("alias", alias);
        context.sendBroadcast(intent);
    }
}
