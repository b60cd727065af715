package jp.evnolia.nfc;

/**
 * FeliCa card information
 */
public class FelicaCard {

	public byte idm[] = new byte[8];		///< IDm
	public byte pmm[] = new byte[8];		///< PMm

}
