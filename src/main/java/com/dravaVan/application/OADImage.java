/*
 * Holds the description of one over-the-air firmware image. It is filled from one of three
 * sources: an image file read from the app assets under OAD/, a header reported by a device, or a
 * table entry set later by initTableEntry. Each path derives nBlocks and nBytes from imgLen, which
 * counts 4-byte flash words. getDataBlock cuts the loaded bytes into 16-byte blocks with two spare
 * leading bytes. Callers advance the iBlock and iByte counters and txfProgress through the
 * accessors, and nothing here checks those values against nBlocks or nBytes.
 */
package com.dravaVan.application;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class OADImage {
   // Constants
   public static final int OAD_BLOCK_SIZE            = 16;
   public static final int HAL_FLASH_WORD_SIZE       = 4;  

   public static final int OAD_BLOCKS_PER_PAGE       = 320;
   public static final int OAD_BLOCK_MAX             = 320;

   public static final int OAD_IMG_ID_SIZE           = 4; 
   public static final int OAD_IMG_HDR_SIZE          = 20;

   private Context mContext;  

   private static final String TAG = OADImage.class.getName();
   /**
    * Only the asset constructor fills this. The other constructors and initTableEntry leave it
    * null or set it to null, and getDataBlock then returns null.
    */
   private byte [] data;                 // points to a memory area with code        
   public  short   imgVer;               // software version of current image
   /**
    * Length in 4-byte flash words, kept as a signed short, so it is masked with 0xffff wherever it
    * enters arithmetic.
    */
   private short   imgLen;
   private String  fwFileName;

   public Object   iBlockLocker = new Object();
   public short    oadImgId;
   public short    oadVer;
   public short    seikoVer;
   private int      nBlocks;
   private int      iBlock;    
   private int      nBytes;
   private int      iByte;
   private double   txfProgress;


  public double getTxfProgress() {
      return txfProgress;
   }


  public void setTxfProgress(double txfProgress) {
      this.txfProgress = txfProgress;
   }


  public String getFwFileName() {
      return fwFileName;
   }


  public OADImage(final Context context){
      mContext = context;
   }


  public OADImage(final Context context, String fileName){
      mContext = context;

      try{
         // On any read failure the constructor returns early, so every derived field keeps its
         // default of zero and getNBlocks returns 0; fwFileName is never set on this path.
         data        = readFileFromAssets ("OAD/"+fileName);
      }
      catch(Exception e){
         Log.d(TAG, "Could not read ressources OAD/"+fileName);
         return;
      }
      // readFileFromAssets returns null when the asset could not be read
      if(data == null){
         Log.d(TAG, "Could not read ressources OAD/"+fileName);
         return;
      }

      // Header layout read here: bytes 4-5 hold the version, 6-7 the length in words, 8 the image
      // id and 9-10 the OAD version. A file shorter than 11 bytes throws
      // ArrayIndexOutOfBoundsException.
      imgVer     = Watch.BUILD_UINT16(data[4], data[5]);  
      imgLen     = Watch.BUILD_UINT16(data[6], data[7]);
      // The mask reads imgLen as unsigned. For example, 0x8000 is -32768 as a short but counts as
      // 32768 words, giving nBlocks 8192 and nBytes 131072.
      nBlocks    = (imgLen & 0xffff) / (OAD_BLOCK_SIZE/HAL_FLASH_WORD_SIZE);
      iBlock     = 0;                                                              // Reset block index
      nBytes     = (imgLen & 0xffff) * HAL_FLASH_WORD_SIZE;
      iByte      = 0;                                                              // Reset byte index
      txfProgress= 0.0;                                                            // Reset tx progess
      // The byte widens with sign extension, so an id of 0x80 or above becomes negative.
      oadImgId   = data[8];
      oadVer     = Watch.BUILD_UINT16(data[9], data[10]);
      Log.d(TAG, "====== OAD content information ======\n"
             +" --- Binary content length = "+data.length
             +"\n--- Software version = "+imgVer
             +"\n--- Number of blocks count = "+nBlocks
             +"\n--- OAD Version = "+ oadVer);
   }
   

  public OADImage(final byte [] cData, String fwFile){
      fwFileName = fwFile;
      data = null;
      // Device header layout: bytes 0-1, 2-3 and 4-5 carry three 16-bit values and byte 6 the
      // image id, so cData needs at least 7 bytes. imgVer is not read here and stays 0.
      seikoVer   = Watch.BUILD_UINT16(cData[0], cData[1]);
      oadVer     = Watch.BUILD_UINT16(cData[2], cData[3]);  
      imgLen     = Watch.BUILD_UINT16(cData[4], cData[5]);
      oadImgId   = cData[6];
      // Example: imgLen 0x0400 gives nBlocks 1024 / 4 = 256 and nBytes 1024 * 4 = 4096, which
      // matches 256 blocks of 16 bytes.
      nBlocks    = (imgLen & 0xffff) / (OAD_BLOCK_SIZE/HAL_FLASH_WORD_SIZE);
      iBlock     = 0;                                                              // Reset block index
      nBytes     = (imgLen & 0xffff) * HAL_FLASH_WORD_SIZE;
      iByte      = 0;                                                              // Reset byte index
  
      Log.d(TAG, "====== OAD content information from device======\n"
             +" \n--- Seiko version = "+seikoVer
             +"\n--- Number of blocks count = "+nBlocks
             +"\n--- OAD Version = "+ oadVer);

   }


  /**
   * Turns this object into an entry with no image body: with imgLen 0, nBlocks and nBytes come out
   * 0 and getDataBlock returns null. iByte and txfProgress are not reset and keep whatever earlier
   * calls left.
   */
  public void initTableEntry(short seikoVersion, short ccVersion, short oadVersion, String path){
      fwFileName = path;
      data = null;
      imgVer     = ccVersion;  
      imgLen     = 0x0000;
      nBlocks    = (imgLen & 0xffff) / (OAD_BLOCK_SIZE/HAL_FLASH_WORD_SIZE);
      iBlock     = 0;                                                              // Reset block index
      nBytes     = (imgLen & 0xffff) * HAL_FLASH_WORD_SIZE;
      oadImgId   = 0x41;
      oadVer     = oadVersion;
      seikoVer   = seikoVersion;
      imgVer     = ccVersion;
      Log.d(TAG, "====== OAD content information from device======\n"
             +" \n--- Software version = "+imgVer
             +"\n--- OAD Version = "+ oadVer);
   }

  public short getSeikoVer(){
      return seikoVer;
   }
   
   
  /**
   * Sizes the buffer once from available() and relies on readFully to fill exactly that many
   * bytes. A missing asset yields null because open fails before any buffer exists.
   * FileNotFoundException has to be caught before IOException, its superclass.
   */
  private byte[] readFileFromAssets(String path){
      AssetManager am = mContext.getAssets();
      byte [] fileData = null;
      
      try {
         InputStream is = am.open(path);
         fileData  = new byte[is.available()];
         Log.d(TAG, "length = "+ is.available());
         DataInputStream dis = new DataInputStream(is);
         dis.readFully(fileData);
         dis.close();

      } catch (FileNotFoundException e) {
         Log.e(TAG, Log.getStackTraceString(e));
      } catch (IOException e) {
         Log.e(TAG, Log.getStackTraceString(e));
         // A read that fails partway leaves the buffer incomplete, so none is returned.
         fileData = null;
      }
      
      return fileData;
   }
   

  /**
   * Returns an 18-byte buffer. The first two bytes are left zero for the caller to fill, and bytes
   * 2 to 17 hold 16 image bytes starting at offset blkIdx*16. Returns null when no image data is
   * loaded or it holds no whole block at that offset.
   */
  public byte [] getDataBlock(int blkIdx){
      byte [] dataBlock = null;
      // Example: blkIdx 2 needs data.length of at least 48 and copies data[32..47] into
      // dataBlock[2..17]. A negative blkIdx passes this test, and arraycopy then throws.
      if(data != null && data.length >= (blkIdx + 1) * (OAD_BLOCK_SIZE)){
         dataBlock = new byte [(OAD_BLOCK_SIZE+2)];
         System.arraycopy(data, blkIdx * (OAD_BLOCK_SIZE), dataBlock, 2, (OAD_BLOCK_SIZE));
      }
      return dataBlock;
   }


  public int getNBlocks(){
      return nBlocks;
   }


  /**
   * iByte and iBlock are private, so these accessors, the constructors and initTableEntry are
   * their only writers.
   */
  public int getIByte(){
      return iByte;
   }


  public void setIByte(int _iByte){
      this.iByte= _iByte;
   }


  public void incIByte(int inc){
      this.iByte+= inc;
   }


  public int getIBlock(){
      return iBlock;
   }


  public void setIBlock(int _iBlock){
      this.iBlock= _iBlock;
   }


  public void incIBlock(){
      this.iBlock++;
   }


  public short getImgVer(){
      return imgVer;
   }


  public short getImgLen(){
      return imgLen;
   }


  public short getOadImgId(){
       return oadImgId;
   }


  public short getOadVer(){
      return oadVer;
   }

}
