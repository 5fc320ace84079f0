/*
 * Record operations on a database; implementations act on a list the caller sets beforehand and
 * throw MFMNoContainerException when none is set.
 */
package oz.mfm.core.datax;

import oz.mfm.core.exception.MFMNoContainerException;

public interface dbx {
	/*operate with the database*/
	int opendb();
	int closedb();
	int modRec() throws MFMNoContainerException;
	int addRec() throws MFMNoContainerException;
	int delRec() throws MFMNoContainerException;
	int findRec(String condition) throws MFMNoContainerException;
}
