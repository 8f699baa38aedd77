/*
 * Describes a POST request to the site's autologin endpoint that sends a token and asks for a JSON
 * login response, then parses the reply body into a JSONObject.
 */
package rsea.app.http;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import rsea.app.core.tools.WInfo;
import rsea.tool.http.resource.HttpBaseResource;
import rsea.tool.http.resource.ResourceInfo;

@ResourceInfo(method = "POST")
public class ResourceAutologin extends HttpBaseResource {
    private static final String TAG = "ResourceAutologin";

    public ResourceAutologin(String token) {
        req_url = WInfo.SITE_URL+"/autologin.do";
        addParameter("token",token);
        addParameter("__a","json");
        addParameter("exec","login");
        // Starts with an empty object so body() has something to return before any reply is
        // parsed.
        responseData = new JSONObject();
    }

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
    public HashMap<String, String> getReqHeaders() {
        HashMap<String, String> hash = new HashMap<>();
        hash.put("accept", "application/json;utf-8");
        hash.put("safeappRequest", new Date().toString());
        return hash;
    }

    @Override
    public void headerParsor(HttpURLConnection httpURLConnection) throws Exception {

    }

    @Override
    public void setParameter(String... strings) {

    }

}
