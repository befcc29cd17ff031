/*
 * Keeps two images, Image_A and Image_B, under mlog/weatheron/ota/ on external storage in step
 * with a version string stored in preferences under VERSION_PREF_KEY. checkForUpdate checks login,
 * rechecks the stored version against the image headers, then asks for upgrade info.
 * UpgradeInfoCallback starts one FileDownloadCallback per image, and each completion sets a ready
 * flag and calls commitVersionIfReady. setContext must run first, since preference access reads
 * the static appContext.
 */
package com.ixbevo.data2;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.bradalin.cloudservice.AC;
import com.bradalin.service.ACFileInfo;
import com.bradalin.service.ACFileMgr;
import com.bradalin.service.ACOTACheckInfo;
import com.bradalin.utils.ACUtils;
import com.ixbevo.sensor2.ByteUtils;
import com.ixbevo.utils.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class OtaFilesController
{

    private static final String LOG_TAG = "OTAFilesController";
    public static final String PRODUCT_KEY = "weatheronalpha";
    public static final String VERSION_PREF_KEY = "SP_LOCAL_FILE_VERSION";
    private static OtaFilesController instance = null;
    private static final String BASE_DIR = "mlog/";
    private static final String WEATHERON_DIR = "mlog/weatheron/";
    private static final String OTA_DIR = "mlog/weatheron/ota/";
    private static final String IMAGE_A_NAME = "mlog/weatheron/ota/Image_A";
    private static final String IMAGE_B_NAME = "mlog/weatheron/ota/Image_B";
    private static final ACOTACheckInfo DEFAULT_CHECK_INFO = new ACOTACheckInfo("ffffffffffff","0-0-0");
    static Context appContext;

    /**
     * Always ends with a slash so the relative image names can be appended directly.
     */
    String sdcardRoot;
    String fileVersion;
    /**
     * Set by UpgradeInfoCallback from the cloud reply and saved by commitVersionIfReady once both
     * images are ready.
     */
    String upgradeVersion;
    boolean imageAReady;
    boolean imageBReady;


    private OtaFilesController() {
        sdcardRoot = Environment.getExternalStorageDirectory() + "/";
        imageAReady = false;
        imageBReady = false;
    }

   public static OtaFilesController getInstance() {

        if (instance == null) {
            instance = new OtaFilesController();
            ACUtils.createSDDir(BASE_DIR);
            ACUtils.createSDDir(WEATHERON_DIR);
            ACUtils.createSDDir(OTA_DIR);
        }

        return instance;
    }


    /**
     * Returns true whenever the account is logged in, even if the stored version was just reset;
     * it clears both ready flags so a new round must complete before any commit.
     */
    private boolean checkLoginAndVersion()
    {
        boolean result = false;

        if(AC.accountMgr().isLogin())
        {
            fileVersion = AppUtils.getPreference(appContext,VERSION_PREF_KEY);

            Log.i(LOG_TAG,"The stored file version is:"+fileVersion);
            imageAReady = false;
            imageBReady = false;
            if(isValidVersion(fileVersion))
            {
                Log.i(LOG_TAG,"The first insistence check in Initialization!");
                // A stored version whose image headers disagree is reset to "0-0-0" and saved, so
                // the later upgrade reply sees an invalid version and downloads both images.
                if(!isFilesConsistentWithVersion())
                {
                    Log.i(LOG_TAG,"Not insistent firstly!");
                    fileVersion = "0-0-0";
                    AppUtils.savePreference(appContext,VERSION_PREF_KEY,fileVersion);
                }
            }
            result = true;

        }

        return result;

    }

    public String getImageAPath() {
        return sdcardRoot+ IMAGE_A_NAME;
    }

    public String getImageBPath() {
        return sdcardRoot+ IMAGE_B_NAME;
    }


    public void setContext(Context context) {
        appContext = context;
    }


    /**
     * Reloads fileVersion from preferences, overwriting the field, and returns true only if both
     * image files exist and their headers match it; a missing, empty or "0-0-0" version gives
     * false.
     */
    public boolean isFilesConsistentWithVersion()
    {
        boolean result = false;
        fileVersion = AppUtils.getPreference(appContext,VERSION_PREF_KEY);

        if(!isValidVersion(fileVersion))
        {
            Log.i(LOG_TAG,"checkVersionValidity failed in isFilesInsistentWithFileVersion!");
        }
        else
        {
            int version = 0;

            // Each dash-separated part is packed as a base-256 digit: "1-2-3" gives
            // (1*256+2)*256+3 = 66051. A part that is not a number makes parseInt throw out of
            // this method.
            String[] aux = fileVersion.split("-");
            for(String s:aux)
            {
                version = version*256+Integer.parseInt(s);
            }
            if(!fileExists(sdcardRoot+ IMAGE_A_NAME) || !fileExists(sdcardRoot+ IMAGE_B_NAME))
            {
                Log.i(LOG_TAG,"checkFileValidity failed in isFilesInsistentWithFileVersion!");
            }
            else
            {
                File imageA = new File(sdcardRoot+ IMAGE_A_NAME);
                File imageB = new File(sdcardRoot+ IMAGE_B_NAME);

                byte[] readImageABytes = new byte[20]; // read a plenty of bytes
                byte[] readImageBBytes = new byte[20]; // read a plenty of bytes
                InputStream is_local_image_a = null;
                InputStream is_local_image_b = null;
                try {
                    is_local_image_a = new FileInputStream( imageA );
                    is_local_image_b = new FileInputStream( imageB );
                    is_local_image_a.read(readImageABytes,0,readImageABytes.length);
                    is_local_image_a.close();
                    is_local_image_b.read(readImageBBytes,0,readImageBBytes.length);
                    is_local_image_b.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG,"wrong stream");
                    return result;
                }
                short imageAVersion = ByteUtils.bytesToShort(readImageABytes[5],readImageABytes[4]);
                Log.i(LOG_TAG,"The file version A is:"+imageAVersion);
                short imageBVersion = ByteUtils.bytesToShort(readImageBBytes[5],readImageBBytes[4]);
                Log.i(LOG_TAG,"The file version B is:"+imageBVersion);

                // The header short from bytes 5 and 4 is shifted right one bit before comparing,
                // so its lowest bit is ignored: for "0-0-5", header values 10 and 11 both match. A
                // shifted short is at most 16383.
                if((imageAVersion>>1)!=version)
                {
                    Log.e(LOG_TAG,"The file A is not insistent with the fileVersion!");
                }
                else if((imageBVersion>>1)!=version)
                {
                    Log.e(LOG_TAG,"The file B is not insistent with the fileVersion!");
                }
                else
                {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Null, empty and "0-0-0" all count as no version; "0-0-0" is the marker this class writes on
     * reset.
     */
    public boolean isValidVersion(String version)
    {
        return (version == null || version.equals("") || version.equals("0-0-0"))?false:true;
    }


    private boolean fileExists(String filename)
    {
        if(filename == null)
        {
            return false;
        }
        else
        {
            return new File(filename).exists();
        }
    }


    /**
     * Called after each finished download; only the call that finds both flags true acts. The
     * version is saved before the check because isFilesConsistentWithVersion reads it back from
     * preferences, and it is rolled back to "0-0-0" on mismatch.
     */
    final void commitVersionIfReady()
    {

       if(imageAReady && imageBReady)
       {
           fileVersion = upgradeVersion;
           Log.i(LOG_TAG,"Set the fielVersion to be:"+upgradeVersion);
           AppUtils.savePreference(appContext,VERSION_PREF_KEY,fileVersion);
           if(!isFilesConsistentWithVersion())
           {
               Log.e(LOG_TAG,"The files are not insistent with file version!");
               fileVersion = "0-0-0";
               AppUtils.savePreference(appContext,VERSION_PREF_KEY,fileVersion);
           }
       }
    }

    public void checkForUpdate()
    {
        if(!checkLoginAndVersion())
        {
            Log.e(LOG_TAG,"Initialize the checking failed!");
        }
        else
        {
            AC.otaMgr().checkBluetoothUpdate(PRODUCT_KEY, DEFAULT_CHECK_INFO, new UpgradeInfoCallback(this));
        }
    }



    /**
     * Requests a download URL for one image; the FileDownloadCallback carries the image choice and
     * the same file manager. A null manager or any exception is only logged, so that image never
     * becomes ready.
     */
    final void startDownload(ACFileInfo fileInfo,boolean isImageAToDownload)
    {
        try {

            final ACFileMgr fileMgr = AC.fileMgr();

            if (fileMgr == null) {

                Log.e(LOG_TAG, "fileMgr null");
            } else {

                fileMgr.getDownloadUrl(fileInfo, 0L, new FileDownloadCallback(this,isImageAToDownload, fileMgr));
            }


        } catch (Exception e) {

            Log.e(LOG_TAG, e.toString());
        }

    }


}
