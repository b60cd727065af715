/*
 * Returns a fixed revision string through getSvnRevision.
 */
package jp.evnolia.nfc;

class Svn {

	private static final String REVISION = "1361";

	public static String getSvnRevision() {
		return REVISION;
	}

}
