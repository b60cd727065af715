/*
 * Per-connection state for an ISO 14443-4 exchange: configuration and device functions, the
 * caller's command and response buffers, 256-byte block buffers, one-element arrays used as in/out
 * positions and lengths, and retry counters.
 */
package jp.evnolia.nfc;

/**
 * ISO 14443-4 connection state (see Iso14443_4_CC)
 */
class Iso14443_4_CcConnection {

	Iso14443_4_CcConfig conf;
	Iso14443_4_CcDevf devf;
	boolean needRfConfig;
	byte wtxm;
	boolean useChaining;
	byte blockNum;
	int state;

	byte command[];
	int commandLen;
	int commandPos[] = new int[1];
	int maxResponseLen;
	byte response[];
	int responseLen[];
	long timeout;

	byte blockCmd[] = new byte[256];	///< largest block (FSC 256)
	int blockCmdLen[] = new int[1];
	int maxBlockCmdLen;
	byte blockRes[] = new byte[256];	///< largest block (FSD 256)
	int blockResLen[] = new int[1];
	int maxBlockResLen;

	int retryI;
	int retryRAck;
	int retryRNak;
	int retrySWtx;

}
