/*
 * Reads and writes settings in the private "PrefObBridge" shared preferences, committing each
 * write synchronously and ignoring the commit result. Getters return defaults when a key is unset:
 * an empty string for names, and a 16-digit hex string for the offline data mask. putIntSetting
 * and putOfflineFileNameForApp write only keys they recognise and silently ignore any other key.
 * The offline data mask is stored as hex with element 1 first and is parsed back into two ints.
 */
package jp.co.weltavio.app.ObBridge;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefStore {
    public Context context = null;

    public PrefStore(Context ctx) {
        this.context = ctx;
    }

    public final String getAutoStartPackageName() {
        SharedPreferences prefs = this.context.getSharedPreferences("PrefObBridge", Context.MODE_PRIVATE);
        // Returns an empty string, not null, when nothing is stored.
        return prefs.getString("PrefKeyAutoStartPackageName", "");
    }

    public final void setOfflineFileName(String name) {
        SharedPreferences prefs = this.context.getSharedPreferences("PrefObBridge", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PrefOfflineFileName", name);
        editor.commit();
    }

    public final void putIntSetting(String key, int value) {
        SharedPreferences prefs = this.context.getSharedPreferences("PrefObBridge", Context.MODE_PRIVATE);
        // Only the seven listed keys are written; any other key leaves preferences unchanged.
        if (key.equals("PrefKeySpeedCorrect")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.commit();
        } else if (key.equals("PrefKeyFuelCorrect")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.commit();
        } else if (key.equals("PrefKeyOfflineReqDistance")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.commit();
        } else if (key.equals("PrefKeyOfflineDistance")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.commit();
        } else if (key.equals("PrefOblinkInfoProtocol")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.commit();
        } else if (key.equals("PrefOblinkInfoInterval")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.commit();
        } else if (key.equals("PrefOblinkInfoMileage")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }

    public final void putOfflineFileNameForApp(String key, String value) {
        SharedPreferences prefs = this.context.getSharedPreferences("PrefObBridge", Context.MODE_PRIVATE);
        if (key.equals("PrefOfflineFileNameForApp")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    public final void setOfflineDataMask(int[] values) {
        String hex = "";
        // Each element is prepended, so element 1 ends up first. Example: {0xFFFFFFFF, 0x0000FFFF}
        // gives "0000FFFFFFFFFFFF", the same as the default. The array needs at least two
        // elements.
        for (int i = 0; i < 2; i++) {
            hex = String.format("%08X", values[i]) + hex;
        }
        SharedPreferences prefs = this.context.getSharedPreferences("PrefObBridge", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PrefOfflineDataMask", hex);
        editor.commit();
    }

    public final String getAutoStartClassName() {
        SharedPreferences prefs = this.context.getSharedPreferences("PrefObBridge", Context.MODE_PRIVATE);
        return prefs.getString("PrefKeyAutoStartClassName", "");
    }

    public final void setOfflineParam(String value) {
        SharedPreferences prefs = this.context.getSharedPreferences("PrefObBridge", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PrefOfflineParam", value);
        editor.commit();
    }

    public final int[] parseOfflineDataMask() {
        String hex = getOfflineDataMask();
        int[] result = new int[2];
        // the low word is stored last in the hex string
        for (int i = 0; i < 2; i++) {
            // Parsing as long lets "FFFFFFFF" exceed int range without throwing; the cast keeps
            // the low 32 bits, giving -1. The default string parses to {-1, 0xFFFF}. A stored
            // string shorter than 16 characters makes substring throw.
            long val = Long.parseLong(hex.substring((1 - i) * 8, (2 - i) * 8), 16);
            result[i] = (int) val;
        }
        return result;
    }

    public final String getOfflineDataMask() {
        SharedPreferences prefs = this.context.getSharedPreferences("PrefObBridge", Context.MODE_PRIVATE);
        return prefs.getString("PrefOfflineDataMask", "0000FFFFFFFFFFFF");
    }

    public final String getOfflineFileName() {
        SharedPreferences prefs = this.context.getSharedPreferences("PrefObBridge", Context.MODE_PRIVATE);
        return prefs.getString("PrefOfflineFileName", "");
    }
}
