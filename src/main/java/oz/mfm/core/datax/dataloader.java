/*
 * Fills a list page by page. A background thread fills mBuffer through the subclass's loadBuffer.
 * useBuffer moves buffered items into mData and wakes the thread for the next page while the
 * strategy reports more. Both sides share mLoadRequested under the thread's monitor.
 */
package oz.mfm.core.datax;

import java.util.List;

import org.json.JSONObject;

import oz.mfm.core.exception.MFMException;

public abstract class dataloader <T>{
	loadstrategy mLoadstrategy;
	protected List<T> mData;
	protected List<T> mBuffer;
	DataloadThread mLoadDatathread;
	// Set with the notify, so a load asked for while the thread is not waiting is not lost.
	boolean mLoadRequested = false;
	public int BUFFER_ST_OK=0;
	public int BUFFER_ST_BUSY=1;
	protected int mBufferST=BUFFER_ST_OK;
	
	class DataloadThread extends Thread {
		DataloadThread(){
			start();
		}
		/**
		 * Runs one loadBuffer per request. Requests made during a load merge into one, a failed
		 * load is dropped, and an interrupt ends the thread.
		 */
		public void run(){
			for(;;){
				try{
				synchronized (this) {
					while(!mLoadRequested) wait();
					mLoadRequested = false;
				}
				loadBuffer();
				} catch(InterruptedException inte){return;}
				catch(MFMException me){}
			}
		}
	}

	public dataloader(loadstrategy Loadstrategy,List<T> data,List<T> buffer)
	{
		mLoadstrategy=Loadstrategy;
	    mData=data;
		mBuffer=buffer;
		mLoadDatathread=new DataloadThread();
		
	}

	public abstract int loadBuffer()  throws MFMException;
	public abstract int fillData(JSONObject jdata)  throws MFMException;
	public abstract int echoBufferStatus();
	public abstract boolean hasMoreinBuffer();

	public boolean hasMore()
	{
		return mLoadstrategy.hasMoretoload();
	}
	/**
	 * For example, buffer [a,b] and data [x] become data [x,a,b] with an empty buffer before the
	 * next load is requested.
	 */
	public int useBuffer(boolean autoload)
	{
		if(echoBufferStatus()==BUFFER_ST_OK&&hasMoreinBuffer()){
			for(int i=0;i<mBuffer.size();i++)
				mData.add(mBuffer.get(i));
			mBuffer.clear();
			
		}
		
		//if the loader has more data to load 
		//& it has finish the loading buffer process
		//then wake the buffer loading thread
		if(echoBufferStatus()==BUFFER_ST_OK&&hasMore()){
			synchronized (mLoadDatathread) {
				mLoadRequested = true;
				mLoadDatathread.notify();
			}
		}
		return 0;
	}
}
