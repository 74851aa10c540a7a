/*
 * Empty generic marker type; FacetCallback casts its instance to FacetFetchHolder.
 */
package app.fido.keystore;

public interface ResultCallback<T> {

}
