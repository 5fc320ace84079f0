/*
 * Shows the OAuth authorization page whose URL MoefmAuthorizeActivity passes in the verifierurl
 * extra, with JavaScript enabled, and offers a menu item that reloads it.
 */
package oz.mfm.appcomponent;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import oz.mfm.R;

public class MoefmOauthwebActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oauthweb);
		//init
		mWebView = (WebView) findViewById(R.id.webview);
		// 激活WebView的 javasrcipt脚本机制.
		mWebView.getSettings().setJavaScriptEnabled(true);
		String verifierurl = getIntent().getStringExtra("verifierurl");
		mWebView.loadUrl(verifierurl);
	}
    /***************正常执行**AcitivityPart********/
	WebView mWebView;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.oauthweb_menu, menu);
	    return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 刷新授权页面.
	    switch (item.getItemId()) {
	        // Any other item id falls through and is still reported as handled by returning true.
	        case R.id.menuReflashOauthweb:
	            mWebView.reload();
	    }
	    return true;
	}
}
