/*
 * ISO 14443-4 type A stub binding for the NFC-100 reader. The overridden setup, transceive and
 * calcCrc entry points delegate to the methods here, while setRfConfig repeats the protocol write
 * inline. Setup reads the card's ATS and fills Iso14443_4_CcConfig with frame size, timing,
 * bit-rate and CID/NAD settings. Transceive waits, then sends one frame through nfc100RfCommand,
 * and the RF config sends a modified copy of the type A default protocol table.
 */
package jp.evnolia.nfc;

class Iso14443_4_CcStubTypeaNfc100 extends Iso14443_4_CcDevf {
	/**
	 * DEVFのセットアップを実施する
	 * @param card 対象のTypeAContactレスカードの情報
	 * @param config 設定パラメータを格納する構造体
	 * @return 0=成功、その他=エラーコード
	 */
	int iso14443_4_CcStubTypeaSetup(Object card, Iso14443_4_CcConfig config) {
		Iso14443_4_Card.Iso14443_4_Ats ats;
		int ofs;
		byte t0c;
		byte tl;
		byte ta;
		byte tb;
		byte tc;
		
		/*param check*/
		if(card == null) {
			return 6;
		}
		if(config == null) {
			return 6;
		}
		// card must be a TypeaCard; any other type throws ClassCastException.
		ats = ((TypeaCard)card).ats;
		if(ats == null) {
			return 6;
		}
		/*Ats長の確認*/
		if((ats.len[0] < 1)
				|| (ats.len[0] > 254)) {
			return 6;
		}
	    /* TL の解析 */
	    tl = ats.data[0];
	    // TL, the first ATS byte, must equal the stored length, otherwise 32 is returned.
	    if (tl != ats.len[0]) {
	      return 32;
	    }
	    /* T0 の解析 */
	    ofs = 1;
	    // Without a T0 byte, T0 is taken as 2, giving FSCI 2 and no TA, TB or TC.
	    if (tl >= 2) {
	    	t0c = ats.data[ofs];
	    	ofs++;
	    } else {
	    	t0c = 2;
	    }
	    /* TA の解析 */
	    ta = 0;
	    // Bits 0x10, 0x20 and 0x40 of T0 mark TA, TB and TC as present, read in that order; each
	    // needs one more byte within TL, else 32. Absent bytes keep their defaults: TA 0, TB 64
	    // (SFGI 0, FWI 4), TC 0.
	    if((t0c & 0x10) != 0) {
	    	if(tl < (ofs + 1)) {
	    		return 32;
	    	}
	      ta = ats.data[ofs];
	      ofs++;
	    }
	    /* TB の解析 */
	    tb = 64;
	    if((t0c & 0x20) != 0) {
	    	if (tl < (ofs + 1)) {
	    		return 32;
	    	}
	    	tb = ats.data[ofs];
	    	ofs++;
	    }
	    /* TC の解析 */
	    tc = 0;
	    if ((t0c & 0x40) != 0) {
	    	if (tl < (ofs + 1)) {
	    		return 32;
	    	}
	    	tc = ats.data[ofs];
	    	ofs++;
	    }
	    /* CID の解析 */
	    if((tc & 2) == 0) {
	    	config.useCid = false;
	    }
	    /* NAD の解析 */
	    if ((tc & 1) == 0) {
	    	config.useNad = false;
	    }
	    /* パラメータの保存 */
	    config.fsci = (byte)(t0c & 0xf);
	    /* TA から DR, DS を設定 */
	    if ((ta & 8) == 0) {
	      config.dr = (byte)(ta & 7);
	      config.ds = (byte)((ta >> 4) & 7);
	      if ((ta & 0x80) != 0) {
	    	  config.sameD = true;
	      } else {
	    	  config.sameD = false;
	      }
	    }
	    /* TbByte を設定構造体に保存してあるフォーマットにして持っておく */
	    config.sfgi = (byte)(tb & 0xf);
	    config.fwi = (byte) ((tb >> 4) & 0xf);
	    /* 各パラメータが範囲外に無いかを確認する */
	    config.fsci = Iso14443_4_Macro.ISO14443_4_CC_STUB_TYPEA_SETARG_BT(	config.fsci, 
	    										(byte) 8, 
												(byte) 8);
	    config.fsdi = Iso14443_4_Macro.ISO14443_4_CC_STUB_TYPEA_SETARG_BT(	config.fsdi, 
										(byte) 8, 
										(byte) 8);
	    config.sfgi = Iso14443_4_Macro.ISO14443_4_CC_STUB_TYPEA_SETARG_BT(	config.sfgi, 
										(byte) 14, 
										(byte) 0);
	    config.fwi = Iso14443_4_Macro.ISO14443_4_CC_STUB_TYPEA_SETARG_BT(	config.fwi, 
	    									(byte) 14, 
											(byte) 4);
	    config.fwtExtra = 0;
	    /* FDT を算出する */
	    config.fdt = Iso14443_4_Macro.iso14443_4_CcDefaultFdt();
	    config.advancedFeature = false; /* Stub にはAdvanced Feature はない */
		return 0;
	}
	/**
	 * DEVフ向けのNFC100で使用するCRCを算出(IPNFCLIBとして独自の定義)する
	 * @param  src	バイトのコピー元の先頭アドレス
	 * @param  numByte	アクセスするバイト数
	 * @return	算出したCRC結果
	 */
	short iso14443_4_CcStubTypeaCalcCrc(byte []src, int numByte) {
		int index;
		short crc;
		int table;
		
	    if(src == null) {
	    	return 6;
	    }
	    // Table-driven CRC over numByte bytes, seeded with 25443: each byte XORed with the low
	    // byte of crc picks a table entry, crc shifts right by 8 and is XORed with that entry.
	    // Masking with 0xFFFF before the shift keeps the short's sign bit from being shifted in.
	    crc = 25443;
	    for (index = 0; index < numByte; index++) {
	      table = (crc ^ src[index]) & 0x00FF;
	      table = IPNFCLibConstants.sIso14443_4_CcStubTypeaCrcTable[table];
	      crc = (short) ((crc & 0xFFFF) >> 8);
	      crc = (short) (crc ^ table);
	    }
	    return crc;
	}
	/**
	 * DEVフ向けのNFC100のトランシーブを実施する
	 * @param txBuf 送信するコマンドを格納したバイト配列
	 * @param numTx 送信するコマンドのバイト数
	 * @param lenRx rxBufに確保したバイト数
	 * @param rxBuf NFCリーダライタからの応答を格納するためのバイト配列
	 * @param pNumRx [OUT]NFCリーダライタから受信したバイト数
	 * @param txTimeout コマンド送信時のタイムアウト時間[ms]
	 * @param rxTimeout レスポンス受信時のタイムアウト時間[ms]
	 * @param waitTime 送信～受信時の間に入れるwait時間[ms]
	 * @return 0=成功 その他=エラーコード
	 */
	int iso14443_4_CcStubTypeaNfc100Transceive(byte[]txBuf, int numTx, final int lenRx, byte[]rxBuf, 
	             int[]pNumRx, long txTimeout, long rxTimeout, long waitTime) {
		int result;
		/*param check*/
		if (txBuf == null) {
			return 6;
		}
		if (rxBuf == null) {
			return 6;
		}
		/*wait*/
		utlMsleep(waitTime);
		/*NFC-100*/
	    result = nfc100RfCommand(txBuf, numTx, lenRx, rxBuf, pNumRx, null, null, false, txTimeout, rxTimeout);
	    if (result != 0) {
	      return result; /*errorの時*/
	    }
		return 0;
	}
	/**
	 * 途中でDEV切り替えが発生する場合に復旧処理をする
	 * @return 0=成功
	 */
	int iso14443_4_CcStubTypeaNfc100Initialize() {
	  /*何もしない*/
		return 0;
	}
	/**
	 * DEVフ向けのNFC100のRF設定をする
	 * @param timeout プロトコル設定のタイムアウト時間[ms]
	 * @return 0=成功、その他=エラーコード
	 */
	int iso14443_4_CcStubTypeaNfc100SetRfConfig(int timeout) {
	    int result;
	    byte pProtocol[] = new byte[38];

	    System.arraycopy(IPNFCLibConstants.nfc100TypeaDefaultProtocol, 0, pProtocol, 0, IPNFCLibConstants.nfc100TypeaDefaultProtocol.length);
	    /*NFC-100*/
	    pProtocol[3] = 1;
	    /*NFC-100*/
	    pProtocol[5] = 1;
	    result = nfc100SetProtocol(pProtocol, IPNFCLibConstants.nfc100TypeaDefaultProtocol.length, timeout);
	    if (result != 0) {
	    	return result;
	    }
	    
	    return 0;
	}

