/*
 * Static helpers for the UAF client: mapping an intent's request type to its result type,
 * downloading a trusted-facets list, checking a facet ID against such a list, and computing this
 * app's own facet ID. fetchTrustedFacets resets fetchAttempts and starts requestTrustedFacets.
 * That method builds a Retrofit service on a background thread, stores it in
 * AsmHelper.facetService, and enqueues the fetch with a FacetCallback wrapping a FacetFetchHolder
 * and a FacetFetcher, which carry the context and the TrustedFacetsCallback. The facet callbacks
 * then pass the downloaded JSON to isFacetTrusted.
 */
package fido.client;

import app.logging.core.LogManager;
import app.fido.client.AsmHelper;
import app.fido.keystore.FacetCallback;
import app.fido.keystore.FacetService;
import app.fido.keystore.Json;
import app.fido.keystore.ResultCallback;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import com.miterio.cgfido_flutter.RpServerManager;
import com.miterio.fidouaf.client.msgs.UAFIntentType;
import com.miterio.fidouaf.client.msgs.facets.TrustedFacets;
import com.miterio.fidouaf.client.msgs.facets.TrustedFacetsList;
import com.miterio.fidouaf.general.msgs.Version;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class FidoClientUtil {
    /**
     * A static counter shared across all fetches. fetchTrustedFacets sets it back to 0 before each
     * new fetch, so fetches running at the same time share one value.
     */
    public static int fetchAttempts = 0;

    /**
     * Maps the UAFIntentType extra to the result type to answer with: UAF_OPERATION gives
     * UAF_OPERATION_RESULT, CHECK_POLICY gives CHECK_POLICY_RESULT, DISCOVER gives
     * DISCOVER_RESULT, and any other value gives null.
     */
    public static UAFIntentType parseUafIntentType(Intent requestIntent) {
        UAFIntentType intentType = null;
        String requestType = requestIntent.getStringExtra("UAFIntentType");
        switch (requestType) {
            case "UAF_OPERATION":
                intentType = UAFIntentType.UAF_OPERATION_RESULT;
                break;
            case "CHECK_POLICY":
                intentType = UAFIntentType.CHECK_POLICY_RESULT;
                break;
            case "DISCOVER":
                intentType = UAFIntentType.DISCOVER_RESULT;
                break;
            default:
                intentType = null;
                break;
        }

        return intentType;
    }

    /**
     * Entry point for a fresh fetch; calling requestTrustedFacets directly skips the reset of
     * fetchAttempts.
     */
    public static void fetchTrustedFacets(String trustedFacetsUrl, Context context, TrustedFacetsCallback callback) {
        fetchAttempts = 0;
        requestTrustedFacets(trustedFacetsUrl, context, callback);
    }

    /**
     * Returns at once; the outcome reaches the callback later, through the enqueued call.
     */
    public static void requestTrustedFacets(String startUrl, final Context appContext, final TrustedFacetsCallback callback) {
        Log.w("ClientUtil", "Get TrustedFacetList from: " + startUrl);
        // Runs off the caller's thread, and each call creates its own single-thread executor,
        // shut down once its one task has run.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                LogManager.debug("getTrustedFacetsAsync: " + startUrl);
                Retrofit.Builder retrofitBuilder = new Retrofit.Builder().addConverterFactory(new RpServerManager.ToStringConverterFactory())
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create())
                        .baseUrl("https://google.com/");
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                // getIdentifier returns 0 when the app has no raw resource of that name, and the
                // client then keeps the default system trust.
                int resourceId = appContext.getResources().getIdentifier("cg_fido_client_ca_cert", "raw", appContext.getPackageName());
                if (resourceId != 0) {
                    LogManager.info("set trust ca cert");

                    try {
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        InputStream caInput = appContext.getResources().openRawResource(resourceId);

                        Certificate ca;
                        try {
                            ca = cf.generateCertificate(caInput);
                        } finally {
                            caInput.close();
                        }

                        String keyStoreType = KeyStore.getDefaultType();
                        // The key store starts empty and holds only this certificate, so the
                        // client trusts only servers whose chain leads to that CA, instead of the
                        // system roots.
                        KeyStore trustKeyStore = KeyStore.getInstance(keyStoreType);
                        trustKeyStore.load(null, null);
                        trustKeyStore.setCertificateEntry("cg_fido_client_ca", ca);
                        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                        tmf.init(trustKeyStore);
                        SSLContext sslContext = SSLContext.getInstance("TLS");
                        sslContext.init(null, tmf.getTrustManagers(), null);
                        // The first trust manager is cast to X509TrustManager, which OkHttp needs
                        // together with the socket factory.
                        clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager)tmf.getTrustManagers()[0]);
                    } catch (Exception e) {
                        // Any failure while loading the certificate is logged, and the builder
                        // keeps its default trust settings.
                        LogManager.error("set trust ca cert fail: " + e.getMessage());
                    }
                } else {
                    LogManager.info("trust ca cert not set");
                }

                // Each timeout is 30 seconds, and the HTTP client returns a redirect response
                // instead of following it.
                clientBuilder.connectTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).followRedirects(false);
                // Replaces the shared AsmHelper.facetService on every fetch.
                AsmHelper.facetService = retrofitBuilder.client(clientBuilder.build()).build().create(FacetService.class);
                ResultCallback resultCallback = new FacetFetchHolder(new FacetFetcher(appContext, callback));
                AsmHelper.facetService.fetchFacets(startUrl).enqueue(new FacetCallback(resultCallback));
            }
        });
        executor.shutdown();
    }

    public static boolean isFacetTrusted(String trustedFacetsJson, Version version, String facetId) {
        try {
            LogManager.debug("trustedFacetsJson: " + trustedFacetsJson);
            LogManager.debug("facetId: " + facetId);
            // Gson returns null for empty input; that case is replaced by an empty list so the
            // method returns false instead of failing.
            TrustedFacetsList trustedFacetsList = Json.gson.fromJson(trustedFacetsJson, TrustedFacetsList.class);
            if (trustedFacetsList == null) {
                trustedFacetsList = new TrustedFacetsList();
                trustedFacetsList.trustedFacets = Collections.emptyList();
            }

            LogManager.debug("TrustedFacetsList: " + Json.gson.toJson(trustedFacetsList));
            ArrayList<TrustedFacets> filteredTrustedFacets = new ArrayList<TrustedFacets>();

            // Only entries whose major and minor versions both equal the requested version are
            // kept. With version 1.0, an entry for 1.1 is ignored even if it lists the facet.
            for (TrustedFacets theFacet : trustedFacetsList.trustedFacets) {
                LogManager.debug("trustedFacets candidate: " + Json.gson.toJson(theFacet));
                LogManager.debug("trustedFacets candidate: " + theFacet.version.major + " " + theFacet.version.minor);
                if (theFacet.version.major.equals(version.major) && theFacet.version.minor.equals(version.minor)) {
                    filteredTrustedFacets.add(theFacet);
                }
            }

            LogManager.debug("filteredTrustedFacets: " + Json.gson.toJson(filteredTrustedFacets));

            // The facet must appear exactly in an ids list; the comparison is plain string
            // equality.
            for (TrustedFacets theFacet : filteredTrustedFacets) {
                if (theFacet.ids.contains(facetId)) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            // Malformed JSON, or an entry with no version or ids list, ends here and is reported
            // as untrusted.
            Log.w("ClientUtil", "FacetId could not be validated", e);
            return false;
        }
    }

    // Facet ID is the SHA-1 hash of the APK signing certificate
    public static String getFacetID(Context context) {
        try {
            // Only the first signing certificate is used.
            byte[] cert = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
            ByteArrayInputStream input = new ByteArrayInputStream(cert);
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            X509Certificate certificate = (X509Certificate) cf.generateCertificate(input);
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] certHash = md.digest(certificate.getEncoded());
            // The 20-byte SHA-1 digest is Base64-encoded with the standard alphabet, no padding
            // and no line break, which gives 27 characters after the android:apk-key-hash: prefix.
            return "android:apk-key-hash:" + Base64.encodeToString(certHash, Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            nameNotFoundException.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Reached only when one of the three caught exceptions occurred, so callers get null
        // instead of an ID.
        return null;
    }

    /**
     * Implemented by the registration, authentication and deregistration facet callbacks.
     * onSuccess receives the downloaded trusted-facets JSON, and onFailure receives an error
     * message.
     */
    public interface TrustedFacetsCallback {
        void onSuccess(String result);

        void onFailure(String errorMessage);
    }

    /**
     * One fetch of a trusted facets url: the context it runs with and the callback told of its
     * outcome, kept for the redirects FacetCallback follows.
     */
    public static class FacetFetcher {
        public final Context context;
        public final TrustedFacetsCallback trustedFacetsCallback;

        public FacetFetcher(Context context, TrustedFacetsCallback trustedFacetsCallback) {
            this.context = context;
            this.trustedFacetsCallback = trustedFacetsCallback;
        }
    }

    /**
     * The ResultCallback FacetCallback takes; it reads the fetch from fetcher.
     */
    public static class FacetFetchHolder implements ResultCallback<String> {
        public final FacetFetcher fetcher;

        public FacetFetchHolder(FacetFetcher fetcher) {
            this.fetcher = fetcher;
        }
    }
}
