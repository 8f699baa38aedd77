/*
 * Builds JavaScript call strings and runs script inside a WebView.
 */
package rsea.app.core.tools;

import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ScriptTools {
    /**
     * name 자바스크립트 함수 명
     * args 송출 시 인자배열을 매개변수로 받습니다
     * */
    public static final String script(String name, String... args) {
        // Each argument is URL-encoded as UTF-8 and wrapped in single quotes, so the page must
        // decode it. For example script("f", "a b", "c") gives javascript:f('a+b','c'), and no
        // arguments give javascript:f().
        StringBuffer buffer = new StringBuffer();
        for(int i=0; i<args.length; i++) {
            buffer.append("'");
            try {
                buffer.append(URLEncoder.encode(args[i], "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            buffer.append("'");
            buffer.append(",");
        }
        // Drops the trailing comma left by the loop.
        if(buffer.length() != 0)
            buffer.deleteCharAt(buffer.length()-1);
        return "javascript:"+name+"("+buffer.toString()+")";
    }

    /**
     * The code runs only when the page has jQuery loaded. From KitKat the result reaches the
     * callback; earlier versions cannot return one, so the callback gets an empty string at once.
     */
    public static void eval(WebView webView, final String js, ValueCallback<String> callback) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            webView.evaluateJavascript("if(window.jQuery != undefined){"+js+"}", callback);
        } else {
            webView.loadUrl("javascript:if(window.jQuery != undefined){"+js+"}");
            if(callback != null) callback.onReceiveValue("");
        }
    }
    public static void eval(WebView webView, final String js) {
        eval(webView, js, null);
    }
}
