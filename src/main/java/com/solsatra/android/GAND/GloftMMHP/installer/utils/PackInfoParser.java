/*
 * Reads a binary pack index file into a list of FileInfo records. parse opens the file and closes
 * it afterwards. parseData reads big-endian blocks in DataInputStream format: a UTF directory
 * name, a file count, and then that many file records.
 */
package com.solsatra.android.GAND.GloftMMHP.installer.utils;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

public class PackInfoParser
{
  /**
   * This is an instance field, so calling parse twice on one parser appends to the earlier
   * results, and the indexes restart at 0.
   */
  private Vector<FileInfo> fileList = new Vector();
  
  // Reads directory blocks until the stream is exhausted; each block holds a directory name and its file records
  private void parseData(DataInputStream dis)
    throws IOException
  {
    int globalIndex = 0;
    while (dis.available() > 0)
    {
      String directory = dis.readUTF();
      int fileCount = dis.readInt();
      for (int i = 0; i < fileCount; i++)
      {
        FileInfo fileInfo = new FileInfo();
        // The field order is fixed: offset, uncompressed size, CRC-32 as a long, filename,
        // compressed size, zip filename. A stream that ends in the middle of a record throws
        // EOFException.
        int startOffset = dis.readInt();
        int uncompressedSize = dis.readInt();
        long crc32 = dis.readLong();
        String filename = dis.readUTF();
        int compressedSize = dis.readInt();
        String zipFilename = dis.readUTF();
        fileInfo.setDirectory(directory);
        fileInfo.setFilename(filename);
        fileInfo.setZipFilename(zipFilename);
        fileInfo.setUncompressedSize(uncompressedSize);
        fileInfo.setCrc32(crc32);
        fileInfo.setCompressedSize(compressedSize);
        fileInfo.setStartOffset(startOffset);
        // The index runs across all directories. For example, a block of 3 files followed by a
        // block of 2 files gives indexes 0 to 4.
        fileInfo.setFileIndex(globalIndex);
        this.fileList.add(fileInfo);
        globalIndex++;
      }
    }
  }
  
  public Vector<FileInfo> parse(String path)
    throws IOException
  {
    DataInputStream dis = new DataInputStream(new FileInputStream(path));
    try
    {
      if (dis.available() > 0) {
        parseData(dis);
      }
    }
    finally
    {
      dis.close();
    }
    return this.fileList;
  }
}
