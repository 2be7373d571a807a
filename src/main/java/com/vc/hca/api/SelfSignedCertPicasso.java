/*
 * Supplies one lazily built Picasso instance whose downloader fetches each image with an HTTP GET
 * through a SelfSignedCertHttpClient and decodes the body into a Bitmap. Only a 200 status yields
 * a Downloader.Response; any other status returns null.
 */
package com.vc.hca.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class SelfSignedCertPicasso {
    private static Picasso picasso = null;

    private static final String TAG = SelfSignedCertPicasso.class.getSimpleName();

    private SelfSignedCertPicasso() {

    }

    public static Picasso getImageLoader(Context context) {
        // The instance is built from the application context of the first call's context, so it
        // holds no activity, and later contexts are ignored.
        if (picasso == null) {
            final Context appContext = context.getApplicationContext();
            Picasso.Builder builder = new Picasso.Builder(appContext);
            // localCacheOnly is not checked, so each load builds a new client and goes to the
            // network.
            builder.downloader(new Downloader() {
                @Override
                public Response load(Uri uri, boolean localCacheOnly) throws IOException {
                    Response response = null;
                    Bitmap image = null;
                    Log.d(TAG, "download " + uri.toString());
                    HttpClient httpClient = new SelfSignedCertHttpClient(appContext);
                    HttpGet httpGet = new HttpGet(uri.toString());
                    HttpResponse picResponse = httpClient.execute(httpGet);
                    StatusLine statusLine = picResponse.getStatusLine();
                    // Any status other than 200 leaves the response null and no body is read.
                    if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                        InputStream inputStream = picResponse.getEntity().getContent();
                        image = BitmapFactory.decodeStream(inputStream);
                        // false marks the bitmap as not loaded from a cache.
                        response = new Downloader.Response(image, false);
                    }
                    return response;
                }

                @Override
                public void shutdown() {
                }
            });
            picasso = builder.build();
        }

        return picasso;

    }
}
