/*
 * Base for a single HTTP exchange. A subclass sets req_url, adds parameters, may supply headers
 * and picks the charset. request() encodes the parameters in the order they were added and puts
 * them in the URL, except for POST, which sends them as a form body. It rejects statuses of 400
 * and above, then passes the connection to headerParsor and the body stream to parsor. It returns
 * 0 on success, an HTTP status of 400 or more, or -1 for any other failure.
 */
package rsea.tool.http.resource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 요청 리소스 기반 : 주소, 파라미터, 헤더를 가지고 응답을 직접 해석한다.
 * 요청 방식은 클래스의 {@link ResourceInfo} (없으면 GET)
 */
public abstract class HttpBaseResource {

    /**
     * Must be set before request() is called.
     */
    protected String req_url;
    protected JSONObject responseData;
    /**
     * When set, any failure calls parsor(null) and reports 0 unless that call throws, so parsor
     * must accept null.
     */
    protected boolean ignoreError = false;//실패해도 스트림 없이 해석하고 성공 처리

    /**
     * Insertion order fixes the query order; adding an existing key replaces its value but keeps
     * its position.
     */
    private Map<String, String> parameters = new LinkedHashMap<>();

    public abstract JSONObject body();

    protected abstract void parsor(InputStream inputStream) throws Exception;

    protected abstract String charSet();

    public abstract void headerParsor(HttpURLConnection httpURLConnection) throws Exception;

    public abstract void setParameter(String... strings);

    /**
     * Returns a new, empty map on each call; subclasses override it to add headers.
     */
    public HashMap<String, String> getReqHeaders() {
        return new HashMap<>();
    }

    public void addParameter(String key, String value) {
        parameters.put(key, value);
    }

    public void ap(String key, String value) {
        addParameter(key, value);
    }

    /**
     * Reads the whole body into memory and decodes it with charSet().
     */
    protected String copyString(InputStream inputStream) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toString(charSet());
    }

    /**
     * 요청을 보내고 응답을 parsor 로 해석한다. (RSHttp 가 작업 스레드에서 호출)
     *
     * @param timeout 연결/읽기 제한 시간 (ms)
     * @return 0 이면 성공, 아니면 HTTP 응답 코드 (응답이 없거나 해석 실패는 -1)
     */
    public int request(int timeout) {
        HttpURLConnection connection = null;
        int code = -1;
        try {
            // The annotation is @Inherited, so it can also come from a superclass.
            ResourceInfo info = getClass().getAnnotation(ResourceInfo.class);
            String method = info == null ? "GET" : info.method();
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                // A separator goes before every entry except the first: {a=1, b="x y"} gives
                // "a=1&b=x+y".
                if (query.length() > 0) query.append('&');
                query.append(URLEncoder.encode(entry.getKey(), charSet())).append('=')
                        .append(URLEncoder.encode(entry.getValue(), charSet()));
            }
            String url = req_url;
            if (!"POST".equals(method) && query.length() > 0)
                url += (url.contains("?") ? "&" : "?") + query;

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header : getReqHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                // Set after the custom headers, so it overrides any Content-Type they supply.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charSet());
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(query.toString().getBytes(charSet()));
                }
            }
            code = connection.getResponseCode();
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) throw new Exception("HTTP " + code);
            headerParsor(connection);
            try (InputStream in = connection.getInputStream()) {
                parsor(in);
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            // HTTP statuses of 400 and above are kept. Anything else becomes -1: a connect
            // failure, or a 200 whose parsing throws.
            if (code < HttpURLConnection.HTTP_BAD_REQUEST) code = -1;
            if (ignoreError) {
                try {
                    parsor(null);
                    return 0;
                } catch (Exception ignored) {
                }
            }
            return code;
        } finally {
            // Also runs after the parsor(null) fallback has returned.
            if (connection != null) connection.disconnect();
        }
    }
}
