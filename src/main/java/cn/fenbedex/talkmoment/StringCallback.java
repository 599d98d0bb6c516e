package cn.fenbedex.talkmoment;

/**
 * Receives a string result, such as a web page event's answer.
 */
public interface StringCallback {
    void onResult(String result);
}
