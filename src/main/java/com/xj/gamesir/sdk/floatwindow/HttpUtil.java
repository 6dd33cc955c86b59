/*
 * Provides a blocking HTTP POST helper and a trust manager that defers certificate checks to the
 * platform's default X509TrustManager. Post opens a connection, writes the form body, and returns
 * the response body as one string, or an empty string on a non-200 status or an exception.
 * SystemTrustManager looks up and caches the platform trust manager on first use. useSystemTrust
 * installs a TLS context built on it as the default socket factory for every later
 * HttpsURLConnection in the process.
 */
package com.xj.gamesir.sdk.floatwindow;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpUtil {
    private static final String USER_AGENT = "xjappstore";

    /**
     * Timeouts are given in seconds and multiplied by 1000 for the connection API, so 5 means 5000
     * ms. This blocks the calling thread until a response or a timeout.
     */
    public static String Post(String urlString, String data,int connectTimeout, int readTimeout){
        URL url;
        String result = "";
        try {
            url = new URL(urlString);

            HttpURLConnection urlConnection = (HttpURLConnection) url
                    .openConnection();

            urlConnection.setConnectTimeout(connectTimeout*1000);
            urlConnection.setReadTimeout(readTimeout*1000);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("User-Agent", USER_AGENT);
            urlConnection.setRequestProperty("Charset", "UTF-8");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.addRequestProperty("encoding", "UTF-8");

            OutputStream outputStream = urlConnection.getOutputStream();
            // String.getBytes() with no argument encodes using the platform default charset,
            // regardless of the Charset headers set above.
            outputStream.write(data.getBytes());
            outputStream.flush();
            outputStream.close();

            // Reading the response code completes the request. Only HTTP 200 reads the body; any
            // other code leaves result as "".
            int responseCode = urlConnection.getResponseCode();
            Log.d("sdk","https code="+responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {


                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        urlConnection.getInputStream(), "UTF-8"));
                String line;
                // readLine strips line terminators, so a body of "a\nb" comes back as "ab".
                while ((line = reader.readLine()) != null)
                    result+=line;
                reader.close();
                Log.d("sdk",result);
            }
            else
            {
                Log.e("sdk","https return error code:"+responseCode);
            }
            return result;
        } catch (MalformedURLException e) {
            Log.e("sdk","https  error e1");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("sdk","https  error e2");
            e.printStackTrace();
        }catch (Exception e){
        Log.e("sdk","https  error e3");
        e.printStackTrace();
    }
        // Reached only after an exception. Any lines already appended before the failure are
        // returned, otherwise "".
        return result;

    }



    /**
     * 使用系统默认证书校验的TrustManager
     */
    private static class SystemTrustManager implements X509TrustManager {
        /**
         * An empty array returned by getAcceptedIssuers when no platform trust manager can be
         * obtained.
         */
        private static final X509Certificate[] acceptedIssuers = new X509Certificate[] {};
        private static TrustManager[] trustManagers;
        private static X509TrustManager platformTrustManager;

        /**
         * Synchronized lazy lookup, so concurrent first callers share one cached manager. The
         * first X509TrustManager found is kept, and later calls return it without touching the
         * factory again.
         */
        private static synchronized X509TrustManager getPlatformTrustManager() throws CertificateException {
            if (platformTrustManager == null) {
                try {
                    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // A null KeyStore makes the factory load the platform's default trust store.
                    factory.init((KeyStore) null);
                    for (TrustManager tm : factory.getTrustManagers()) {
                        if (tm instanceof X509TrustManager) {
                            platformTrustManager = (X509TrustManager) tm;
                            break;
                        }
                    }
                } catch (GeneralSecurityException e) {
                    throw new CertificateException(e);
                }
                // If the factory offers no X509TrustManager, the check fails instead of proceeding
                // with nothing.
                if (platformTrustManager == null) {
                    throw new CertificateException("No X509TrustManager available");
                }
            }
            return platformTrustManager;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            getPlatformTrustManager().checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            getPlatformTrustManager().checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            try {
                // Lookup failures are not propagated here, because this method cannot throw
                // CertificateException.
                return getPlatformTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                return acceptedIssuers;
            }
        }

        /**
         * The TrustManager array is built once and reused, but each call creates a new TLS
         * SSLContext.
         */
        public static void useSystemTrust() {
            if (trustManagers == null) {
                // 使用系统默认的证书校验
                trustManagers = new TrustManager[] { new SystemTrustManager() };
            }

            SSLContext context = null;
            try {
                context = SSLContext.getInstance("TLS");
                context.init(null, trustManagers, new SecureRandom());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }

            // Changes the process-wide default, so all HttpsURLConnections opened afterwards,
            // including those from Post, use this context.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        }
    }
}
