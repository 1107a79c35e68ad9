/*
 * Builds the LmsService that the repository uses. On every call, getLmsService creates a new
 * Retrofit instance over a new OkHttpClient. That client adds an MTI-Info header carrying
 * clientInfo to each request. When MtiVars.MTI_DEV_SERVER is set, the client also answers
 * authentication challenges with basic credentials. The same flag picks which base address is
 * passed through MtiVars.serverUrl before Retrofit is built.
 */
package ru.edu.velmetia.mtimobile.v2.arch;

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
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import ru.edu.velmetia.mtimobile.other.MtiVars;

public class ApiFactory
{
    /**
     * All three values are in seconds: 20 to open a connection, and 60 each for writing the
     * request and reading the response.
     */
    private static final int CONNECT_TIMEOUT = 20;
    private static final int WRITE_TIMEOUT = 60;
    private static final int TIMEOUT = 60;

    private static OkHttpClient getClient(String clientInfo)
    {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS);

        builder.addInterceptor(new Interceptor()
        {
            @Override
            public Response intercept(Chain chain) throws IOException
            {
                Request request = chain.request();
                try
                {
                    // newBuilder copies the request, so the header goes only on the outgoing copy.
                    // If adding it throws, the exception is printed and the unchanged request
                    // proceeds without the header.
                    request = request.newBuilder()
                            .addHeader("MTI-Info", clientInfo)
                            .build();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                return chain.proceed(request);
            }
        });

        if (MtiVars.MTI_DEV_SERVER)
        {
            // OkHttp calls this after a 401 response and resends the request it returns. Here that
            // is the same request with a basic Authorization header, which replaces any earlier
            // value.
            builder.authenticator(new Authenticator()
            {
                @Override
                public Request authenticate(Route route, Response response) throws IOException
                {
                    String credential = Credentials.basic("user", "PASSWORD_PLACEHOLDER");

                    return response.request().newBuilder()
                            .header("Authorization", credential)
                            .build();
                }
            });
        }

        return builder.build();
    }

    private static @NonNull Retrofit getRetrofit(String clientInfo)
    {
        Retrofit.Builder builder = new Retrofit.Builder();

        if (MtiVars.MTI_DEV_SERVER)
            builder.baseUrl(MtiVars.serverUrl("https://dev.university.example/"));
        else
            builder.baseUrl(MtiVars.serverUrl("https://portal.university.example/"));

        // Order matters. Retrofit asks converters in the order they were added, so String results
        // such as Call<String> come back as raw text through the scalars converter, and other
        // types fall through to Gson.
        builder
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(getClient(clientInfo));

        return builder.build();
    }

    /**
     * Each call builds a new client and a new Retrofit instance, so a caller that wants one shared
     * service must keep the result, as LmsRepository does.
     */
    public static @NonNull LmsService getLmsService(String clientInfo)
    {
        return getRetrofit(clientInfo).create(LmsService.class);
    }
}
