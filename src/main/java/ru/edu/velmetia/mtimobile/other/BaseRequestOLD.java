/*
 * Sends one blocking request through HttpURLConnection and returns the whole body as text. It
 * returns null for a malformed URL, an unsupported scheme or a failed exchange. start picks
 * getHttpResponse or getHttpsResponse by scheme. Each path sets the method, the MTI-Info header,
 * the queued headers and the connect timeout, writes the form body for POST, then reads the reply
 * line by line. addHeader and addBodyParameter queue headers and fields in parallel lists. On
 * pre-Honeycomb devices the HTTPS path trusts a bundled certificate through getCustomSSLContext.
 */
package ru.edu.velmetia.mtimobile.other;

import android.content.Context;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;

public class BaseRequestOLD {
    private Context context;
	public class NameValue
	{
		public NameValue(String name, String value){
			this.name = name;
			this.value = value;
		}
		public String getName(){
			return this.name;
		}
		public String getValue(){
			return this.value;
		}
	    
	    private String name;    
		private String value;	
	}
	
	/**
	 * Only POST changes behavior; GET and any other requestType value send a GET.
	 */
	public static final int GET = 1;
	public static final int POST = 2;
	
	private int requestType = GET;
	/**
	 * Connect timeout in milliseconds, 10 seconds by default. It does not limit how long reading
	 * the response may take.
	 */
	private int _connectionTimeout = 10000;
	
	/**
	 * Names and values are matched by index and both stay null until the first addHeader.
	 * addHeader appends to both lists, so they keep the same length.
	 */
	private ArrayList<String> headersNamesArrayList;
	private ArrayList<String> headersValuesArrayList;
	
	private ArrayList<String> bodyNamesArrayList;
	private ArrayList<String> bodyValuesArrayList;
	
	public BaseRequestOLD(Context context){
		this.context = context;
	}
	
	public BaseRequestOLD(Context context, int requestType){		
		this.requestType = requestType;
		this.context = context;
	}
	
	public String start(String url) {
		URI uri = null;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return null;
		}
		
		if("http".equals(uri.getScheme()))
			return getHttpResponse(url);
		
		else if("https".equals(uri.getScheme()))
			return getHttpsResponse(url);
		
