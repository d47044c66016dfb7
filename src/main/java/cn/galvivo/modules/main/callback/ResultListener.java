/*
 * Callbacks that deliver results keyed by one or two strings, plus an error message and a final
 * response string.
 */
package cn.galvivo.modules.main.callback;

public interface ResultListener {
    void onResult(String key,String value);

    void onResultDetail(String key,String id,String value);

    void onResultFull(String key, String key2, String val, String id);

    void onError(String error);

    void onFinish(String response);
}
