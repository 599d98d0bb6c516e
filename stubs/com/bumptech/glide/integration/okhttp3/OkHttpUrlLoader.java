// Stand-in for Glide's OkHttp3 integration, com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
// (outside image library): fetches image URLs through an OkHttp client.
package com.bumptech.glide.integration.okhttp3;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import unnamed.ImageUrl;

public class OkHttpUrlLoader {
    private final Call.Factory client;

    public OkHttpUrlLoader(Call.Factory client) {
        this.client = client;
    }

    /** The response body of a GET of the URL; a status other than 2xx is an IOException. */
    public InputStream open(ImageUrl url) throws IOException {
        Response response = client.newCall(new Request.Builder().url(url.toStringUrl()).build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Request failed with status code: " + response.code());
        }
        return response.body().byteStream();
    }

    /** What an AppImageModule registers for ImageUrl models. */
    public static class Factory {
        private final Call.Factory client;

        public Factory(Call.Factory client) {
            this.client = client;
        }

        public OkHttpUrlLoader build() {
            return new OkHttpUrlLoader(client);
        }
    }
}
