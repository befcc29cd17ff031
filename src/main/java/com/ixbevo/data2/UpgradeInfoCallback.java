/*
 * Handles the upgrade reply for OtaFilesController. It records the offered version as
 * upgradeVersion and compares it with the stored fileVersion that checkLoginAndVersion left
 * behind. A matching version marks both images ready without downloading, and a different or
 * invalid stored version starts downloads of both images. An invalid offered version resets the
 * stored version to "0-0-0".
 */
package com.ixbevo.data2;

import android.util.Log;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACFileInfo;
import com.bradalin.service.ACOTAUpgradeInfo;
import com.ixbevo.utils.AppUtils;

class UpgradeInfoCallback implements PayloadCallback<ACOTAUpgradeInfo> {

    final OtaFilesController owner;

    UpgradeInfoCallback(OtaFilesController mainContext) {
        owner = mainContext;
    }

    @Override
    public void success(ACOTAUpgradeInfo payLoad) {
            handleUpgradeInfo(payLoad);
    }

    public void handleUpgradeInfo(ACOTAUpgradeInfo payLoad)
    {
        owner.upgradeVersion = payLoad.getNewVersion();
        Log.i("OTAFilesController","obtain the upgrade version: "+owner.upgradeVersion);

        if(owner.isValidVersion(owner.upgradeVersion))
        {

            // The first listed file is always written as Image_A and the second as Image_B, so the
            // reply must list at least two files in that order.
            ACFileInfo fileA = payLoad.getFiles().get(0);
            ACFileInfo fileB = payLoad.getFiles().get(1);


            if(owner.isValidVersion(owner.fileVersion))
            {
                if(owner.fileVersion.equals(owner.upgradeVersion))
                {
                    Log.i("OTAFilesController","There is no need to downlaod files!");
                    owner.imageAReady = true;
                    owner.imageBReady = true;
                }
                else
                {
                    Log.i("OTAFilesController","The file version is not equal to the cloud version, begin download!");
                    owner.startDownload(fileA,true);
                    owner.startDownload(fileB,false);
                }

            }
            else
            {
                Log.i("OTAFilesController","The file version is not valid, begin download!");
                owner.startDownload(fileA,true);
                owner.startDownload(fileB,false);

            }

        }
        else
        {
            owner.fileVersion = "0-0-0";
            AppUtils.savePreference(OtaFilesController.appContext,OtaFilesController.VERSION_PREF_KEY,owner.fileVersion);
        }

    }

    @Override
    public void error(ACException e) {
       // A failed request only logs, leaving the stored version and ready flags as they were.
       Log.e("OTAFilesController","upgrade info error: " + e.toString());

    }
}
