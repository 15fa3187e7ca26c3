/*
 * OkHttp interceptor that lets the request proceed, then rebuilds the response with its body
 * wrapped in ProgressResponseBody, so reading the body reports progress for the request URL.
 */
package com.ixmevo.eyesup;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

final class ProgressInterceptor implements Interceptor {

    /**
     * One shared instance, added to Glide's OkHttp client in EyesUpGlideModule.
     */
    public static final ProgressInterceptor instance = new ProgressInterceptor();

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {

        Request request = chain.request();
        Response response = chain.proceed(request);
        // A fresh dispatcher per response; its maps are static, so registrations made through the
        // companion still apply.
        EyesUpGlideModule.ProgressDispatcher progressDispatcher =
                new EyesUpGlideModule.ProgressDispatcher();
        if (response != null) {
            ResponseBody body = response.body();
            if (body != null) {
                Response.Builder builder = response.newBuilder();
                // This request URL's string form is the key under which listeners must be
                // registered.
                HttpUrl url = request.url();
                EyesUpGlideModule.ProgressResponseBody progressBody =
                        new EyesUpGlideModule.ProgressResponseBody(url, body, progressDispatcher);
                return builder.body(progressBody).build();
            }
        }

        return null;
    }

    private ProgressInterceptor() {

    }

}