		else
			return null;
	}
	
	private String getHttpResponse(String url){
		URL url_value = null;
		String result = null;
		BufferedReader reader= null;
		HttpURLConnection urlConnection = null;
		
		try{			
			url_value = new URL (url);
			urlConnection = (HttpURLConnection) url_value.openConnection();
			
			if(requestType == POST){
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
			}
			else
				urlConnection.setRequestMethod("GET");
			
			try
			{
				// If the MTI-Info value cannot be built, the JSONException is printed and the
				// request goes on without that header.
				urlConnection.setRequestProperty("MTI-Info", Functions.getEncodedRequestInfo(this.context));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			// Queued headers are applied only when both lists exist, are nonempty and have equal
			// sizes. setRequestProperty replaces earlier values, so a later duplicate or a queued
			// MTI-Info wins.
			if(headersNamesArrayList != null && headersValuesArrayList != null)
				if(headersNamesArrayList.size() > 0 && headersNamesArrayList.size() == headersValuesArrayList.size()){
					for(int i = 0; i < headersNamesArrayList.size(); i++)
						urlConnection.setRequestProperty(headersNamesArrayList.get(i), headersValuesArrayList.get(i));
				}
			
			urlConnection.setConnectTimeout(_connectionTimeout);
						
			// With no queued fields, a POST is sent with no body at all.
			if(requestType == POST){
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				
				if(bodyNamesArrayList != null && bodyValuesArrayList != null)
					if(bodyNamesArrayList.size() > 0 && bodyNamesArrayList.size() == bodyValuesArrayList.size()){
						List<NameValue> nameValues = new ArrayList<BaseRequestOLD.NameValue>(bodyNamesArrayList.size());
						
						for(int i = 0; i < bodyNamesArrayList.size(); i++)
							nameValues.add(new NameValue(bodyNamesArrayList.get(i), bodyValuesArrayList.get(i)));
						
						// getOutputStream opens the connection and commits the headers, which is
						// why every property is set above. Closing the writer completes the body
						// before the response is read.
						OutputStream os = urlConnection.getOutputStream();
				        BufferedWriter writer = new BufferedWriter(
				                new OutputStreamWriter(os, "UTF-8"));
				        writer.write(getQuery(nameValues));
				        writer.flush();
				        writer.close();
				        os.close();
					}
			}
			
			urlConnection.connect();
			
			// For an error status such as 404, getInputStream throws an IOException, so the caller
			// gets null and not the error page.
			InputStream inputStream = urlConnection.getInputStream();
			StringBuffer buffer = new StringBuffer();
			// Decoding uses the platform default charset. readLine drops line endings and each
			// line gets \n back, so a body a\r\nb returns as a\nb\n.
			reader = new BufferedReader(
			        new InputStreamReader(inputStream));
			String line;
			
			while((line= reader.readLine()) != null){
			    buffer.append(line+"\n");
			}
				    
			result =  buffer.toString();
		}
		catch(IOException e){
			// Only IOException is caught on this path. A runtime exception still leaves start,
			// after the finally block disconnects.
			result = null;
		}
		finally
        {
            if (urlConnection != null)
            {
            	urlConnection.disconnect();
            }
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (final IOException e)
                {
                }
            }
        }
		
		return result;
	}
	
	private String getHttpsResponse(String url){
		URL url_value = null;
		String result = null;
		BufferedReader reader= null;
		HttpsURLConnection urlConnection = null;
		
		try{			
			url_value = new URL (url);
			
			urlConnection = (HttpsURLConnection) url_value.openConnection();
			
			// Below API 11 the connection uses the SSLContext from getCustomSSLContext when one
			// was built. On newer systems, or when that call returned null, the default socket
			// factory stays.
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
				SSLContext sslc = getCustomSSLContext(this.context);
				if(sslc != null)
					urlConnection.setSSLSocketFactory(sslc.getSocketFactory());
			}
			
			if(requestType == POST)
				urlConnection.setRequestMethod("POST");
			else
				urlConnection.setRequestMethod("GET");
			
			try
			{
				urlConnection.setRequestProperty("MTI-Info", Functions.getEncodedRequestInfo(this.context));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			if(headersNamesArrayList != null && headersValuesArrayList != null)
				if(headersNamesArrayList.size() > 0 && headersNamesArrayList.size() == headersValuesArrayList.size()){
					for(int i = 0; i < headersNamesArrayList.size(); i++)
						urlConnection.setRequestProperty(headersNamesArrayList.get(i), headersValuesArrayList.get(i));
				}
			
			urlConnection.setConnectTimeout(_connectionTimeout);
			
			if(requestType == POST){
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				
				if(bodyNamesArrayList != null && bodyValuesArrayList != null)
					if(bodyNamesArrayList.size() > 0 && bodyNamesArrayList.size() == bodyValuesArrayList.size()){
						List<NameValue> nameValues = new ArrayList<BaseRequestOLD.NameValue>(bodyNamesArrayList.size());
						
						for(int i = 0; i < bodyNamesArrayList.size(); i++)
							nameValues.add(new NameValue(bodyNamesArrayList.get(i), bodyValuesArrayList.get(i)));
						
						OutputStream os = urlConnection.getOutputStream();
				        BufferedWriter writer = new BufferedWriter(
				                new OutputStreamWriter(os, "UTF-8"));
				        writer.write(getQuery(nameValues));
				        writer.flush();
				        writer.close();
				        os.close();
					}
			}
			
			urlConnection.connect();
			
			InputStream inputStream = urlConnection.getInputStream();
			StringBuffer buffer = new StringBuffer();
			reader = new BufferedReader(
			        new InputStreamReader(inputStream));
			String line;
			
			while((line= reader.readLine()) != null){
			    buffer.append(line+"\n");
			}
				    
			result =  buffer.toString();
		}
		catch (SSLException e){
			e.printStackTrace();
		}
		catch(IOException e){
			e.printStackTrace();
			result = null;
		}
		catch (Exception e){
			e.printStackTrace();
			result = null;
		}
		finally
        {
            if (urlConnection != null)
            {
            	urlConnection.disconnect();
            }
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (final IOException e)
                {
                }
            }
        }
		
		return result;
	}
	
	/**
	 * Affects only later start calls. The value goes to setConnectTimeout, where 0 means waiting
	 * without limit.
	 */
	public void setConnectionTimeout(int connectionTimeout){
		this._connectionTimeout = connectionTimeout;
	}
	
	/**
	 * Creates each list on first use and appends to both, keeping names and values aligned.
	 * Duplicate names are kept, and the later value is the one applied.
	 */
	public void addHeader(String name, String value){
		if(headersNamesArrayList == null){
			headersNamesArrayList = new ArrayList<String>();
			headersNamesArrayList.add(name);
		}
		else
			headersNamesArrayList.add(name);
		
		if(headersValuesArrayList == null){
			headersValuesArrayList = new ArrayList<String>();
			headersValuesArrayList.add(value);
		}
		else
			headersValuesArrayList.add(value);
	}
	
	/**
	 * Duplicate names are kept and each is written, so (id, 1) then (id, 2) gives id=1&id=2 in a
	 * POST body.
	 */
	public void addBodyParameter(String name, String value){
		if(bodyNamesArrayList == null){
			bodyNamesArrayList = new ArrayList<String>();
			bodyNamesArrayList.add(name);
		}
		else
			bodyNamesArrayList.add(name);
		
		if(bodyValuesArrayList == null){
			bodyValuesArrayList = new ArrayList<String>();
			bodyValuesArrayList.add(value);
		}
		else
			bodyValuesArrayList.add(value);
	}
	
    /**
     * URL-encodes each name and value as UTF-8 and joins them as name=value with &. For example,
     * (q, x y) yields q=x+y, and an empty list yields an empty string.
     */
    private String getQuery(List<NameValue> params)
            throws UnsupportedEncodingException
    {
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
	
	/**
	 * Builds a TLS context whose trust comes only from one certificate read from the app's assets.
	 * It returns null if reading the file or setting up the keystore or context fails.
	 */
	public static SSLContext getCustomSSLContext(Context context){
		SSLContext sslC = null;
		try 
		{
			final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			final InputStream caInput = new BufferedInputStream(context.getAssets().open("comodo_secure.crt"));
			final Certificate certificate = certificateFactory.generateCertificate(caInput);
			caInput.close();
			
			// Create a KeyStore containing our trusted CAs
			final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading from null makes an empty keystore, so the asset certificate under alias ca
			// is its only entry.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", certificate);
			
			// Create a TrustManager that trusts the CAs in our KeyStore
			TrustManagerFactory tmf = 
				TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			
			// Each wrapper method forwards to this first trust manager unchanged, so trust
			// decisions come only from the keystore built above.
			final X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
			final TrustManager[] trustManagers = 
					new TrustManager[] { new X509TrustManager() {

						@Override
						public void checkClientTrusted(X509Certificate[] certs,
								String authType) throws CertificateException {
							defaultTrustManager.checkClientTrusted(certs, authType);
						}

						@Override
						public void checkServerTrusted(X509Certificate[] certs,
								String authType) throws CertificateException {
							defaultTrustManager.checkServerTrusted(certs, authType);
						}

						@Override
						public X509Certificate[] getAcceptedIssuers() {
							return defaultTrustManager.getAcceptedIssuers();
						}
					}};
			
			// Create an SSLContext that uses our TrustManager
			final SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustManagers, null);
			
			sslC = sslContext;
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return sslC;
	}
}
