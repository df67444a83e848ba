package com.solsatra.android.GAND.GloftMMHP.GLUtils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Encrypter
{
    /**
     * Encodes a value for a tracking URL: URL-safe Base64 of its UTF-8 bytes, without padding.
     */
    public static String crypt(String value)
    {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
