/*
 * A plain holder, filled through setters, for one pack.info file record. The installer test shows
 * PackInfoParser filling it. ZipFile.unZip reads the directory, the zip name and the filename to
 * find and extract the file.
 */
package com.solsatra.android.GAND.GloftMMHP.installer.utils;

/**
 * One file record of pack.info.
 */
public class FileInfo
{
  /**
   * Kept as written in pack.info, with backslashes such as ".\data". ZipFile.unZip converts it to
   * a forward-slash path.
   */
  private String directory;
  private String filename;
  private String zipFilename;
  private int uncompressedSize;
  /**
   * A long, so that a full unsigned 32-bit value such as 0xFFFFFFFF fits and can be compared with
   * CRC32.getValue().
   */
  private long crc32;
  private int compressedSize;
  /**
   * In the test data each offset is the sum of the earlier records' compressed sizes: sizes 7 and
   * 9 give offsets 0, 7 and 16.
   */
  private int startOffset;
  private int fileIndex;
  
  public String getDirectory() { return this.directory; }
  public void setDirectory(String directory) { this.directory = directory; }
  
  public String getFilename() { return this.filename; }
  public void setFilename(String filename) { this.filename = filename; }
  
  public String getZipFilename() { return this.zipFilename; }
  public void setZipFilename(String zipFilename) { this.zipFilename = zipFilename; }
  
  public int getUncompressedSize() { return this.uncompressedSize; }
  public void setUncompressedSize(int uncompressedSize) { this.uncompressedSize = uncompressedSize; }
  
  public long getCrc32() { return this.crc32; }
  public void setCrc32(long crc32) { this.crc32 = crc32; }
  
  public int getCompressedSize() { return this.compressedSize; }
  public void setCompressedSize(int compressedSize) { this.compressedSize = compressedSize; }
  
  public int getStartOffset() { return this.startOffset; }
  public void setStartOffset(int startOffset) { this.startOffset = startOffset; }
  
  public void setFileIndex(int fileIndex) { this.fileIndex = fileIndex; }
}
