/*
 * Builds one OkHttp request from queued state and runs it synchronously. It returns the response
 * body as a string, or null for a malformed URL, an unsuccessful status or any exception. The
 * method is fixed in the constructor; addHeader and addBodyParameter queue headers and form
 * fields, and start hands them to getRequest. Each request gets an MTI-Info header from
 * Functions.getEncodedRequestInfo and a URL mapped through MtiVars.serverUrl. start blocks its
 * calling thread until the exchange ends.
 */
package ru.edu.velmetia.mtimobile.other;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONException;

public class BaseRequest {
    private Context context;

    /**
     * Name and value pair, fixed at construction, used for both the queued headers and the queued
     * form fields.
     */
    private class NameValue
    {
        public NameValue(String name, String value){
            this._name = name;
            this._value = value;
        }
        public String getName(){
            return this._name;
        }
        public String getValue(){
            return this._value;
        }

        private String _name;
        private String _value;
    }

    private OkHttpClient client;

    public static final int GET = 1;
    public static final int POST = 2;

    private int requestType = GET;
    private int _connectionTimeout = 10000;

    private ArrayList<NameValue> headersArrayList = new ArrayList<NameValue>();
    private ArrayList<String> bodyNamesArrayList;
    private ArrayList<String> bodyValuesArrayList;

    private ArrayList<NameValue> bodyNameValuesArrayList = new ArrayList<NameValue>();

    public BaseRequest(Context context){
        this.context = context;
    }

    public BaseRequest(Context context, int requestType){
        this.requestType = requestType;
        this.context = context;
    }

    public String start(String url) {

        try {
            // Parsing only rejects a malformed url early with null. The parsed URI is thrown away,
            // and the request is built from MtiVars.serverUrl(url) instead.
            new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        // With MtiVars.MTI_DEV_SERVER set, OkHttp calls this authenticator after a 401 challenge
        // and retries the same request with a Basic Authorization header.
        if(MtiVars.MTI_DEV_SERVER) {
            httpClientBuilder.authenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) throws IOException {
                    String credential = Credentials.basic("<dev-username>", "<dev-password>");
                    return response.request().newBuilder().header("Authorization", credential).build();
                }
            });
        }
        client = httpClientBuilder.build();
        String result = null;
        try {
            Request request = getRequest(url, requestType);
            Response response = client.newCall(request).execute();
            // The body is read before the status check, so an unsuccessful response is fully read
            // and start still returns null.
            result = response.body().string();

            if(!response.isSuccessful())
                return null;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any exception from building or running the request is printed, and result stays null.
        return result;
    }

    private Request getRequest(String url, int requestType) throws JSONException, UnsupportedEncodingException {
        Request.Builder builder = new Request.Builder();
        builder.url(MtiVars.serverUrl(url));
        builder.header("MTI-Info", Functions.getEncodedRequestInfo(context));
        // header() replaces earlier values of the same name. For duplicate queued names the last
        // one wins, and a queued MTI-Info overrides the computed one.
        for (int i=0;i<this.headersArrayList.size();i++) {
            builder.header(this.headersArrayList.get(i).getName(), this.headersArrayList.get(i).getValue());
        }
        // A POST with no body parameters is sent with an empty form body, so it stays a POST.
        if (requestType == POST) {
            if (this.bodyNameValuesArrayList.size() > 0){
                // POST
                FormBody.Builder postDataBuilder = new FormBody.Builder();
                for (NameValue nValue: this.bodyNameValuesArrayList) {
                    postDataBuilder.add(nValue.getName(), nValue.getValue());
                }
                builder.post(postDataBuilder.build());
            } else {
                builder.post(new FormBody.Builder().build());
            }
        }
        // Request.Builder defaults to GET, so any type other than POST sends a GET and ignores the
        // queued body fields.
        return builder.build();
    }

    public void addHeader(String name, String value){
        NameValue nValue = new NameValue(name, value);
        this.headersArrayList.add(nValue);
    }

    /**
     * Fields keep insertion order and duplicate names are each sent; they are used only for POST.
     */
    public void addBodyParameter(String name, String value){
        NameValue nValue = new NameValue(name, value);
        this.bodyNameValuesArrayList.add(nValue);
    }

    /**
     * URL-encodes each name and value as UTF-8 and joins them as name=value with &. For example,
     * (a, 1) and (q, x y) give a=1&q=x+y, and an empty list gives an empty string.
     */
    private String getBody(List<NameValue> params)
            throws UnsupportedEncodingException {

        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (NameValue pair : params)
        {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }
}
