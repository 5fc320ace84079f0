package oz.mfm.core.datax;

import java.util.List;

import oz.mfm.core.exception.MFMException;

/**
 * Cursor over a list of T that a dataloader fills. mOz holds the usable items and mBuffer holds
 * the next loaded page.
 */
public abstract class MoefmOz<T> {
	/*Sub class should have at least one constructor like this*/
	public MoefmOz(dataloader Dataloader,List<T> Oz,List<T> Buffer)
	{
		mDataloader = Dataloader;
		mOz = Oz;
		mBuffer = Buffer;
	}
	
	/*Sub class should have at least one constructor like this*/
	public MoefmOz(dataloader Dataloader)
	{
		// This constructor leaves mOz and mBuffer null, so a subclass using it must set them.
		mDataloader = Dataloader;
	}
	/*Fetch next T*/
	public abstract T getNext() throws MFMException;
	/*Get T at determinated index,not neccessarily impl this method*/
	public abstract T getOat(int index) throws MFMException;
	/*Fetch prev T*/
	public abstract T getPrev() throws MFMException;
	/*Should I use the data in the next url now?
	 * as known as whether need firing the dataloader's loadbuffer (),
	 * if yes,fire it.
	 * @return true if yes
	 * */
	public abstract boolean shouldLoadBuffer();
	
	
	protected dataloader mDataloader;
	protected List<T> mOz;
	protected List<T> mBuffer;
	
	//-1 means invalid
	protected int mCurrentO = -1;
}
