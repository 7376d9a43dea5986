/*
 * Callback contract for delivering response byte arrays with a credential type, completion, error
 * text and integer status codes.
 */
package app.callbacks;

public interface StatusListener {
    void onResponse(byte[] bytes, byte[] bytes1, int credentialType);
    void onComplete();
    void onError(String message);
    void onStatus(int status);
}
