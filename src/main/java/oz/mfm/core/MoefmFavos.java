/*
 * Specialises MoefmOz for favourite records and passes the loader and both lists to the base
 * class; every navigation method returns null, and shouldLoadBuffer always returns false.
 */
package oz.mfm.core;

import java.util.List;

import oz.mfm.core.datax.MoefmOz;
import oz.mfm.core.datax.dataloader;
import oz.mfm.core.exception.MFMException;

public class MoefmFavos extends MoefmOz<MoefmFavobj>{

	public MoefmFavos(dataloader Dataloader, List<MoefmFavobj> Oz, List<MoefmFavobj> Buffer) {
		super(Dataloader, Oz, Buffer);
	}
	@Override
	public MoefmFavobj getNext() throws MFMException {
		return null;
	}
	@Override
	public MoefmFavobj getPrev() throws MFMException {
		return null;
	}
	@Override
	public MoefmFavobj getOat(int postion) throws MFMException {
		return null;
	}
	@Override
	public boolean shouldLoadBuffer() {
		return false;
	}

}
