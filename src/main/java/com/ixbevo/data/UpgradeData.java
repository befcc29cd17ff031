/*
 * Holds release details for an app upgrade: a name, version strings, a changelog, an update time,
 * several URL fields and a nested BinaryInfo with a size. Fields are set one at a time through
 * setters and read back unchanged. Nothing here compares versions or chooses a URL.
 */
package com.ixbevo.data;

import com.ixbevo.net.JsonObject;

@JsonObject
public class UpgradeData{
    private String name;
    private String version;
    private String changelog;
    /**
     * Kept as an int in whatever unit the source supplies; setUpdatedAt and getUpdatedAt are
     * camel-case names for this snake-case field.
     */
    private int updated_at;

    private String versionShort;
    private String build;
    /**
     * installUrl and install_url are separate fields with separate accessors, the latter reached
     * through setInstallUrlSnake and getInstallUrlSnake, so setting one leaves the other
     * unchanged.
     */
    private String installUrl;
    private String install_url;
    private String direct_install_url;
    private String update_url;
    /**
     * Null until setBinary runs, and toString then prints null for it.
     */
    private BinaryInfo binary;

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setChangelog(String changelog) {
        this.changelog = changelog;
    }

    public void setUpdatedAt(int updatedAt) {
        this.updated_at = updatedAt;
    }

    public void setVersionShort(String versionShort) {
        this.versionShort = versionShort;
    }

    public void setBuild(String build) {
        this.build = build;
    }

    public void setInstallUrl(String installUrl) {
        this.installUrl = installUrl;
    }

    public void setInstallUrlSnake(String install_url) {
        this.install_url = install_url;
    }

    public void setDirectInstallUrl(String direct_install_url) {
        this.direct_install_url = direct_install_url;
    }

    public void setUpdateUrl(String update_url) {
        this.update_url = update_url;
    }

    public void setBinary(BinaryInfo binary) {
        this.binary = binary;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getChangelog() {
        return changelog;
    }

    public int getUpdatedAt() {
        return updated_at;
    }

    public String getVersionShort() {
        return versionShort;
    }

    public String getBuild() {
        return build;
    }

    public String getInstallUrl() {
        return installUrl;
    }

    public String getInstallUrlSnake() {
        return install_url;
    }

    public String getDirectInstallUrl() {
        return direct_install_url;
    }

    public String getUpdateUrl() {
        return update_url;
    }

    public BinaryInfo getBinary() {
        return binary;
    }

    /**
     * BinaryInfo has no toString of its own, so the binary part shows Object's default
     * class-and-hash form.
     */
    @Override
    public String toString() {
        return "UpgradeData{" +
                "name='" + name + '\'' +
                ", version='" + version + '\'' +
                ", changelog='" + changelog + '\'' +
                ", updated_at=" + updated_at +
                ", versionShort='" + versionShort + '\'' +
                ", build='" + build + '\'' +
                ", installUrl='" + installUrl + '\'' +
                ", install_url='" + install_url + '\'' +
                ", direct_install_url='" + direct_install_url + '\'' +
                ", update_url='" + update_url + '\'' +
                ", binary=" + binary +
                '}';
    }

    /**
     * Static nested holder for the binary's size, so it can be created without an UpgradeData
     * instance.
     */
    public static class BinaryInfo {
        private int size;

        public void setSize(int size) {
            this.size = size;
        }

        public int getSize() {
            return size;
        }

    }
}
