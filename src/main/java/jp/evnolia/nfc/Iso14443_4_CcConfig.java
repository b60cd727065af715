package jp.evnolia.nfc;

/**
 * ISO 14443-4 configuration (see Iso14443_4_CC.iso14443_4_CcGetDefaultConfig)
 */
class Iso14443_4_CcConfig {

	boolean useCid;
	boolean useNad;
	byte cid;
	byte nad;
	byte fsci;
	byte fsdi;
	byte dr;
	byte ds;
	boolean sameD;
	byte sfgi;
	byte fwi;
	int fwtExtra;			///< added to FWT (ms)
	int fwtDeactivation;	///< S(DESELECT) wait time (ms)
	int fdt;				///< wait before each send (ms)
	boolean advancedFeature;
	int maxRetryI;
	int maxRetryRAck;
	int maxRetryRNak;
	int maxRetrySWtx;
	int maxRetrySDeselect;

}
