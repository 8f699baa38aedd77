/*
 * Fetches the app's Play Store details page with a GET request and extracts the published version
 * text. Any failure reports the installed version instead.
 */
package rsea.app.http;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import rsea.app.core.tools.WInfo;
import rsea.tool.http.resource.HttpBaseResource;
import rsea.tool.http.resource.ResourceInfo;

@ResourceInfo(method = "GET")
public class ResourceVER extends HttpBaseResource {
    private static final String TAG = "ResourceBase";
    private Context context;

    public ResourceVER(Context ctx) {
        this.context = ctx;
        String package_name = context.getPackageName();
        req_url = "https://play.google.com/store/apps/details";
        ignoreError = true;
        ap("id",package_name);
    }

    @Override
    public JSONObject body() {
        return responseData;
    }

    @Override
    protected void parsor(InputStream inputStream) throws Exception {
        responseData = new JSONObject();
        try{
            if(inputStream != null) {
                String data = this.copyString(inputStream);
                Document doc = Jsoup.parse(data);
                Elements _v = doc.select("div[itemprop='softwareVersion']");
                this.responseData.put("version", _v.text());
                return;
            }
            this.responseData.put("version", WInfo.getVersion(context));
        }catch(Exception e) {
            this.responseData.put("version", WInfo.getVersion(context));
        }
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
