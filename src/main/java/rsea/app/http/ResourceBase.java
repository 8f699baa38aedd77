/*
 * A general JSON resource with no URL, parameters or headers of its own. The reply body is parsed
 * as one JSON object and returned by body().
 */
package rsea.app.http;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

import rsea.tool.http.resource.HttpBaseResource;

public class ResourceBase extends HttpBaseResource {

    private static final String TAG = "ResourceBase";

    @Override
    public JSONObject body() {
        return responseData;
    }

    @Override
    protected void parsor(InputStream inputStream) throws Exception {
        String data = this.copyString(inputStream);
        this.responseData = new JSONObject(data);
    }

    @Override
    protected String charSet() {
        return "utf-8";
    }

    @Override
    public void headerParsor(HttpURLConnection httpURLConnection) throws Exception {

    }

    @Override
    public void setParameter(String... strings) {

    }

}
