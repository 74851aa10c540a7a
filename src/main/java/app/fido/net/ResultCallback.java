/*
 * A callback for either a typed result or a failure code with a message.
 */
package app.fido.net;

public interface ResultCallback<T> {
    void onFailure(int code, String msg);

    void onSuccess(T object);
}
