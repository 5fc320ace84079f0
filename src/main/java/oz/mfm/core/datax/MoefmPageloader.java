/*
 * Provides the network step for dataloader subclasses that read paged JSON. loadBuffer takes the
 * next page URL from the load strategy, signs a GET for the login user and hands the parsed root
 * to fillData. It then stores the response's count, page and perpage back into the strategy so its
 * next URL moves on. The strategy must be a MoefmPageloadstrategy, since it is cast to one.
 * loadBuffer is synchronized so two loads on one loader never overlap, and mBufferST shows whether
 * one is running.
 */
package oz.mfm.core.datax;

import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.json.JSONException;
import org.json.JSONObject;

import oz.mfm.core.MoefmAppManager;
import oz.mfm.core.exception.MFMDataAnalysisException;
import oz.mfm.core.exception.MFMException;
import oz.mfm.core.exception.MFMHttpClientException;
import oz.mfm.core.exception.MFMNoContainerException;

/**数据加载逻辑*/
public abstract class MoefmPageloader<T> extends dataloader{

	
	public MoefmPageloader(loadstrategy Loadstrategy,List data,
			List buffer) {
		super(Loadstrategy, data, buffer);
	}
	@Override
	public synchronized int loadBuffer() throws MFMException {
		// Busy is set first so echoBufferStatus shows a running load. A finished load and every
		// failure path set it back to OK.
		mBufferST = BUFFER_ST_BUSY;
		if(mBuffer == null)
		{
			mBufferST = BUFFER_ST_OK;
			throw new MFMNoContainerException("no container to reslut");
		}
		
		String url = mLoadstrategy.buildNextloadURL();
		CommonsHttpOAuthConsumer consumer = MoefmAppManager.getValidConsumer(MoefmAppManager.getLoginUser());
		String jdata;
		try {
			jdata = MoefmAppManager.getMoefmAppClient().easyGet(consumer, url);
		} catch (MFMHttpClientException e) {
			mBufferST = BUFFER_ST_OK;
			throw e;
		}
		
		try
		{
			JSONObject jroot = new JSONObject(jdata);
			// fillData runs before the paging information is read, so entries may already be
			// filled when a missing field then raises MFMDataAnalysisException.
			fillData(jroot);
			JSONObject jobj = jroot.getJSONObject("response").getJSONObject("information");
			int count = Integer.parseInt(jobj.getString("count"));
			int page = Integer.parseInt(jobj.getString("page"));
			int perpage = Integer.parseInt(jobj.getString("perpage"));
			((MoefmPageloadstrategy)mLoadstrategy).setNextloadparam(count, page, perpage);
			
		} catch (JSONException e) {
			mBufferST = BUFFER_ST_OK;
			throw new MFMDataAnalysisException("json error!");
		}
		mBufferST = BUFFER_ST_OK;
		return 0;
	}
	
	@Override
	public int echoBufferStatus() {
		return mBufferST;
	}

	@Override
	public boolean hasMoreinBuffer() {
		return !mBuffer.isEmpty();
	}

}
