/*
 * Public FeliCa command layer built on the NFC-100 transport from the base class. Each method
 * first checks that the device type is 1 (else it returns 38) and validates its arguments (null or
 * out of range returns 6). It then packs a frame of a command code, the card's 8-byte IDm and the
 * command parameters into a 254-byte buffer and sends it through felicaNfc100Thru. The reply
 * overwrites that same buffer and must be long enough, carry the command code plus one, and echo
 * card.idm, or the method returns 15. Polling goes through felicaPollingMultiple instead, and the
 * FelicaCard it fills supplies the IDm that the other commands address.
 */
package jp.evnolia.nfc;

import java.util.Arrays;

/**
 * Felicaを制御するためのクラス
 * 
 */
public class FelicaCardCommand extends FelicaCardCommandInternal {

    /**
     * Felicaタグをポーリングし、Idm，Pmm，Option情報を得る
     * @param pollCode ポーリングコード
     * @param card Felicaタグ情報を格納する構造体
     * @param option 通信パラメータ情報を格納する構造体
     * @param timeout 処理実行のタイムアウト時間[ms]
     * @return 0=成功 その他=エラーコード
     */
    public int	   felicaPolling(byte []pollCode, FelicaCard []card, FelicaCardOption []option, long timeout) {
        if (dev.mDeviceType != 1) {
            return 38;
        }
        // Card count written by felicaPollingMultiple; only the return code is passed back, so the
        // caller reads the result from card[0] and, if given, option[0].
        int []numCard = new int[1];

        if (pollCode == null) {
            return 6;
        }
        if (card == null) {
            return 6;
        }
        // Count 1 limits the poll to a single card; card must already hold a FelicaCard whose idm
        // and pmm arrays are filled in place.
        int result = felicaPollingMultiple(pollCode, 1, numCard, card, option, timeout);
        if (result != 0) {
            return result;
        }
        return 0;
    }
    /**
     * FelicaタグからKey Versionを得る
     * @param card 対象のFelicaタグの情報を格納する構造体
     * @param numSvc　読み出し処理を行うサービスの数[個] 1～32の範囲で指定可能
     * @param svcNumber 対象のサービス番号
     * @param keyVer サービス毎の最新のKey Version
     * @param timeout 処理実行のタイムアウト時間[ms]
     * @return 0=成功 その他=エラーコード
     */
    public int	   felicaRequestService(FelicaCard card, byte numSvc, short []svcNumber, short []keyVer, long timeout) {
        if (dev.mDeviceType != 1) {
            return 38;
        }
        int i;
        // 254 is the largest frame felicaNfc100Thru accepts (a larger numTx returns 6), and it is
        // also passed as the receive capacity.
        byte []txBuf = new byte[254];
        /*送受信で同じバッファを使う*/
        byte []rxBuf = txBuf;
        int []rxNum = new int[1];
        int result;

        if (card == null) {
            return 6;
        }
        if (svcNumber == null) {
            return 6;
        }
        if (keyVer == null) {
            return 6;	
        }
        // With at most 32 services the request is at most 10 + 64 = 74 bytes, and the reply of the
        // same shape fits the buffer.
        if (!((1 <= numSvc)&&(numSvc <= 32))) {
            return 6;	
        }
        /*フォーマット化*/
        txBuf[0] = 2;
        // Layout: [0] command 2, [1..8] IDm, [9] service count, then each service number low byte
        // first at 10+2i; e.g. svcNumber 0x090F becomes 0x0F, 0x09. svcNumber must hold numSvc
        // entries.
        System.arraycopy(card.idm, 0, txBuf, 1, 8);
        txBuf[9] = numSvc;
        for (i = 0; i < numSvc; i++) {
        	txBuf[(i * 2) + 10] = (byte) (svcNumber[i] & 0xff);
        	txBuf[(i * 2) + (10 + 1)] = (byte) ((svcNumber[i] >> 8) & 0xff);
        }
        /*フレーミング、コマンド発行*/
        result = felicaNfc100Thru(txBuf, (10 + (numSvc << 1)), 254, rxBuf, rxNum, timeout);
        if (result != 0) {
        	return result;
        }
        /*結果判断*/
        if ((rxNum[0] < (10 + (numSvc << 1)))
        		|| (rxBuf[0] != 3)
        		|| (!Arrays.equals(Arrays.copyOfRange(rxBuf, 1, (1 + 8)), card.idm))
        		|| (rxBuf[9] != numSvc)) {
        	// Reached when the reply is shorter than 10 + 2·numSvc bytes, its code is not 3, the
        	// IDm differs or the service count does not match; keyVer is then left untouched.
        	return 15;
        }

        for (i = 0; i < numSvc; i++) {
        	// Each key version is rebuilt low byte first from the reply, e.g. bytes 0x01, 0x00
        	// give 1; keyVer must hold numSvc entries.
        	keyVer[i] = (short) ((short) (rxBuf[(i << 1) + 10] & 0xff) | (short) ((rxBuf[(i << 1) + (10 + 1)] & 0xff) << 8));
        }

        return 0;
    }
    /**
     * FelicaのTagの情報をレスポンスする
     * @param card 対象のFelicaタグの情報を格納する構造体
     * @param phyMode 対象のFelicaシステムのカード動作モード
     * @param timeout 処理実行のタイムアウト時間[ms]
     * @return 0=成功 その他=エラーコード
     */
    public int	   felicaRequestResponse(FelicaCard card, byte []phyMode, long timeout) {
        if (dev.mDeviceType != 1) {
            return 38;
        }
        byte []txBuf = new byte[254];
        /*送受信で同じバッファを使う*/
        byte []rxBuf = txBuf;
        int []rxNum = new int[1];
        int result;

        if (card == null) {
            return 6;
        }
        if (phyMode == null) {
            return 6;
        }
        /*フォーマット化*/
        txBuf[0] = 4;
        // The request is only command 4 and the IDm, 9 bytes; the reply must be at least 10 bytes
        // with code 5, and its byte 9 is stored in phyMode[0].
        System.arraycopy(card.idm, 0, txBuf, 1, 8);
        /*フレーミング、コマンド発行*/
        result = felicaNfc100Thru(txBuf, 9, 254, rxBuf, rxNum, timeout);
        if (result != 0) {
        	return result;
        }
        /*結果判断*/
        if ((rxNum[0] < 10)
        		|| (rxBuf[0] != 5)
        		|| (!Arrays.equals(Arrays.copyOfRange(rxBuf, 1, (1 + 8)), card.idm))) {
        	return 15;
        }
        phyMode[0] = rxBuf[9];

        return 0;
    }
    /**
     * Felicaタグからデータを読み出す
     * @param card 対象のFelicaタグの情報を格納する構造体
     * @param numSvc 読み出し処理を行うサービスの数[個]
     * @param svcNumber 対象のサービス番号
     * @param numBlock 読み出し処理を行うブロック数[ブロック]
     * @param blockList 読み出し対象のブロック一覧
     * @param rxData 読み出し時に受信したデータを格納するポインタ
     * @param status0 ステータスフラグ１
     * @param status1 ステータスフラグ２
     * @param timeout 処理実行のタイムアウト時間[ms]
     * @return 0=成功 その他=エラーコード
     */
    public int	   felicaReadWithoutEncryption(FelicaCard card, byte numSvc, short []svcNumber, byte numBlock,
                                                    byte []blockList, byte []rxData, byte []status0, byte []status1, long timeout) {
        if (dev.mDeviceType != 1) {
            return 38;
        }
        int i, offset;
        int size = 0;
        byte []txBuf = new byte[254];
        /*送受信で同じバッファを使う*/
        byte []rxBuf = txBuf;
        int []rxNum = new int[1];
        int result;

        if (card == null) {
            return 6;
        }
        // Service count 1..16 and block count 1..15 bound the exchange; a 15-block reply needs 12
        // + 15·16 = 252 bytes, just within the 254-byte buffer.
        if (!((1 <= numSvc)&&(numSvc <= 16))) {
            return 6;	
        }
        if (svcNumber == null) {
            return 6;
        }
        if (!((1 <= numBlock)&&(numBlock <= 15))) {
            return 6;	
        }
        if (blockList == null) {
            return 6;
        }
        if (rxData == null) {
            return 6;
        }
        if (status0 == null) {
            return 6;
        }
        if (status1 == null) {
            return 6;
        }
        /*フォーマット化*/
        txBuf[0] = 6;
        System.arraycopy(card.idm, 0, txBuf, 1, 8);
        txBuf[9] = numSvc;
        for (i = 0; i < numSvc; i++) {
        	txBuf[(i * 2) + 10] = (byte) (svcNumber[i] & 0xff);
        	txBuf[(i * 2) + (10 + 1)] = (byte) ((svcNumber[i] >> 8) & 0xff);
        }
        // offset is 2·numSvc, so the block count lands right after the service list at 10 +
        // 2·numSvc and the block list starts one byte later.
        offset = (numSvc << 1);
        txBuf[offset + 10] = numBlock;
        offset = offset + 11;
        /*ブロックリスト要素の先頭ビットが立っていれば2バイト、そうでなければ3バイト*/
        for (i = 0; i < numBlock; i++) {
            // size is both the running length and the index of the next element's first byte; e.g.
            // first bytes 0x80 then 0x00 give size 2 then 5, so five bytes are copied.
            if ((blockList[size] & 0x80) != 0) {
                size = size + 2;
            } else {
                size = size + 3;
            }
            size = (byte) size;
        }
        System.arraycopy(blockList, 0, txBuf, offset, size);
        offset = offset + size;
        /*フレーミング、コマンド発行*/
        result = felicaNfc100Thru(txBuf, offset, 254, rxBuf, rxNum, timeout);
        if (result != 0) {
        	return result;
        }
        /*結果判断*/
        if ((rxNum[0] < 11)
        		|| (rxBuf[0] != 7)
        		|| (!Arrays.equals(Arrays.copyOfRange(rxBuf, 1, (1 + 8)), card.idm))) {
        	return 15;
        }
        // Both flags are stored before status0 is tested, so on return 29 the caller still sees
        // them.
        status0[0] = rxBuf[9];
        status1[0] = rxBuf[10];
        if (status0[0] != 0) {
        	return 29;
        }
        // Data follows the echoed block count at byte 11, 16 bytes per block from byte 12; rxData
        // must hold numBlock·16 bytes.
        if ( ((rxNum[0] < (12 + (numBlock << 4))))
        		|| (rxBuf[11] != numBlock) ) {
        	return 15;
        }
        System.arraycopy(rxBuf, 12, rxData, 0, (numBlock << 4));

        return 0;
    }
    /**
     * Felicaタグへデータを書き込む
     * @param card 対象のFelicaタグの情報を格納する構造体
     * @param numSvc 書き込み処理を行うサービスの数[個]
     * @param svcNumber 対象のサービス番号
     * @param numBlock 書き込み処理を行うブロック数[ブロック]
     * @param blockList 書き込み対象のブロック一覧
     * @param writeData 書き込み時に送信するデータを格納するポインタ
     * @param status0 ステータスフラグ１
     * @param status1 ステータスフラグ２
     * @param timeout 処理実行のタイムアウト時間[ms]
     * @return 0=成功 その他=エラーコード
     */
    public int	   felicaWriteWithoutEncryption(FelicaCard card, byte numSvc, short []svcNumber, byte numBlock,
                                                     byte []blockList, byte []writeData, byte []status0, byte []status1, long timeout) {
        if (dev.mDeviceType != 1) {
            return 38;
        }
        int i, offset, size;
        byte []txBuf = new byte[254];
        /*送受信で同じバッファを使う*/
        byte []rxBuf = txBuf;
        int []rxNum = new int[1];
        int result;

        if (card == null) {
            return 6;
        }
        if (!((1 <= numSvc)&&(numSvc <= 16))) {
            return 6;	
        }
        if (svcNumber == null) {
            return 6;
        }
        // Block count is capped at 13 here because 16 bytes of data per block also go into the
        // same 254-byte frame.
        if (!((1 <= numBlock)&&(numBlock <= 13))) {
            return 6;	
        }
        if (blockList == null) {
            return 6;
        }
        if (writeData == null) {
            return 6;
        }
        if (status0 == null) {
            return 6;
        }
        if (status1 == null) {
            return 6;
        }
        /*フォーマット化*/
        txBuf[0] = 8;
        System.arraycopy(card.idm, 0, txBuf, 1, 8);
        txBuf[9] = numSvc;
        for (i = 0; i < numSvc; i++) {
        	txBuf[(i * 2) + 10] = (byte) (svcNumber[i] & 0xff);
        	txBuf[(i * 2) + (10 + 1)] = (byte) ((svcNumber[i] >> 8) & 0xff);
        }
        offset = numSvc << 1;
        txBuf[offset + 10] = numBlock;
        offset = offset + 11;
        size = 0;
        /*ブロックリスト要素の先頭ビットが立っていれば2バイト、そうでなければ3バイト*/
        for (i = 0; i < numBlock; i++) {
            if ((blockList[size] & 0x80) != 0) {
                size = size + 2;
            } else {
                size = size + 3;
            }
            size = (byte) size;
        }
        System.arraycopy(blockList, 0, txBuf, offset, size);
        offset = offset + size;
        size = numBlock << 4; 
        // e.g. 16 services and 13 three-byte block elements give 32 + 11 + 39 + 208 = 290 bytes,
        // so 6 is returned before any data is copied or sent.
        if (offset + size > 254) {
        	return 6;
        }
        System.arraycopy(writeData, 0, txBuf, offset, size);
        offset = offset + size;
        /*フレーミング、コマンド発行*/
        result = felicaNfc100Thru(txBuf, offset, 254, rxBuf, rxNum, timeout);
        if (result != 0) {
        	return result;
        }
        /*結果判断*/
        if ((rxNum[0] < 11)
        		|| (rxBuf[0] != 9)
        		|| (!Arrays.equals(Arrays.copyOfRange(rxBuf, 1, (1 + 8)), card.idm))) {
        	return 15;
        }
        // The write reply carries only the two status flags after the IDm, so 11 bytes is its full
        // expected length.
        status0[0] = rxBuf[9];
        status1[0] = rxBuf[10];
        if (status0[0] != 0) {
        	return 29;
        }

        return 0;
    }
    /**
     * FelicaタグからSystem Codeを得る
     * @param card 対象のFelicaタグの情報を格納する構造体
     * @param maxNumSys 取得するSystem Codeの最大数
     * @param numSys 取得したSystem Codeの数
     * @param systemCode 取得したSystem Code
     * @param timeout 処理実行のタイムアウト時間[ms]
     * @return 0=成功 その他=エラーコード
     */
    public int	   felicaRequestSystemCode(FelicaCard card, byte maxNumSys, byte []numSys, byte []systemCode, long timeout) {
        if (dev.mDeviceType != 1) {
            return 38;
        }
        byte []txBuf = new byte[254];
        /*送受信で同じバッファを使う*/
        byte []rxBuf = txBuf;
        int []rxNum = new int[1];
        int result;

        if (card == null) {
            return 6;
        }
        if (numSys == null) {
            return 6;
        }
        if (systemCode == null) {
            return 6;
        }
        // maxNumSys caps how many two-byte codes are copied, so systemCode needs 2·maxNumSys
        // bytes.
        if (maxNumSys > 32) {
            return 6;
        }
        /*フォーマット化*/
        txBuf[0] = 12;
        System.arraycopy(card.idm, 0, txBuf, 1, 8);
        /*フレーミング、コマンド発行*/
        result = felicaNfc100Thru(txBuf, 9, 254, rxBuf, rxNum, timeout);
        if (result != 0) {
        	return result;
        }
        /*結果判断*/
        if ((rxNum[0] < 10)
        		|| (rxBuf[0] != 13)
        		|| (!Arrays.equals(Arrays.copyOfRange(rxBuf, 1, (1 + 8)), card.idm))) {
        	return 15;
        }
        // Byte 9 is the number of system codes; the reply must then be at least 10 + 2·numSys[0]
        // bytes.
        numSys[0] = rxBuf[9];
        if (rxNum[0] < (10
        		+ (numSys[0] << 1))) {
        	return 15;
        }
        // When the card reports more codes than maxNumSys, only the first maxNumSys are copied and
        // 17 is returned while numSys[0] keeps the card's full count; e.g. 5 codes with maxNumSys
        // 3 copy 6 bytes.
        if (numSys[0] > maxNumSys) {
        	System.arraycopy(rxBuf, 10, 
        			systemCode, 0, (maxNumSys << 1));
        	return 17;
        }
        System.arraycopy(rxBuf, 10, 
        		systemCode, 0, (numSys[0] << 1));
        return 0;
    }
    /*private 領域*/
    /**
     * felicaPollingの処理の実処理
     * @param params タイムスロット幅、ポーリングコード、ポーリングリクエストコード、読み出すべきタイムスロット数
     * @param card Felicaタグ情報を格納する構造体
     * @param option 通信パラメータ情報を格納する構造体
     * @return 0=成功 その他=エラーコード
     */
    private int	felicaThruPolling(byte []params, FelicaCard card, FelicaCardOption option, long timeout) {
    	byte []txBuf;
    	byte []rxBuf;
    	int []rxNum;
    	int result;

    	// The frame is command 0 followed by the four bytes of params; the 19-byte receive buffer
    	// fits the code, IDm, PMm and up to 2 option bytes.
    	txBuf = new byte[5];
    	rxBuf = new byte[19];
    	rxNum = new int[1];
    	txBuf[0] = 0;
    	System.arraycopy(params, 0, txBuf, 1, 4);
    	result = felicaNfc100Thru(txBuf, 5, 19, rxBuf, rxNum, timeout);
    	if (result != 0) {
    		// Result 17 from the transport is reported as 15, the same as a malformed reply.
    		if (result == 17) {
    			return 15;
    		} else {
    			return result;
    		}
    	}
    	if ((rxNum[0] < 17)
    			||(rxNum[0] > 19)
    			||(rxBuf[0] != 1)) {
    		return 15;
    	}  else {
    		/*Copy*/
    		System.arraycopy(rxBuf, 1, card.idm, 0, 8);
    		System.arraycopy(rxBuf, 9, card.pmm, 0, 8);
    		if (option != null) {
    			// Option length is the number of bytes past the 17-byte header, 0 to 2; e.g. 19
    			// received bytes give 2 option bytes copied from index 17.
    			option.optionLen = (byte) (rxNum[0] - 17);
    			if(option.optionLen > 2) {
    				option.optionLen = 2;
    			}
    			System.arraycopy(rxBuf, 17, option.option, 0, option.optionLen);
    		}
    		return 0;
    	}
    }
    /**
     * receiveコマンドが引数、タイムアウト、返り値によって分れているのを１元管理する
     * @param txBuf 送信するコマンドを格納したバイト配列
     * @param numTx 送信するコマンドのバイト数
     * @param lenRx rxBufに確保したバイト数
     * @param rxBuf NFCリーダライタからの応答を格納するためのバイト配列
     * @param numRx [OUT]NFCリーダライタから受信したバイト数
     * @param timeout 処理実行のタイムアウト時間[ms]
     * @return 0=成功 その他=エラーコード
     */
    public int     felicaCommunicateThru(byte []txBuf, int numTx, int lenRx, byte []rxBuf, int []numRx, long timeout) {
        // Raw pass-through: the caller builds the whole frame, and only the device-type check is
        // added before felicaNfc100Thru.
        if (dev.mDeviceType != 1) {
            return 38;
        }
        return felicaNfc100Thru(txBuf, numTx, lenRx, rxBuf, numRx, timeout);
    }
}
