/*
 * Loads game data into byte arrays, either from raw resources by id or from assets by name. init()
 * takes Resources and AssetManager from GameRenderer.sContext and must run before the loaders;
 * until then, and after destroy(), they return null. getResourceFull(String) reduces a path to a
 * bare lowercase name, while loadAssetByPath keeps the path as given; both read through
 * loadFromAssets.
 */
package com.solsatra.android.GAND.GloftMMHP;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import com.solsatra.android.GAND.GloftMMHP.GLUtils.SUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GLResLoader {
    private static AssetManager sAssetManager;
    private static InputStream sInputStream;
    private static Resources sResources;

    private static native void nativeInit();

    /**
     * Any exception, such as an unknown id, is logged and returned as null, as is a call made
     * before init.
     */
    public static byte[] getResourceFull(int resourceId) {
        Log.i("OAC_GLResLoader", "getResourceFull called with resourceId: " + resourceId);
        if (sResources == null) {
            Log.e("OAC_GLResLoader", "getResourceFull: sResources is null!");
            return null;
        }
        try {
            sInputStream = sResources.openRawResource(resourceId);
            // available() only seeds the buffer's starting capacity; the output stream grows if
            // more bytes arrive.
            int available = sInputStream.available();
            Log.i("OAC_GLResLoader", "Resource size: " + available + " bytes");
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(available);
            SUtils.copy(sInputStream, outputStream);
            byte[] data = outputStream.toByteArray();
            sInputStream.close();
            sInputStream = null;
            Log.i("OAC_GLResLoader", "Resource loaded successfully");
            return data;
        } catch (Exception e) {
            Log.e("OAC_GLResLoader", "getResourceFull failed for resourceId " + resourceId, e);
            return null;
        }
    }

    /**
     * A missing native method is logged and the Java fields are still set.
     * GameRenderer.onSurfaceCreated calls this after the GameRenderer constructor has stored the
     * context.
     */
    public static void init() {
        Log.i("OAC_GLResLoader", "Java GLResLoader.init() called");
        try {
            nativeInit();
            Log.i("OAC_GLResLoader", "Java GLResLoader.nativeInit() completed successfully");
        } catch (UnsatisfiedLinkError e) {
            Log.e("OAC_GLResLoader", "nativeInit() failed - native method not found", e);
        }
        Context context = GameRenderer.sContext;
        if (context != null) {
            sResources = context.getResources();
            sAssetManager = context.getAssets();
            sInputStream = null;
            Log.i("OAC_GLResLoader", "Java GLResLoader initialized static fields");
            return;
        }
        Log.e("OAC_GLResLoader", "GameRenderer.sContext is null!");
    }

    /**
     * Maps a path to an asset name. For example, ".//data/Img/Hero.PNG" loses ".//", keeps
     * "Hero.PNG" after the last slash, becomes "hero.png", and is cut at the first dot to "hero".
     * That name is opened at the asset root.
     */
    public static byte[] getResourceFull(String str) {
        if (str.startsWith(".//")) {
            str = str.substring(3);
        }
        String fileName = str.trim();
        int lastSlash = fileName.lastIndexOf('/');
        if (lastSlash >= 0) {
            fileName = fileName.substring(lastSlash + 1);
        }
        String assetName = fileName.toLowerCase();
        int dotIndex = assetName.indexOf('.');
        // Only an index above zero cuts, so ".cfg" keeps its dot while "a.b.c" becomes "a".
        if (dotIndex > 0) {
            assetName = assetName.substring(0, dotIndex);
        }
        try {
            if (sAssetManager != null) {
                return loadFromAssets(assetName);
            }
            return null;
        } catch (Exception e) {
            Log.e("OAC_GLResLoader", "Failed to load asset: " + assetName, e);
            return null;
        }
    }

    /**
     * Reads 8192-byte chunks until read returns -1. A missing asset makes open throw IOException,
     * which both callers turn into null.
     */
    private static byte[] loadFromAssets(String str) throws IOException {
        InputStream inputStream = sAssetManager.open(str);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (true) {
            int bytesRead = inputStream.read(buffer);
            if (bytesRead == -1) {
                break;
            }
            outputStream.write(buffer, 0, bytesRead);
        }
        inputStream.close();
        return outputStream.toByteArray();
    }

    /**
     * Unlike getResourceFull(String), the path keeps its case, folders and extension.
     */
    public static byte[] loadAssetByPath(String str) {
        Log.i("OAC_GLResLoader", "loadAssetByPath: " + str);
        if (sAssetManager == null) {
            Log.e("OAC_GLResLoader", "loadAssetByPath: sAssetManager is null!");
            return null;
        }
        try {
            return loadFromAssets(str);
        } catch (IOException e) {
            Log.e("OAC_GLResLoader", "loadAssetByPath failed for: " + str, e);
            return null;
        }
    }

    static {
        // If the library fails to load, the error is logged, rethrown and caught again, so class
        // initialisation still completes. The native methods then throw UnsatisfiedLinkError when
        // called, which init catches.
        try {
            System.loadLibrary("game");
        } catch (UnsatisfiedLinkError e) {
            try {
                Log.e("GLResLoader", "Failed to load native library 'game': " + e.getMessage());
                throw e;
            } catch (UnsatisfiedLinkError rethrown) {
                Log.e("OAC_GLResLoader", "Failed to load native library", rethrown);
            }
        }
    }

    public static void destroy() {
        sResources = null;
        sAssetManager = null;
        sInputStream = null;
    }
}
