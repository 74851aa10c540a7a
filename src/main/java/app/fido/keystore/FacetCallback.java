/*
 * Turns the Retrofit reply of a trusted facet list fetch into a success or failure on the trusted
 * facets callback, which it reaches through the FacetFetchHolder passed in as the result callback.
 * A 3xx reply is followed only when the redirect-authorized header allows it, a location header is
 * present and is an https URL, and the shared attempt counter is below five. Every branch except a
 * followed redirect makes exactly one callback call.
 */
package app.fido.keystore;

import app.logging.core.LogManager;

import java.util.Objects;

import fido.client.FidoClientUtil;
import fido.client.FidoClientUtil.FacetFetchHolder;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FacetCallback implements Callback<String> {
    /**
     * Both callbacks cast this to FacetFetchHolder, so it must be one at runtime.
     */
    public final ResultCallback callback;

    public FacetCallback(final ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(Call<String> call, Throwable t) {
        ((FacetFetchHolder)this.callback).fetcher.trustedFacetsCallback.onFailure("get facet fail: " + t.getMessage());
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        int code = response.code();
        String body = response.body();
        FacetFetchHolder holder = (FacetFetchHolder) this.callback;
        Objects.requireNonNull(holder);

        LogManager.debug("get facet : "+body);
        LogManager.debug("get facet : "+code);
        LogManager.debug("get facet : "+body);
        LogManager.debug("get facet : "+response.raw());
        LogManager.debug("get facet : "+response.headers());

        String redirectAuthorized = response.headers().get("FIDO-AppID-Redirect-Authorized");

        LogManager.debug("get facet : "+ redirectAuthorized);

        if (code >= 300 && code < 400) {
            LogManager.debug("get facet redirect: "+redirectAuthorized);
            // An absent header, or the literal text false or null, refuses the redirect; any other
            // value, e.g. true, allows it.
            if (redirectAuthorized == null || "false".equals(redirectAuthorized) || "null".equals(redirectAuthorized)) {
                holder.fetcher.trustedFacetsCallback.onFailure("appid redirect authorized header not correct: " + redirectAuthorized);
            } else if (FidoClientUtil.fetchAttempts < 5) {
                // The counter is static and shared across fetches. Each followed redirect adds
                // one, and once it reaches 5 the next 3xx ends in the max redirect failure.
                FidoClientUtil.fetchAttempts = FidoClientUtil.fetchAttempts + 1;
                String location = response.headers().get("location");
                LogManager.debug("appid redirect location: "+location);
                if (location == null || "".equals(location)) {
                    holder.fetcher.trustedFacetsCallback.onFailure("appid redirect location is not exist");
                } else if (!Json.isHttpsUrl(location)) {
                    holder.fetcher.trustedFacetsCallback.onFailure("appid redirect location is not https: " + location);
                } else {
                    // Restarts the fetch at the new location with the same context and callback,
                    // so the final outcome still reaches the original caller.
                    FidoClientUtil.requestTrustedFacets(location, holder.fetcher.context, holder.fetcher.trustedFacetsCallback);
                }
            } else {
                holder.fetcher.trustedFacetsCallback.onFailure("get Trusted Facet List fail, max redirect");
            }
        } else if (response.isSuccessful()) {
            // Only a 2xx reply reaches here; the body text is passed on as the facet list.
            holder.fetcher.trustedFacetsCallback.onSuccess(body);
        } else {
            holder.fetcher.trustedFacetsCallback.onFailure("get facet fail, server response code: " + code);
        }
    }
}
