/*
 * Builds the OkHttp request for each Fetch download, taking the HTTP method and a JSON body from
 * the request extras rather than always sending a plain GET, then copying every request header
 * onto the builder.
 */
package com.alnerio;

import com.tonyodev.fetch2core.Downloader;
import com.tonyodev.fetch2okhttp.OkHttpDownloader;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.jetbrains.annotations.NotNull;

public class HttpDownloader extends OkHttpDownloader{

    HttpDownloader() {
        this(Downloader.FileDownloaderType.PARALLEL);
    }

    HttpDownloader(@NotNull Downloader.FileDownloaderType type) {
        super(type);
    }

    @NotNull
    @Override
    public Request onPreClientExecute(@NotNull OkHttpClient client, @NotNull Downloader.ServerRequest request) {
        // With no "method" extra, the request falls back to GET.
        String method = request.getExtras().getString("method", "GET");
        RequestBody body = null;
        // Only non-GET requests get a body, since OkHttp rejects a body on GET; a missing "body"
        // extra sends an empty JSON body.
        if (!"GET".equals(method)) {
            String requestData = request.getExtras().getString("body", "");
            body = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), requestData);
        }
        Request.Builder builder = new Request.Builder()
                .url(request.getUrl())
                .method(method, body);
        Map<String, String> headers = request.getHeaders();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }
}
