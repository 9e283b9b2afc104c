// Stand-in for the Fetch download library's OkHttpDownloader: Fetch's download call, run through
// the real OkHttp.
package com.tonyodev.fetch2okhttp;

import com.tonyodev.fetch2core.Downloader;

import java.io.IOException;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpDownloader implements Downloader {
    protected final OkHttpClient client = new OkHttpClient();
    protected final FileDownloaderType fileDownloaderType;

    public OkHttpDownloader(FileDownloaderType fileDownloaderType) {
        this.fileDownloaderType = fileDownloaderType;
    }

    /**
     * Builds the HTTP request for a download: a GET with the request's headers.
     */
    public Request onPreClientExecute(OkHttpClient client, ServerRequest request) {
        Request.Builder builder = new Request.Builder().url(request.getUrl());
        for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    /**
     * What Fetch calls to download: the request from onPreClientExecute, run by the client.
     */
    public Response execute(ServerRequest request) throws IOException {
        return client.newCall(onPreClientExecute(client, request)).execute();
    }
}
