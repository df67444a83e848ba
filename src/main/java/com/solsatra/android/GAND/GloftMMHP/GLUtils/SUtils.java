/*
 * Reads and writes UTF-8 text from file paths and from raw Android resources. Raw resources are
 * opened through a Context that setContext must store first. Both ReadFile overloads hand their
 * stream to read, which copies it into memory with copy, closes it, and turns any failure into
 * null. getOverriddenSetting builds a KEY=VALUE lookup on top of the path overload.
 */
package com.solsatra.android.GAND.GloftMMHP.GLUtils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SUtils
{
    /**
     * Shared by every ReadFile(int) call. It is null until setContext runs; in that case
     * getResources() throws, and the catch returns null.
     */
    private static Context sContext;

    public static void setContext(Context context)
    {
        sContext = context;
    }

    /**
     * The file's text, or null when it is absent or unreadable.
     */
    public static String ReadFile(String path)
    {
        try
        {
            return read(new FileInputStream(path));
        }
        catch (IOException exception)
        {
            return null;
        }
    }

    /**
     * A raw resource's text, read through the context given to setContext.
     */
    public static String ReadFile(int rawId)
    {
        try
        {
            return read(sContext.getResources().openRawResource(rawId));
        }
        catch (Exception exception)
        {
            return null;
        }
    }

    public static void WriteFile(String path, String text)
    {
        // Any I/O failure is only printed, so callers get no signal that the file was not written.
        try (FileOutputStream out = new FileOutputStream(path))
        {
            out.write(text.getBytes("UTF-8"));
        }
        catch (IOException exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * The value of one KEY=VALUE line of the file, or null when the file or the key is absent.
     */
    public static String getOverriddenSetting(String file, String key)
    {
        String text = ReadFile(file);
        if (text == null)
            return null;
        // Lines are split on "\n" only. A trailing "\r" stays on the line but is removed by the
        // trim of the value.
        for (String line : text.split("\n"))
        {
            int equals = line.indexOf('=');
            // equals > 0 rejects lines with no '=' (index -1) and lines that start with '=' (empty
            // key). Keys and values are trimmed and the first matching line wins, so " WIFI_MODE =
            // TRUE" yields "TRUE".
            if (equals > 0 && line.substring(0, equals).trim().equals(key))
                return line.substring(equals + 1).trim();
        }
        return null;
    }

    public static void copy(InputStream in, OutputStream out) throws IOException
    {
        // Moves 8192-byte chunks until read returns -1. Both streams are left open for the caller.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
    }

    static String read(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // Decodes as UTF-8 whatever the platform default charset is.
            return out.toString("UTF-8");
        }
        finally
        {
            // Closes the stream on success and on failure, including the FileInputStream that
            // ReadFile opens without closing itself.
            in.close();
        }
    }
}
