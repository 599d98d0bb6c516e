/*
 * Process-wide registry that maps an integer event type from a web page to a handler and returns
 * the handler's string answer. Events arrive either through onWebpageEvent, which page JavaScript
 * can call, or from a URL carrying a gt_webpageevent query value that WebPageEvent parses. destroy
 * empties the map and drops the singleton, so the next getInstance call builds a fresh bridge.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.fenbedex.talkmoment.StringCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * H5 与APP通信的分发器
 */

public class WebPageEventBridge {

    public static class WebPageEvent {

        public int type;
        public String data;

        public static WebPageEvent parseFromUrl(String s){
            if(s==null){
                return null;
            }

            int startIndex = s.indexOf("gt_webpageevent=");

            if(startIndex<0){
                return null;
            }

            // Everything after the marker is kept, including later query parameters; an encoded
            // value followed by &from=a fails the first parse, and the retry below keeps only the
            // text before '&' and URL-decodes it.
            s = s.substring(startIndex+"gt_webpageevent=".length());
            if(TextUtils.isEmpty(s)){
                return null;
            }

            WebPageEvent event = parseJson(s);
            if(event==null){
                int endIndex = s.indexOf('&');
                event = parseJson(Uri.decode(endIndex>=0 ? s.substring(0,endIndex) : s));
            }
            return event;
        }

        private static WebPageEvent parseJson(String s){
            try {
                JSONObject obj = new JSONObject(s);
                // type is read as a string and converted, so "3" gives 3; a missing key or
                // non-numeric text makes the whole parse return null.
                int type = Integer.parseInt(obj.getString("type"));
                String data = obj.getString("data");
                WebPageEvent event = new WebPageEvent();
                event.type = type;
                event.data = data;

                return event;
            }
            catch (Exception e){
                return null;
            }
        }
    }

    public interface WebPageEventHandler {
        public String handle(WebView webView,int type, String data);
    }

    private WebPageEventBridge(){

    }

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile WebPageEventBridge instance;

    public static WebPageEventBridge getInstance(){
        if(instance==null){
            synchronized (WebPageEventBridge.class){
                if(instance==null){
                    instance = new WebPageEventBridge();
                }
            }
        }
        return instance;
    }

    public static void destroy(){
        if(instance==null){
            return;
        }
        instance.clearHandlers();
    }

    private Map<Integer,WebPageEventHandler> handlers = new HashMap<>();

    protected boolean clearHandlers(){
        if(handlers!=null) {
            handlers.clear();
            handlers=null;
        }
        instance = null;
        return true;
    }

    /**
     * Page scripts supply no WebView, so handlers receive null for it on this path.
     */
    @JavascriptInterface public String onWebpageEvent(int type,String data){
        return dispatch(null, type, data);
    }

    public String dispatch(WebView webView,int type,String data){
        WebPageEventHandler handler = handlers.get(type);
        if(handler!=null){
            return handler.handle(webView, type, data);
        }

        // An unregistered type answers with an empty string rather than null.
        return "";
    }

    public boolean dispatchFromUrl(WebView webView, String url, StringCallback resultHandler){
        WebPageEvent event = WebPageEvent.parseFromUrl(url);
        if(event==null){
            return false;
        }

        String result = dispatch(webView,event.type,event.data);
        if(resultHandler!=null){
            resultHandler.onResult(result);
        }

        return true;
    }
}
