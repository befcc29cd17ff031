package com.bradalin.service;

import java.util.ArrayList;
import java.util.List;

/**
 * Update check result: the old and new versions, the change log, the mode and the files to fetch.
 */
public class ACOTAUpgradeInfo {
    private String oldVersion;
    private String newVersion;
    private String upgradeLog;
    private long otaMode;
    private List<ACFileInfo> files;

    public ACOTAUpgradeInfo(String oldVersion, String newVersion, String upgradeLog) {
        // Defaults to mode 0 and a new empty list, so getFiles is never null for this form.
        this(oldVersion, newVersion, upgradeLog, 0L, new ArrayList<ACFileInfo>());
    }

    public ACOTAUpgradeInfo(String oldVersion, String newVersion, String upgradeLog, long otaMode, List<ACFileInfo> files) {
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
        this.upgradeLog = upgradeLog;
        this.otaMode = otaMode;
        // The list is stored as passed and not copied, so later changes by the caller show through
        // getFiles.
        this.files = files;
    }

    public String getOldVersion() {
        return oldVersion;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public List<ACFileInfo> getFiles() {
        return files;
    }
}
