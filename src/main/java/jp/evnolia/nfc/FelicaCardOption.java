package jp.evnolia.nfc;

/**
 * Option bytes of the polling response (system code when request code 1 is used)
 */
public class FelicaCardOption {

	public byte option[] = new byte[2];		///< Option data
	public byte optionLen;					///< Number of valid bytes in option, 0 or 2

}
