/*
 * Wraps one DefaultHttpClient built on a thread-safe connection manager, so concurrent callers can
 * share a single instance. easyGet is the only request path: it signs a GET with the caller's
 * OAuth consumer, executes it, reads the whole body as UTF-8, and turns the status into either the
 * body or an MFMHttpClientException. OAuth signing errors and I/O errors are rewrapped with their
 * message only.
 */
package oz.mfm.core.net;

import java.io.IOException;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import oz.mfm.core.exception.MFMHttpClientException;

/**
 * The app's one http client, shared by the UI, the playback service and the loaders. Requests are
 * signed with the given OAuth consumer. A 401 answer throws error code 1 (the access key is no
 * longer valid); any other failure throws error code 0.
 */
public class HttpClientAdapter {
	/**
	 * Built once in the constructor and reused by every easyGet call; the thread-safe manager lets
	 * several threads run requests on it at the same time.
	 */
	DefaultHttpClient mClient;

	public HttpClientAdapter() throws MFMHttpClientException {
		HttpParams params = new BasicHttpParams();
		SchemeRegistry registry = new SchemeRegistry();
		// Only the plain http scheme on port 80 is registered with this client.
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		mClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}

	public String easyGet(CommonsHttpOAuthConsumer consumer, String url) throws MFMHttpClientException {
		try {
			HttpGet get = new HttpGet(url);
			consumer.sign(get);
			HttpResponse response = mClient.execute(get);
			int status = response.getStatusLine().getStatusCode();
			// The body is read before the status is checked, so both error cases below can carry
			// the server's text; reading it also consumes the entity.
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (status == 401)
				throw new MFMHttpClientException(body, 1);
			// Integer division keeps any 2xx status: 204 / 100 = 2 returns the body, while 302 /
			// 100 = 3 throws with a message such as "302 <body>".
			if (status / 100 != 2)
				throw new MFMHttpClientException(status + " " + body);
			return body;
		} catch (OAuthException e) {
			throw new MFMHttpClientException(e.getMessage());
		} catch (IOException e) {
			throw new MFMHttpClientException(e.getMessage());
		}
	}
}
