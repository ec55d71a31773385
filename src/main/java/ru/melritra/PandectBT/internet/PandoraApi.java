/*
 * Retrofit calls used by DownloadService: a firmware lookup by name against api/firmware, and a
 * GET of any absolute URL for the file itself.
 */
package ru.melritra.PandectBT.internet;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import ru.melritra.PandectBT.internet.entity.FirmwareInfo;

public interface PandoraApi {
    @GET
    @Streaming
    Call<ResponseBody> downloadFile(@Url String fileUrl);

    @GET("api/firmware")
    Call<FirmwareInfo> getFirmwareInfo(@Query("name") String name);
}
