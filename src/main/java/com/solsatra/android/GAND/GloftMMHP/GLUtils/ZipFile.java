/*
 * Extracts one file from a zip named by a pack.info record into the game's data directory. The
 * record's backslash directory is first turned into a forward-slash relative path. The zip is then
 * looked up in that directory, or directly under dataPath for "." or an empty directory. The first
 * non-directory entry is streamed through SUtils.copy to the record's filename.
 */
package com.solsatra.android.GAND.GloftMMHP.GLUtils;

import com.solsatra.android.GAND.GloftMMHP.installer.utils.FileInfo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipFile
{
    /**
     * Extracts the file that fileInfo's zip holds, from where GameInstaller saved the zip, to
     * dataPath + directory + "/" + filename. False on any failure.
     */
    public static boolean unZip(FileInfo fileInfo, String dataPath)
    {
        // ".\\data" as written in pack.info loses its ".\" prefix and becomes "data", so its zip
        // is read from dataPath + "data/" + zip name. "." stays "." and takes the other branch.
        String directory = fileInfo.getDirectory().replace(".\\\\", "").replace(".\\", "").replace("\\", "/");
        String zipPath = (directory.length() > 0 && !directory.equals(".") && !directory.equals("./"))
            ? dataPath + directory + "/" + fileInfo.getZipFilename()
            : dataPath + fileInfo.getZipFilename();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath)))
        {
            ZipEntry entry;
            // Skips directory entries. Only the first file entry is extracted; any later entries
            // are ignored.
            while ((entry = zip.getNextEntry()) != null && entry.isDirectory())
                ;
            if (entry == null)
                return false;
            // The output path always inserts directory + "/", so for "." it is dataPath + "./" +
            // filename.
            try (OutputStream out = new FileOutputStream(dataPath + directory + "/" + fileInfo.getFilename()))
            {
                SUtils.copy(zip, out);
            }
            return true;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return false;
        }
    }
}
