/*
 * Wraps Apache HttpClient for simple requests that return the response body as a single string.
 * Each call builds a fresh client. doGet and doHttpsGet read the body through responseToString and
 * pass network exceptions on to the caller. doPost sends form-encoded parameters and does not
 * throw: a non-200 status, a protocol error or an I/O error all yield a fixed JSON failure string.
 */
package utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.util.EntityUtils;

public class HttpConnection {

	boolean isConnectionEstablished = false;

	private Context context;

	public HttpConnection(Context ctx) {
		context = ctx;
	}

	public String doGet(String url) throws ClientProtocolException, IOException {

		HttpGet getRequest = new HttpGet(url);
		HttpClient client = new DefaultHttpClient();

		// The status code is not checked here, so an error page's body is returned like a normal
		// one.
		return responseToString(client.execute(getRequest), "UTF-8");
	}

	private static String responseToString(HttpResponse httpResponse, String encodeType)
			throws IllegalStateException, IOException {
		StringBuilder response = new StringBuilder();

		String aLine;
		InputStream is = httpResponse.getEntity().getContent();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, encodeType));
		// readLine strips line terminators, so a body "a\nb" comes back as "ab".
		while ((aLine = reader.readLine()) != null) {
			response.append(aLine);
		}
		reader.close();

		return response.toString();
	}

	/*
	 * Sends a POST request over HTTPS
	 */
	public String doHttpsGet(String url) throws ClientProtocolException, IOException {

		HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

		DefaultHttpClient client = new DefaultHttpClient();

		SchemeRegistry registry = new SchemeRegistry();
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		// The cast holds because the browser-compatible verifier constant is an
		// X509HostnameVerifier.
		socketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
		registry.register(new Scheme("https", socketFactory, 443));
		// Only "https" on port 443 is registered, so this client can serve only https URLs.
		SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
		// The second client reuses the first client's parameters but uses the custom connection
		// manager.
		DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());

		HttpPost httpPost = new HttpPost(url);

		return responseToString(httpClient.execute(httpPost), "UTF-8");
	}

	/*
	 * Do HTTP Post
	 */
	public String doPost(String url, ArrayList<NameValuePair> postParameters) {

		// Create a new HttpClient and Post Header
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);

		String responseString;

		try {

			httppost.setEntity(new UrlEncodedFormEntity(postParameters));

			HttpResponse response = httpclient.execute(httppost);
			HttpEntity r_entity = response.getEntity();
			int statusCode = response.getStatusLine().getStatusCode();
			// Get Response Log Status
			Log.d("http-statuscode", statusCode + "");
			// Only exactly 200 counts as success; any other status, including other 2xx codes,
			// takes the failure branch.
			if (statusCode == HttpStatus.SC_OK) {
				responseString = EntityUtils.toString(r_entity);
				Log.d("http-response", responseString);

			} else {

				// The failure body has the same JSON shape in every failure branch, so callers can
				// parse a success and a failure the same way.
				responseString = "{\"response\":\"false\"}";
			}

		} catch (ClientProtocolException e) {
			responseString = "{\"response\":\"false\"}";
		} catch (IOException e) {
			responseString = "{\"response\":\"false\"}";
		}

		return responseString;
	}

}
