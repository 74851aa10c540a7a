/*
 * Retrofit GET endpoint that takes the full URL per call and returns the body as a String.
 */
package app.fido.keystore;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface FacetService {
    @GET
    Call<String> fetchFacets(@Url String url);
}
