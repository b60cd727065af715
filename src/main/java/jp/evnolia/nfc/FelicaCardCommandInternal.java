/*
 * NFC-100 side of FeliCa handling. felicaPollingMultiple validates arguments and calls
 * felicaNfc100Polling, which first switches the reader to FeliCa through
 * felicaNfc100SetupInitiator, then sends a polling frame and splits the reply into per-card IDm,
 * PMm and option entries. felicaNfc100Thru is the shared send path for the other FeliCa frames,
 * deriving an overall deadline from frame length, line speed and the caller's timeout. The
 * last-mode value kept by the base class, set to 3 after setup, lets repeated polls skip the speed
 * and protocol setup.
 */
package jp.evnolia.nfc;

class FelicaCardCommandInternal extends Nfc100Core {
    /* (設定番号, 値) の組の並び */
    private final static byte nfc100FelicaDefaultProtocol[] = {
        0, 21,
        1, 1,
        2, 1,
        3, 0,
        4, 0,
        5, 0,
        6, 0,
        7, 8,
        8, 0,
        9, 0,
        10, 0,
        11, 0,
        12, 0,
        14, 4,
        15, 0,
        16, 0,
        17, 0,
        18, 0,
        19, 6,
    };
    /**
     * FeliCaタグをポーリングするメソッド
     * @param request ポーリングコード
     * @param count pCardNum、pCardを格納できる個数
     * @param cardNum NFCリーダライタのRFフィールド内に存在するFELICAカードの数
     * @param pCard Felicaタグ情報を格納する構造体
     * @param pOption 通信パラメータ情報を格納する構造体
     * @return 0(成功)またはその他(エラーコード)
     */
    private int felicaNfc100Polling(byte []request, int count, int []cardNum, FelicaCard []pCard, FelicaCardOption []pOption, long timeout) {
    	int result;
    	byte []txBuf;
    	byte []rxBuf;
    	int []rxNum;
    	int offset, entryLen;
    	int numCard;

    	if (count < 1) {
    		return 6;
    	}
    	result = felicaNfc100SetupInitiator(count);
    	if(result != 0) {
    		return result;
    	}

    	txBuf = new byte[10];
    	rxBuf = new byte[297];
    	rxNum = new int[1];
    	txBuf[0] = 6;
    	txBuf[1] = 0;
    	System.arraycopy(request, 0, txBuf, 2, 4);
    	// The second-to-last argument is derived from the time-slot byte request[3]: e.g.
    	// request[3] = 3 gives ((3+1)<<1)+3 = 11.
    	result = nfc100RfCommand(txBuf, 6, 
    			297, 
    			rxBuf, rxNum, null, null, false, ((request[3]+1)<<1) + 3, timeout);
    	if (result != 0) {
    		if (result == 17) {
    			return 15;
    		} else {
    			return result;
    		}
    	}
    	/*応答長の確認*/
    	if(rxNum[0] < 18) {
    		return 15;
    	}
    	/*カードのIDm,PMmやOptionを取得*/
    	offset = 0;
    	numCard = 0;
    	// Each entry starts with its length byte (18 without option, 20 with 2 option bytes) and
    	// code 1; IDm is at +2, PMm at +10 and the option at +18. Parsing stops at the first entry
    	// that does not match.
    	while(rxNum[0] > 0) {
    		if((rxBuf[offset] == 18
    				|| rxBuf[offset] == 20)
    					&&(rxBuf[offset + 1] == 1)) {
    			// With more cards than count, the cards found so far stay filled, cardNum is set
    			// and 17 is returned; pCard and pOption need count entries.
    			if(numCard >= count) {
    				cardNum[0] = numCard;
    				return 17; 
    			}
    			/*Copy*/
    			System.arraycopy(rxBuf, offset + 2, pCard[numCard].idm, 0, 8);
    			System.arraycopy(rxBuf, offset + 10, pCard[numCard].pmm, 0, 8);
    			if(pOption != null) {
    				if(rxBuf[offset] == 20) {
    					pOption[numCard].optionLen = 2;
    					System.arraycopy(rxBuf, offset + 18, pOption[numCard].option, 0, pOption[numCard].optionLen);
    				} else {
    					pOption[numCard].optionLen = 0;
    				}
    			}
    			entryLen = rxBuf[offset];
    			rxNum[0] -= entryLen;
    			offset += entryLen;
    			numCard++;
    		} else {
    			break;
    		}
    	}
    	if(numCard == 0) {
    		/*カードが検出できなかった*/
    		return 15;
    	}
    	cardNum[0] = numCard;

    	return 0; 
    }
    /**
     * FelicaコマンドをNFCリーダライタへ送信するメソッド
     * @param txBuf 送信するコマンドを格納したバイト配列
     * @param numTx 送信するコマンドのバイト数
     * @param lenRx rxBufのバイト長
     * @param rxBuf NFCリーダライタからの応答を格納するためのバイト配列
     * @param pNumRx [OUT]NFCリーダライタから受信したバイト数
     * @param timeout 処理実行のタイムアウト時間[ms]
     * @return 0(成功)またはその他(エラーコード)
     */
    protected int	   felicaNfc100Thru(byte []txBuf, int numTx, int lenRx, byte []rxBuf, int []pNumRx, long timeout) {
    	int result;
    	int baudrate;
    	long communicateTime;

    	if(numTx > 254) {
    		return 6;
    	}
    	baudrate = getNfc100Speed();
    	if(baudrate < 9600) {
    		baudrate = 9600;
    	}
    	// Transfer time rounded up: e.g. numTx 9 at 9600 gives (298·10000 + 9599) / 9600 = 311,
    	// then 29 and timeout are added; a total above 4294967295 (2^32 − 1) is held at that
    	// value.
    	communicateTime = ((numTx + 289) * 10000 + (baudrate - 1)) / baudrate;
    	/*通信時間＋設定時間＋タイムアウト時間が最大を超えるか*/
    	if((4294967295L - (communicateTime + 29)) < timeout) {
    		/*Felicaコマンド送受信のタイムアウト時間最大*/
    		communicateTime = 4294967295L;
    	} else {
    		communicateTime = communicateTime + 29 + timeout;
    	}
    	result = nfc100FelicaCommand(txBuf, numTx, lenRx, rxBuf, pNumRx, timeout, communicateTime);
    	if(result != 0) {
    		return result;
    	}
    	return 0;
    }
    /**
     * felicaPollingでNFCリーダライタへのプロトコルを変更する
     * @param count pCardNum、pCardを格納できる個数
     * @return 0(成功)またはその他(エラーコード)
     */
    private int felicaNfc100SetupInitiator(int count) {
    	int result;
    	byte []pProtocol;
    	int length;
    	pProtocol = new byte[38];
    	
    	// Returns at once when the reader is already in mode 3, so speed and protocol are sent
    	// again only after another mode was set.
    	if (getNfc100LastMode() == 3) {
    		return 0;
    	}
    	result = nfc100SetRfSpeed((byte) 1, (byte) 1, (byte) 1, (byte) 1, 
    			100L);
    	if(result != 0) {
    		return result;
    	}

    	length = nfc100FelicaDefaultProtocol.length;
    	System.arraycopy(nfc100FelicaDefaultProtocol, 0, pProtocol, 0, length);
    	// Setting 3 is 1 only when more than one card may be reported.
    	if(count > 1) {
    		pProtocol[7] = 0x01;
    	} else {
    		pProtocol[7] = 0x00;
    	}
    	result = nfc100SetProtocol(pProtocol, length, 100L);
    	if(result != 0) {
    		return result;
    	}

    	setNfc100LastMode(3);

    	return 0;
    }
    /**
     * felicaPollingMultipleの処理の実処理(NFC-100対応)
     * @param pollCode ポーリングコード
     * @param count pCardNum、pCardを格納できる個数
     * @param pCardNum NFCリーダライタのRFフィールド内に存在するFELICAカードの数
     * @param pCard Felicaタグ情報を格納する構造体
     * @param pOption 通信パラメータ情報を格納する構造体
     * @return 0(成功)またはその他(エラーコード)
     */
    protected int	   felicaPollingMultiple(byte []pollCode, int count, int []pCardNum, FelicaCard []pCard, FelicaCardOption []pOption, long timeout) {
    	int result;
    	
    	//パラメータチェック
    	if (pollCode == null) {
    		return 6;
    	}
    	if (count < 1) {
    		return 6;
    	}
    	if (pCardNum == null) {
    		return 6;
    	}
    	if (pCard == null) {
    		return 6;
    	}
    	
    	/*NFC-100*/
    	result = felicaNfc100Polling(pollCode, count, pCardNum, pCard, pOption, timeout);
    	if (result != 0) {
    		return result;
    	}
    	return 0;
    }
}