	@Override
	int setup(Object card, Iso14443_4_CcConfig config) {
		return iso14443_4_CcStubTypeaSetup(card, config);
	}

	@Override
	int transceive(byte[]txBuf, int numTx, int lenRx, byte[]rxBuf, 
	             int[]pNumRx, long txTimeout, long rxTimeout, long waitTime) {
		return iso14443_4_CcStubTypeaNfc100Transceive(txBuf, numTx, lenRx, rxBuf, pNumRx, txTimeout, rxTimeout, waitTime);
	}

	/**
	 * DEVフ向けのNFC100のRF設定をする
	 * @param timeout プロトコル設定のタイムアウト時間[ms]
	 * @return 0=成功、その他=エラーコード
	 */
	@Override
	int setRfConfig(long timeout) {
	    int result;
	    byte pProtocol[] = new byte[38];

	    // Same protocol write as iso14443_4_CcStubTypeaNfc100SetRfConfig, but taking a long
	    // timeout.
	    System.arraycopy(IPNFCLibConstants.nfc100TypeaDefaultProtocol, 0, pProtocol, 0, IPNFCLibConstants.nfc100TypeaDefaultProtocol.length);
	    pProtocol[3] = 1;
	    pProtocol[5] = 1;
	    result = nfc100SetProtocol(pProtocol, IPNFCLibConstants.nfc100TypeaDefaultProtocol.length, timeout);
	    if (result != 0) {
	    	return result;
	    }
	    
	    return 0;
	}

	@Override
	short calcCrc(byte []src, int numByte) {
		return iso14443_4_CcStubTypeaCalcCrc(src, numByte);
	}
}
