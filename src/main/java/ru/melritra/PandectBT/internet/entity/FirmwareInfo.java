/*
 * Gson mapping of the firmware lookup response; url or version stays null when the JSON lacks it,
 * which DownloadService checks before downloading.
 */
package ru.melritra.PandectBT.internet.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FirmwareInfo {

    @SerializedName("url")
    @Expose
    private String url;
    @SerializedName("version")
    @Expose
    private String version;

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }
}
