/*
 * Builds the Retrofit service that talks to the learning server. Each call to getLmsService
 * creates a fresh OkHttpClient and Retrofit. The client has fixed timeouts and an interceptor that
 * adds an MTI-Info header, built from the given Context, to every outgoing request. Basic-auth
 * credentials are added only when MtiVars.MTI_DEV_SERVER is set. Bodies come back as raw strings,
 * which is why every LmsService method returns Call<String>.
 */
package ru.edu.velmetia.mtimobile.rest;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import ru.edu.velmetia.mtimobile.other.Functions;
import ru.edu.velmetia.mtimobile.other.MtiVars;

public class ApiFactory {

    /**
     * Timeouts are in seconds: reads and writes may take up to 60, while opening a connection
     * gives up after 20.
     */
    private static final int TIMEOUT = 60;
    private static final int CONNECT_TIMEOUT = 20;
    private static final int WRITE_TIMEOUT = 60;

    private static OkHttpClient getClient (final Context context) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder ();
        clientBuilder
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                ;

        clientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                try {
                    // If building the info header throws, the exception is printed and the
                    // original request goes out without MTI-Info instead of failing the call.
                    request = request.newBuilder().addHeader("MTI-Info", Functions.getEncodedRequestInfo(context)).build();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return chain.proceed(request);
            }
        });

        if (MtiVars.MTI_DEV_SERVER) {
            // OkHttp asks the authenticator for a retry request after a 401 challenge; header()
            // replaces any earlier Authorization value, so the retry carries a single basic
            // credential.
            clientBuilder.authenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) throws IOException {
                    String credential = Credentials.basic("DEV_USERNAME", "DEV_PASSWORD");
                    return response.request().newBuilder().header("Authorization", credential).build();
                }
            });
        }

        return clientBuilder
                .build()
                ;
    }

    @NonNull
    public static LmsService getLmsService (Context context) {
        return getRetrofit(context).create(LmsService.class);
    }

    /**
     * The learning server every request of this factory goes to.
     */
    @NonNull
    public static String getBaseUrl() {
        return MtiVars.serverUrl(MtiVars.MTI_DEV_SERVER ? "https://dev-server.example/" : "https://server.example/");
    }

    @NonNull
    private static Retrofit getRetrofit (Context context) {
        Retrofit.Builder builder = new Retrofit.Builder
                ()
                .baseUrl(getBaseUrl())
                .addConverterFactory(ScalarsConverterFactory
                        .create())
                .client(getClient(context));

        return builder.build();
    }
}
