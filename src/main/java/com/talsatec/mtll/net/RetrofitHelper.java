/*
 * Builds two ApiService instances once, in the static initializer, and hands them out by timeout
 * choice: one on an OkHttp client with the library's default timeouts and one with longer ones.
 * Both share the base URL, the Gson instance from GsonUtil, and a callback executor that posts
 * results to the main looper, so onResponse code may touch views directly. The public
 * createRetrofit overload applies the same setup to another base URL. The remaining helpers build
 * multipart request bodies and a host-name verifier that matches against a fixed list.
 */
package com.talsatec.mtll.net;

import com.google.gson.Gson;
import com.talsatec.mtll.utils.GsonUtil;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit使用帮助类
 */
public class RetrofitHelper {

    /**
     * Set once in the static block and never reassigned in this class.
     */
    private static volatile ApiService apiServiceNormal = null;
    private static volatile ApiService apiServiceLongTImeout = null;

    /**
     * Answers are handed to the main thread, as Retrofit does by itself on a device; named here because under a
     * JVM host (Robolectric) Retrofit would otherwise call back on OkHttp's threads.
     */
    private static final Executor MAIN_THREAD = new Executor() {
        // Bound to the main looper when the class loads, so posted callbacks run on the UI thread
        // whichever thread loaded the class.
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    static {
        // Runs once at class load, so the first getService call has already paid for building both
        // clients.
        if (apiServiceNormal == null) {
            apiServiceNormal = createRetrofit(false).create(ApiService.class);
        }

        if (apiServiceLongTImeout == null) {
            apiServiceLongTImeout = createRetrofit(true).create(ApiService.class);
        }
    }

    private static Retrofit createRetrofit(boolean isLongTImeout) {
        return new Retrofit.Builder()
                .baseUrl(UrlConfig.RequestUrl.BASE_URL)
                .client(createHttpClient(isLongTImeout))
                .addConverterFactory(GsonConverterFactory.create(createGson()))
                .callbackExecutor(MAIN_THREAD)
                .build();
    }

    /**
     * Each call builds a fresh OkHttpClient that shares nothing with the cached services.
     * Retrofit's builder rejects a baseUrl whose path does not end in '/'.
     */
    public static Retrofit createRetrofit(boolean isLongTImeout, String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(createHttpClient(isLongTImeout))
                .addConverterFactory(GsonConverterFactory.create(createGson()))
                .callbackExecutor(MAIN_THREAD)
                .build();
    }

    private static Gson createGson() {
        return GsonUtil.getInstance();
    }

    public static ApiService getService() {
        return getService(false);
    }

    /**
     * false returns the default-timeout service; true returns the one with 10 s connect and write
     * timeouts and a 60 s read timeout.
     */
    public static ApiService getService(boolean isLongTimeout) {
        return isLongTimeout ? apiServiceLongTImeout : apiServiceNormal;
    }

    private static OkHttpClient.Builder createHttpClientBuilder() {
        MyHttpInterceptor loggingInterceptor = new MyHttpInterceptor();
        loggingInterceptor.setLevel(MyHttpInterceptor.Level.NONE);
        // With retryOnConnectionFailure on, OkHttp may retry a request after some connection
        // problems, so a POST can reach the server more than once.
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder().retryOnConnectionFailure(true);
        httpClientBuilder.addInterceptor(loggingInterceptor);
        return httpClientBuilder;
    }

    private static OkHttpClient createHttpClient(boolean isLongTImeout) {
        OkHttpClient.Builder httpBuilder = createHttpClientBuilder();
        // Without the flag OkHttp's defaults apply; with it, connect and write wait 10 s and a
        // read may take up to 60 s.
        if (isLongTImeout) {
            httpBuilder.writeTimeout(10, TimeUnit.SECONDS).connectTimeout(10, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS);
        }
        return httpBuilder.build();
    }

    /**
     * Sends the whole file as a form part named "file" under the file's own name. OkHttp reads the
     * file when the request is written, not when this part is built.
     */
    public static MultipartBody.Part createMultipart4Upload(File file) {
        // 为file建立RequestBody实例
        RequestBody requestFile =
                RequestBody.create(MediaType.parse("application/otcet-stream"), file);

        // MultipartBody.Part借助文件名完成最终的上传
        MultipartBody.Part multiPart =
                MultipartBody.Part.createFormData("file", file.getName(), requestFile);

        return multiPart;
    }

    /**
     * Plain-string part for multipart requests, such as a text field sent next to the part from
     * createMultipart4Upload.
     */
    public static RequestBody createRequestBody(String str) {
        return RequestBody.create(MediaType.parse("multipart/form-data"), str);
    }

    /**
     * Accepts a host only when it equals one of hostUrls, ignoring case. With {"a.example"},
     * "A.EXAMPLE" passes and "b.example" fails, and an empty array rejects every host.
     */
    protected static HostnameVerifier getHostnameVerifier(final String[] hostUrls) {
        HostnameVerifier TRUSTED_VERIFIER = new HostnameVerifier() {

            public boolean verify(String hostname, SSLSession sslsession) {
                boolean ret = false;
                for (String host : hostUrls) {
                    if (host.equalsIgnoreCase(hostname)) {
                        ret = true;
                    }
                }
                return ret;
            }
        };
        return TRUSTED_VERIFIER;
    }


}
