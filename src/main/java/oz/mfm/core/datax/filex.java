/*
 * File counterpart of dbx: open a file for reading or writing, then load or save a container.
 */
package oz.mfm.core.datax;

import oz.mfm.core.exception.MFMNoContainerException;

public interface filex {
	boolean openfile(boolean read);
	void closefile();
	int load() throws MFMNoContainerException;
	int save() throws MFMNoContainerException;
}
