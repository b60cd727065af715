package jp.evnolia.nfc;

/**
 * Device functions used by Iso14443_4_CC. The flags tell which functions a stub implements.
 */
abstract class Iso14443_4_CcDevf extends Nfc100Core {

	boolean setupImpl;
	boolean transceiveImpl;
	boolean setRfConfigImpl;
	boolean calcCrcImpl;

	abstract int setup(Object card, Iso14443_4_CcConfig config);

	abstract int transceive(byte[] txBuf, int numTx, int lenRx, byte[] rxBuf,
			int[] pNumRx, long txTimeout, long rxTimeout, long waitTime);

	abstract int setRfConfig(long timeout);

	abstract short calcCrc(byte[] src, int numByte);

}
