/*
 * Holds one Type A card's atqa, sak, uid bytes, uidLen, ats and private data.
 */
package jp.evnolia.nfc;

public class TypeaCard {

	public byte atqa[] = new byte[2];
	public byte sak;
	public byte uid[] = new byte[10];
	public int uidLen;
	public Iso14443_4_Card.Iso14443_4_Ats ats; /* Iso14443_4_Ats */
	public Object privData;
	public int privValue;

}
