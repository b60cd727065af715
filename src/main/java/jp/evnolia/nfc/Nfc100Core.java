package jp.evnolia.nfc;

import java.util.Arrays;

 class Nfc100Core extends Nfc100Raw {

	protected static final String TAG = "";

	/**
	 * ACK時刻
	 */
	protected long ackTime = 0;

	/**
	 * <pre>
	 * RC-S620/Sデバイスを初期化します。
	 * 本関数で初期化が失敗した場合、USBケーブルもしくはRC-S620/Sのいずれかを再接続した後に
	 * 再度本関数を実行してください。
	 * キャンセルしたい場合はタイムアウトまで待ってください。
	 * [Raw]
	 * </pre>
	 *
	 * @param timeout タイムアウト(ミリ秒)
	 * @return
	 *      0 - 成功<br>
	 *      1 - 初期化不要<br>
	 *     13 - タイムアウト<br>
	 *     15 - デバイスとの通信エラー<br>
	 *     64 - 通信途中で切れた（が正常受信できた）
	 */
	protected int nfc100InitializeDevice(long timeout) {

		int status = 0;
		byte[] cmd = new byte[3];
		byte[] resp = new byte[10];
		int[] rlen = new int[1];

		// 受信キューをclearする
		nfc100CancelCommand();

		// デバイス情報を取得する
		cmd[0] = (byte) 0xD6;
		cmd[1] = (byte) 0x28;
		status = nfc100ExecuteCommand(cmd, 2, 10, resp, rlen, timeout);
		if (status != 0) {
			if (status == 0x11) {
				status = 0x0F;
			}

			return status;
		}
		if (!(rlen[0] == 10 && resp[0] == (byte) 0xD7 && resp[1] == (byte) 0x29)) {

			return 0x0F;
		}

		// 不揮発性情報を取得する
		if ((resp[9] & 0x01) == 0) {

			return 1;
		}

		// NFC100_CMD_REPAIR_INITROMの実行
		cmd[0] = (byte) 0xD6;
		cmd[1] = (byte) 0x2A;
		cmd[2] = (byte) 0x00;
		status = nfc100ExecuteCommand(cmd, 3, 3, resp, rlen, timeout);
		if (status != 0) {
			if (status == 0x11) {
				status = 0x0F;
			}

			return status;
		}
		if (!((rlen[0] == 3) && (resp[0] == (byte) 0xD7) && (resp[1] == (byte) 0x2B))) {

			return 0x0F;
		}
		status = nfc100ConvertDevStatus(resp[2]);
		if (status != 0) {

			return status;
		}

		status = nfc100Reset(timeout);
		if (status != 0) {

			return status;
		}

		return 0;
	}

	/**
	 * ファームウェアバージョン取得 [Raw]
	 *
	 * @param fw       iFirmwareVersion 受信データ
	 * @param timeout  タイムアウト(0:無限)(msec)
	 * @return 0       成功
	 * 		   0x06    パラメータエラー
	 * 		   0x0D    タイムアウト
	 * 		   0x0F    デバイスとの通信エラー
	 *         Nfc100.ERR_CANCELED キャンセル(内部コマンド)
	 */
	protected int nfc100GetFirmwareVersion(short[] fw, long timeout) {

		int status = 0;
		byte[] data = new byte[]{
				(byte) 0xD6, 0x20
		};
		byte[] resp = new byte[4];
		int[] respLen = new int[1];

		// nullチェック
		if (fw == null) {
			return 0x06;
		}

		status = nfc100ExecuteCommand(data, 2, resp.length, resp, respLen, timeout);
		if (status != 0) {
			if (status == 0x11) {
				status = 0x0F;
			}

			return status;
		}
		if (!(respLen[0] == 4 && resp[0] == (byte) 0xD7 && resp[1] == (byte) 0x21)) {

			return 0x0F;
		}

		fw[0] = (short) ((((short) (resp[2]) & 0xFF) | ((((short) (resp[3])) << 8) & 0xFF00)));

		return 0;
	}

	/**
	 * <pre>
	 * デバイス通信確認をします。
	 * [Raw]
	 * </pre>
	 * @param timeout タイムアウト(ミリ秒)
	 *
	 * @return
	 *      0 成功<br>
	 *     13 タイムアウト<br>
	 *     15 デバイスとの通信エラー<br>
	 *     64 通信途中で切れた（が正常受信できた）
	 */
	protected int nfc100Ping(long timeout) {

		int status = 0;
		short[] fw = new short[1];

		// デバイスにファームウェアバージョンの取得コマンドを送信
		status = nfc100GetFirmwareVersion(fw, timeout);
		if (status != 0) {

			return status;
		}

		return 0;
	}

	/**
	 * <pre>
	 * 通信リセット。
	 * RF通信スピードを再設定します。
	 * [Raw]
	 * </pre>
	 * @param timeout タイムアウト(ミリ秒)
	 *
	 * @return 0 成功<br>
	 * 	     13 タイムアウト<br>
	 *     	 15 デバイスとの通信エラー<br>
	 *       64 通信途中で切れた（が正常受信できた）
	 */
	protected int nfc100Reset(long timeout) {

		int status = 0;

		// RF通信スピードの変更
		status = nfc100SetRfSpeed((byte) 1, (byte) 1, (byte) 1, (byte) 1, timeout);
		if (status != 0) {

			return status;
		}
		// 設定が変わったので、次のポーリングで設定し直させる
		setNfc100LastMode(0);

		return 0;
	}

	/**
	 * NFC100コマンドを実行する [Raw]
	 *
	 * @param cmd           コマンドパケット
	 * @param cmdLen        コマンドパケットの長さ
	 * @param maxRspLen     レスポンスパラメータ最大長
	 * @param rsp           iRespPara レスポンスバッファ
	 * @param rspLen        iRespLen
	 * @param timeout       タイムアウト(0:無限)(msec)
	 * @return 0 成功<br>
	 * 		   0x06    パラメータエラー<br>
	 * 		   0x0D    タイムアウト<br>
	 * 		   0x0F    デバイスとの通信エラー<br>
	 * 		   0x10    送信エラー<br>
	 * 		   0x11 maxRespLenと実際のレスポンスデータ長とを比較して
	 *          実データの方が長く、レスポンスデータの内maxRespLen長分を
	 *          resp格納先にセットした場合<br>
	 *         Nfc100.ERR_CANCELED キャンセル(内部コマンド)
	 */
	protected int nfc100ExecuteCommand(byte[] cmd, int cmdLen, int maxRspLen, byte[] rsp, int[] rspLen, long timeout) {

		int status = 0;

		int offset = 0;
		byte[] frame = new byte[1013];
		int[] rspOffset = new int[1];
		int len = 0;

		// cmdがnull以外かチェック
		if (cmd == null)  {
			return 0x06;
		}

		// rspがnull以外かチェック
		if (rsp == null)  {
			return 0x06;
		}

		// rspLenがnull以外かチェック
		if (rspLen == null)  {
			return 0x06;
		}

		// cmdLenの範囲チェック
		if ((1 <= cmdLen && cmdLen <= 1003)) {

			// フレームのCMD位置(8バイト目)以降にコマンドをコピーする
			System.arraycopy(cmd, 0, frame, 8, cmdLen);

			// NFC100コマンドの実行（内部コマンド）
			status = nfc100ExecuteCommandInternal(frame, cmdLen, rspOffset, rspLen, timeout);
			if (status != 0) {

				return status;
			}

			// RESPオフセットを取得
			offset = rspOffset[0];

			// RESPデータ長を取得
			len = rspLen[0];
			if (len > maxRspLen)  {

				// RESPデータ長の方が大きい場合は、maxRspLen分だけコピーする
				System.arraycopy(frame, offset, rsp, 0, maxRspLen);

				return 0x11;
			}

			System.arraycopy(frame, offset, rsp, 0, len);

		}
		else {

			return 0x06;
		}

		return status;
	}

	/**
	 * RC-S620/S RFコマンドを実行する [Raw]
	 *
	 * @param data        iCommand コマンドデータ<br>
	 *                    DataLengthは含まれない
	 * @param dataLen     iCommandLen コマンドデータ長<br>
	 *                    DataLengthの1octetは含まれない。
	 * @param maxRespLen  iResponseLen 受信データの最大長<br>
	 *                    DataLengthの1octetは含まれない。
	 * @param resp        iResponse レスポンスバッファ<br>
	 *                    DataLengthは含まれない
	 * @param respLen     iResponseLen レスポンデータ長<br>
	 *                    DataLengthの1octetは含まれない。
	 * @param rfCode      iRfCode ResponseCode
	 * @param rfFlag      iRfFlag ResponseFlag
	 * @param eDataLen    TRUE: コマンドデータの前にDataLengthを付加し、レスポンスのDataLengthを除いて返す<br>
	 *                         FALSE: DataLengthを付加しない
	 * @param timeout     RCS620/Sのデータ未受信TIMEOUT(ミリ秒)<br>
	 *                    0はタイムアウトエラーとなる
	 * @param rxTimeout   USBデータ受信タイムアウト(ミリ秒)
	 * @return  SUCCESS      コマンド実行成功（RFレスポンスも正常値） <br>
	 *          ERR_TIMEOUT  USBデータ送受信てタイムアウト(タイムアウトを延ばすとCANCEL操作が遅くなるので注意！)<br>
	 *          ERR_COMP     USBデータ送受信でエラー<br>
	 * 			ERR_CANCELED キャンセル(内部コマンド)<br>
	 *          上記 + RFレスポンス異常
	 */
	protected int nfc100RfCommand(byte[] data, int dataLen, int maxRespLen,byte[] resp, int[] respLen, int[] rfCode
			,byte[] rfFlag, boolean eDataLen, long timeout, long rxTimeout) {

		int status = 0;

		int[] frameLen = new int[1];
		int[] frameOffset = new int[1];
		int irespLen = 0;
		short rfTimeout = 0;
		byte[] frame = new byte[1013];
		byte cmd_flg = (byte)0;

		// lpCommandの確認
		if (dataLen > 0) {
			if (data == null) {
				return 0x06;
			}
		}

		// lpResponseの確認
		if (maxRespLen > 0) {
			if (resp == null) {
				return 0x06;
			}
		}

		// lpResponseとlpResponseLenの整合性
		if (resp != null) {
			if (respLen == null) {
				return 0x06;
			}
		}

		// コマンドデータ長チェック
		status = 0;
		if (eDataLen){
			status = 1;
		}else {
			status = 0;
		}
		if (dataLen + status > 290) {
			return 0x06;
		}

		// タイムアウト算出（10倍した値を設定する。上限0xFFFF）
		if (timeout == 0x00) {
			return 0x0D;
		} else if (timeout >= 6553) {
			rfTimeout = (short) 0xFFFF;
		} else {
			rfTimeout = (short) (timeout * 10);
		}

		// コマンドパケットのデータ作成
		// eDataLenの場合は、frame[12]にDataLengthを書く
		frame[8] = (byte) 0xD6;
		frame[9] = 0x04;
		if (resp == null) {
			frame[10] = 0;
			frame[11] = 0;
		} else {
			frame[10] = (byte) ((rfTimeout & 0xFF) & 0xFFFFFFFF);
			frame[11] = (byte) (((rfTimeout >> 8) & 0xFF) & 0xFFFFFFFF);
		}

		if (dataLen > 0) {
			if (eDataLen){
				frame[12] = (byte) (dataLen + 1);
			}

			System.arraycopy(data, 0, frame, 12 + (eDataLen ? 1 : 0), dataLen);

			status = 4;
			if (eDataLen){
				status = 5;
			}else {
				status = 4;
			}
			irespLen = status + dataLen;
		}else {
			status = 4;
			irespLen = status;
		}
		status = nfc100ExecuteCommandInternal(frame, irespLen, frameOffset, frameLen, rxTimeout);
		if (status != 0) {
			if (!(status == 0x0D || status == 0x0F)) {
				return status;
			}

			// 受信時にエラーが発生した場合はACKを送信してFEliCaCommandの実行をキャンセルさせる。
			nfc100CancelCommand();

			return status;
		}

		if(!(frameOffset[0]==0x08 && frameLen[0]>=0x06 && frame[frameOffset[0]]==(byte)0xd7 && frame[frameOffset[0]+1]==0x05)){
			nfc100CancelCommand();
			return 0x0F;
		}

		if(frameLen[0]>7 && resp != null){
			//レスポンスフレームの解析をする
			cmd_flg = frame[frameOffset[0]+6];
			if((cmd_flg!=0x08 && rfFlag==null)){
				return 0x0F;
			}

			if(eDataLen && frame[frameOffset[0]+7]!=(byte)(frameLen[0]-7)) return 0x0F;

			status = 0;
			if (eDataLen)
				status = 1;
			irespLen = frameLen[0]-7-status;
			respLen[0] = irespLen;
			if(irespLen>maxRespLen){
				System.arraycopy(frame, frameOffset[0]+7+status, resp, 0, maxRespLen);
				//バッファが小さい場合は収まるだけコピーしてエラーを返す
				return 0x11;
			}else {
				System.arraycopy(frame, frameOffset[0]+7+status, resp, 0, irespLen);
			}
		}else if(respLen!=null){
				respLen[0] = 0;
		}

		int cmd_code = (frame[frameOffset[0]+2] | frame[frameOffset[0]+3]<<8 | frame[frameOffset[0]+4]<<16 | frame[frameOffset[0]+5]<<24);

		if(rfCode!=null) rfCode[0]=cmd_code;
		if(rfFlag!=null) rfFlag[0]=cmd_flg;

		//ここでRFコマンド結果のコード値のチェックを行う
		status = nfc100ConvertRfStatus(cmd_code);
		if(status!=0){
			return status;
		}
		return 0;
	}

	/**
	 * ACKを送信する [Raw]
	 *
	 * @param timeout タイムアウト(ms)
	 * @return  ERR_SUCCESS 送信成功<br>
	 *          ERR_COMP    送信エラー(送信タイムアウト含む)
	 */
	protected int nfc100SendAck(long timeout) {

		int status = 0;
		byte[] frame = new byte[6];

		frame[2] = (byte) 0xff;
		frame[4] = (byte) 0xff;
		status = nfc100RawWrite(frame, frame.length, utlGetTimeMsec(), timeout);
		if (status != 0) {
			return status;
		}

		return 0;
	}

	/**
	 * 実行中のコマンドをキャンセルし、受信キューをクリアする [Raw]
	 *
	 * @return 0 成功<br>
	 *         13 TIMEOUT<br>
	 *         15 デバイスとの通信エラー<br>
	 * 		   0x64 通信途中で切れた（が正常受信できた）
	 */
	protected int nfc100CancelCommand() {

		int status = 0;
		byte[] readdata = new byte[1024 / 16];
		long restTimeout = 5;

		// デバイスに送信されているデータをすべて捨てる
		status = nfc100RawDrainTxQueue();
		if (status != 0) {
			return status;
		}

		// 送信後、スリープ
		status = utlMsleep(1);
		if (status != 0) {
			return status;
		}

		// ACK送信
		status = nfc100SendAck(10);
		if (status != 0) {
			return status;
		}

		// デバイスに送信されているデータをすべて捨てる
		status = nfc100RawDrainTxQueue();
		if (status != 0) {
			return status;
		}

		// ACK送信後、スリープ
		status = utlMsleep(1);
		if (status != 0) {
			return status;
		}
		// 残っている受信データを読み捨てる
		long[] tmpTime = new long[1];
		long startTime = utlGetTimeMsec();
		do {
			status = nfc100RawRead(1, readdata.length, readdata, null, startTime, restTimeout);
			if (!(status == 0 || status == 0x0D)) {
				return status;
			}
			restTimeout = utlGetRestTimeout(startTime, 5, tmpTime);
		} while (restTimeout > 0);

		// 受信キューをClear
		status = nfc100RawClearRxQueue();
		if (status != 0) {
			return status;
		}

		return 0;
	}

	/**
	 * <pre>
	 * FeliCaカードに対してFelica_Commandパケットを送信し、
	 * カードからFelica_Responseパケットを受信します。
	 * タイムアウト以内に正しく応答出来なかった場合や、
	 * 実行中の処理をキャンセルさせる場合は、
	 * nfc100CancelCommand()を実行してください。
	 * [Raw]
	 * </pre>
	 * @param commandpara       Felica_Commandのcommand_code以降
	 * @param commandparalen    Felica_Commandのcommand_code以降のサイズ
	 * @param maxResponseparaLen レスポンスパラメータ最大長
	 * @param response          レスポンスバッファ
	 * @param responselen       レスポンスVALUEの長さを取得する変数のアドレス
	 * @param htimeOut          タイムアウト(ms)
	 * @param wait_rxTimeout    USBデータ受信のタイムアウト(ms)
	 *
	 * @return 0             成功<br>
	 * 		   0x06          パラメータエラー<br>
	 *         0x0D          タイムアウト<br>
	 *         0x0F          デバイスとの通信エラー<br>
	 * 		   0x10          送信エラー<br>
	 * 		   0x11          受信データ長がresponse以上のサイズとなった<br>
	 * 		   0x64          通信途中で切れた（が正常受信できた）
	 */
	protected int nfc100FelicaCommand(byte[] commandpara, int commandparalen, int maxResponseparaLen
			,byte[] response, int[] responselen, long htimeOut, long wait_rxTimeout) {

		int status = 0;
		//検査
		if(!(commandparalen <= 254))
			return 0x06;

		status = nfc100RfCommand(commandpara, commandparalen, maxResponseparaLen, response, responselen
				,null, null, true, htimeOut, wait_rxTimeout);
		if (status != 0) {
			return status;
		}
		return 0;
	}

	/**
	 * RFを消す [Raw]
	 * @param timeout タイムアウト(0:無限)(msec)
	 * @return  0 成功<br>
	 *          0x0F     送信エラー<br>
	 * 		    0x0D     タイムアウト<br>
	 *          0x06  パラメータエラー<br>
	 *          Nfc100.ERR_CANCELED キャンセル(内部コマンド)
	 */
	protected int nfc100RfOff(long timeout) {

		int status = 0;
		byte[] data = new byte[]{
				(byte) 0xD6, 0x06, 0x00
		};
		byte[] resp = new byte[3];
		int[] respLen = new int[1];

		status = nfc100ExecuteCommand(data, 3, resp.length, resp, respLen, timeout);
		if (status != 0) {
			if (status == 0x11) {
				status = 0x0F;
			}

			return status;
		}
		if (!((respLen[0] == 3) && (resp[0] == (byte) 0xD7) && (resp[1] == (byte) 0x07))) {

			return 0x0F;
		}

		status = nfc100ConvertDevStatus(resp[2]);
		if (status != 0) {

			return status;
		}

		return 0;
	}

	/**
	 * RFを入れる [Raw]
	 *
	 * @param timeout タイムアウト(0:無限)(msec)
	 * @return  0 成功<br>
	 *          0x0F     送信エラー<br>
	 * 		    0x0D     タイムアウト<br>
	 * 		    0x06     パラメータエラー<br>
	 * 		Nfc100.ERR_CANCELED キャンセル(内部コマンド)
	 */
	protected int nfc100RfOn(long timeout) {

		int status = 0;
		byte[] data = new byte[]{
				(byte) 0xD6, 0x06, 0x01
		};
		byte[] resp = new byte[3];
		int[] respLen = new int[1];

		status = nfc100ExecuteCommand(data, 3, resp.length, resp, respLen, timeout);
		if (status != 0) {
			if (status == 0x11) {
				status = 0x0F;
			}

			return status;
		}
		if (!((respLen[0] == 3) && (resp[0] == (byte) 0xD7) && (resp[1] == (byte) 0x07))) {

			return 0x0F;
		}

		status = nfc100ConvertDevStatus(resp[2]);
		if (status != 0) {

			return status;
		}

		return 0;
	}

	/**
	 * 送受信のRF通信速度と変調方式を設定する [Raw]
	 *
	 * @param txRbt 送信時の[カード検出]のスキャン対象とするRF通信スピード(1〜15)<br>
	 * @param txSpeed    送信時の通信速度(1〜10)<br>
	 * @param rxRbt 非接触ICカード検出時（１枚の時）の到達速度の変調方式(1〜15)<br>
	 * @param rxSpeed 送信時の変調方式(1〜10)<br>
	 * @param timeout        タイムアウト(0:無限)(msec)
	 * @return　    0 成功<br>
	 *          0x0F     送信エラー<br>
	 * 		    0x0D     タイムアウト<br>
	 * 		    0x06     パラメータエラー<br>
	 * 		Nfc100.ERR_CANCELED キャンセル(内部コマンド)
	 */
	protected int nfc100SetRfSpeed(byte txRbt, byte txSpeed, byte rxRbt
			,byte rxSpeed, long timeout) {

		int status = 0;
		byte[] resp = new byte[3];
		int[] respLen = new int[1];

		if (     txRbt < 1 || txRbt > 15 ||
				rxRbt < 1 || rxRbt > 15 ||
				txSpeed < 1 || txSpeed > 10 ||
				rxSpeed < 1 || rxSpeed > 10) {

			return 0x06;
		}

		status = nfc100ExecuteCommand(new byte[]{(byte)0xd6, 0x00, txRbt, txSpeed, rxRbt, rxSpeed},
				6, resp.length, resp, respLen, timeout);
		if (status != 0) {
			if (status == 0x11) {
				status = 0x0F;
			}

			return status;
		}
		if (!((respLen[0] == 3) && (resp[0] == (byte) 0xD7) && (resp[1] == (byte) 0x01))) {

			return 0x0F;
		}

		status = nfc100ConvertDevStatus(resp[2]);
		if (status != 0) {

			return status;
		}

		return 0;
	}

	/**
	 * <pre>
	 * 通信条件の設定をします。
	 * 正しい設定を行っても通信可能かどうかは
	 * カードの種類や通信条件により規定されています。
	 * この関数では、さまざまな設定が可能ですが、通信可能な条件で設定を行ってください。
	 * 下記通信条件の全データ（ただし残り送信バイト数以外）を再設定したい場合は、
	 * 設定する順番は任意です。
	 * [Raw]
	 * </pre>
	 * @param params    パラメータ。
	 *                 詳細はNFC100リファレンスマニュアル記載の表を参照してください。
	 * @param paramslen パラメータの長さ
	 * @param timeout   タイムアウト(ミリ秒)
	 * @return
	 *      0   成功<br>
	 *      6   パラメータエラー<br>
	 *     13   タイムアウト<br>
	 *     15   デバイスとの通信エラー<br>
	 *     64   通信途中で切れた（が正常受信できた）
	 */
	protected int nfc100SetProtocol(byte[] params, int paramslen, long timeout) {

		int status = 0;
		byte[] buff = new byte[42];
		byte[] resp = new byte[3];
		int[] respLen = new int[1];

		// nullチェック
		if (params == null) {
			return 0x06;
		}

		// paramsLenの範囲チェック（偶数。最大長あり）
		if (paramslen % 2 != 0) {
			return 0x06;
		}

		if (!(1 <= (paramslen / 2) && (paramslen / 2) <= 19)) {
			return 0x06;
		}

		buff[0] = (byte) 0xd6;
		buff[1] = 0x02;

		System.arraycopy(params, 0, buff, 2, paramslen);

		status = nfc100ExecuteCommand(buff, 2 + paramslen, resp.length, resp, respLen, timeout);
		if (status != 0) {
			if (status == 0x11) {
				status = 0x0F;
			}

			return status;
		}
		if (!((respLen[0] == 3) && (resp[0] == (byte) 0xD7) && (resp[1] == (byte) 0x03))) {

			return 0x0F;
		}

		status = nfc100ConvertDevStatus(resp[2]);
		if (status != 0) {

			return status;
		}

		return 0;
	}

	/**
	 * <pre>
	 * 通信条件の読み取りをします。
	 * 「nfc100SetProtocol」を参照してください。引数paramslenに渡すパラメータ項目の数（１から１９の間）。
	 * 例えば、通信スピード設定値（PL#00のみ）だけを読み取りたい場合は、
	 * paramsにPL#00だけを格納し、paramslenに１を指定してください。
	 * [Raw]
	 * </pre>
	 * @param params パラメータ<br>
	 *               詳細はNFC100リファレンスマニュアル記載の表を参照してください。
	 * @param paramslen       パラメータの個数
	 * @param response        レスポンスバッファ
	 * @param responseparamax レスポンスバッファのサイズ
	 * @param timeout         タイムアウト(ミリ秒)
	 * @return
	 *      0 成功<br>
	 *      6 パラメータエラー<br>
	 *     13 タイムアウト<br>
	 *     15 デバイスとの通信エラー<br>
	 *     17 レスポンスが期待より短かった<br>
	 *     64 通信途中で切れた（が正常受信できた）
	 */
	protected int nfc100GetProtocol(byte[] params, int paramslen, byte[] response
			,int[] responseparamax, long timeout) {

		int status = 0;
		byte[] frame = new byte[22];
		byte[] data = new byte[42];
		int[] datalen = new int[1];
		int datacopyLen = 0;

		// nullチェック
		if (params == null) {
			return 0x06;
		}
		if (response == null) {
			return 0x06;
		}
		if (responseparamax == null) {
			return 0x06;
		}
		if (responseparamax[0] < paramslen << 1) {
			return 0x06;
		}

		// paramsLenの範囲チェック（最大長あり）
		if (!(1 <= paramslen && paramslen <= 19)) {
			return 0x06;
		}

		frame[0] = (byte) 0xD6;
		frame[1] = 0x26;
		System.arraycopy(params, 0, frame, 2, paramslen);

		status = nfc100ExecuteCommand(frame, 2 + paramslen, data.length, data, datalen, timeout);
		if (status != 0) {
			if (status == 0x11) {
				status = 0x0F;
			}

			return status;
		}

		if (!((datalen[0] >= 3) && (datalen[0] % 2 == 0) && (data[0] == (byte) 0xD7) && (data[1] == (byte) 0x27))) {

			return 0x0F;
		}

		if (datalen[0] < 2 + 2 * paramslen) {
			datacopyLen = datalen[0] - 2;
			responseparamax[0] = datalen[0] - 2;
			System.arraycopy(data, 2, response, 0, responseparamax[0]);

			return 0x11;
		}
		else {
			datacopyLen = 2 * paramslen;
			System.arraycopy(data, 2, response, 0, datacopyLen);
			responseparamax[0] = 2 * paramslen;
		}

		return 0;
	}

	/**
	 * 受信キューをクリアする [Raw]
	 * @return 0 成功<br>
	 *         13 タイムアウト<br>
	 *         15 デバイスとの通信エラー<br>
	 * 		   64 通信途中で切れた（が正常受信できた）
	 */
	protected int nfc100ClearRxQueue() {

		int status = 0;

		status = nfc100RawClearRxQueue();
		if (status != 0) {

			return status;
		}

		return 0;
	}

	/**
	 * ACK時刻を記録する [Raw]
	 */
	protected void nfc100SetAckTime() {

		ackTime = utlGetTimeMsec();
	}

	/**
	 * ACK時刻を取得する [Raw]
	 *
	 * @param ptMsec  ACKを受信した時刻(ミリ秒単位)
	 * @return 0 成功<br>
	 *         6 パラメータエラー
	 */
	protected int nfc100GetAckTime(long[] ptMsec) {

		if (ptMsec == null) {
			return 0x06;
		}
		else {
			ptMsec[0] = ackTime;
		}

		return 0;
	}

	/**
	 * NFC100コマンドを実行する(内部コマンド) [Raw]
	 *
	 * @param frame        コマンドフレームバッファ（コマンドは8バイト目以降に格納済み）
	 * @param dataLen      コマンドパケットの長さ
	 * @param retOffset    コマンド結果を含む追加データのフレームバッファ内オフセット
	 * @param pFrameLen    追加データ長
	 * @param timeout      タイムアウト(0:無限)(msec)
	 * @return 0 成功<br>
	 * 		   0x06    パラメータエラー<br>
	 * 		   0x0D    タイムアウト<br>
	 * 		   0x0F    デバイスとの通信エラー<br>
	 * 		   0x10    送信エラー<br>
	 * 		   0x64 通信途中で切れた（が正常受信できた）<br>
	 * 		 Nfc100.ERR_CANCELED キャンセル(内部コマンド)
	 */
	protected int nfc100ExecuteCommandInternal(byte[] frame, int dataLen, int[] retOffset
			,int[] pFrameLen, long timeout) {

		int status = 0;
		int[] dataOffset = new int[1];
		byte dcs = 0;

		long time = 0;
		int[] receiveAckCommand = new int[1];
		int[] readLen = new int[1];
		int received = 0;

		dataOffset[0] = 0;

		// dataLenの範囲チェック
		if (!(1 <= dataLen && dataLen <= 1003)) {
			return 0x06;
		}

		// RX_INをclearする
		status = nfc100RawClearRxQueue();
		if (status != 0) {
			return status;
		}

		// 送受信の開始時刻を取得する
		time = utlGetTimeMsec();

		// frameのヘッダを編集
		frame[0] = 0;
		frame[1] = 0;
		frame[2] = (byte) 0xff;
		frame[3] = (byte) 0xff;
		frame[4] = (byte) 0xff;
		frame[5] = (byte) (dataLen & 0xFF);
		frame[6] = (byte) (((dataLen >> 8) & 0xFF) & 0xFFFFFFFF);
		frame[7] = (byte) (-((frame[5] + frame[6]) & 0xFFFFFFFF));

		// frameのCmdCode以降のDCSを算出
		dcs = nfc100CalcDcs(frame, 8, dataLen);

		frame[8 + dataLen] = (byte) (dcs & 0xFF);
		frame[8 + dataLen + 1] = (byte) 0x00;

		// フレームを送信する
		status = nfc100RawWrite (frame, 8 + dataLen + 2, time, timeout);
		if (status != 0) {
			return status;
		}

		// ACK受信(6byte)とデータ受信
		status = nfc100RawRead (6, 1013, frame, readLen, time, timeout);
		if (status != 0) {
			return status;
		}

		// ACK判断
		byte[] tmpBuffForAckReceive = Arrays.copyOf(frame, 6);
		byte[] tmpBuffFor = new byte[] {0x00, 0x00, (byte) 0xff, 0x00, (byte) 0xff, 0x00};
		if (Arrays.equals(tmpBuffForAckReceive, tmpBuffFor)) {
			receiveAckCommand[0] = 1;

			// ACK Receive
			nfc100SetAckTime();

			// 受信データ長
			readLen[0] -= tmpBuffFor.length;

			// ACK以降の受信データを先頭に詰める
			System.arraycopy(frame, 6, frame, 0, readLen[0]);

			// レスポンスヘッダ(6byte)が揃っていなければ受信する
			if (readLen[0] < 6) {
				received = readLen[0];

				// 6 - 受信済み長さを受信する
				status = nfc100RawRead(6 - received, 1013 - received, frame, received, readLen, time, timeout);
				if (status != 0) {
					return status;
				}

				// 今回の受信長に受信済み長さを加算する
				readLen[0] += received;
			}
		}

		tmpBuffFor = new byte[] {0x00, 0x00, (byte) 0xff};
		byte[] tmpBuffForCheck = Arrays.copyOf(frame, tmpBuffFor.length);
		if (!Arrays.equals(tmpBuffForCheck, tmpBuffFor)) {
			return 0x0F;
		}

		// レスポンスデータ判定
		if (frame[3] == (byte) 0xff && frame[4] == (byte) 0xff) {
			int lenExtend = 0;

			// 追加データ長さ未受信であれば受信する
			if (readLen[0] < 9) {
				received = readLen[0];

				// header length - 受信済み長さを受信する
				status = nfc100RawRead(9 - received, 1013 - received, frame, received, readLen, time, timeout);
				if (status != 0) {
					return status;
				}

				// 今回の受信長に受信済み長さを加算する
				readLen[0] += received;
			}

			// 追加データ長さの取得
			lenExtend = (short) ((frame[5] & 0xFF) | (frame[6] << 8));

			// 追加データ取得
			dataOffset[0] = 8;
			retOffset[0] = dataOffset[0];
			pFrameLen[0] = lenExtend;

		} else {
			// checksumチェック
			if (!(((frame[3] + frame[4]) & 0xFF) == 0)) {
				return 0x0F;
			}

			// 追加データ取得
			dataOffset[0] = 5;
			retOffset[0] = dataOffset[0];
			pFrameLen[0] = frame[3] & 0xFF;
		}

		// parameterチェック
		if (pFrameLen[0] > 1003) {
			return 0x0F;
		}

		// データ＋DCS＋Postambleが揃っていなければ残りを受信する
		if (readLen[0] < dataOffset[0] + pFrameLen[0] + 2) {

			// pFrameLen[0] + dataOffset[0] + 2 - readLen[0] bytes読み込む
			status = nfc100RawRead (pFrameLen[0] + dataOffset[0] + 2 - readLen[0], pFrameLen[0] + dataOffset[0] + 2 - readLen[0], frame, readLen[0], null, time, timeout);
			if (status != 0) {
				return status;
			}
		}

		// DCSbyter計算
		dcs = nfc100CalcDcs(frame, dataOffset[0], pFrameLen[0]);
		if (!(frame[(dataOffset[0] + pFrameLen[0])] == dcs && frame[(dataOffset[0] + pFrameLen[0] + 1)] == (byte) 0x00)) {
			return 0x0F;
		}

		// ACKを受信していなければレスポンス受信時刻をACK時刻とする
		if (receiveAckCommand[0] != 1) {
			nfc100SetAckTime();
		}

		return 0;
	}

	/**
	 * DCSを計算する [Raw]
	 *
	 * @param frame  フレームバッファ
	 * @param offset フレームバッファ内オフセット
	 * @param len    長さ
	 * @return       算出されたDCS
	 */
	protected byte nfc100CalcDcs(byte[] frame, int offset, int len) {

		byte dcs = 0;
		int i = offset;

		for (i = offset; i < (offset + len); i++) {
			int tmpDcs = 0;

			tmpDcs = dcs + frame[i];
			dcs = (byte) (tmpDcs & 0xFF);
		}

		return (byte) (-dcs);
	}

	/**
	 * 残りタイムアウトを取得する [Raw]
	 * @param startMsec 開始時刻
	 * @param timeout タイムアウト
	 * @param ptMsec  呼び出し中の時刻
	 * @return　残りタイムアウト
	 */
	protected long utlGetRestTimeout(long startMsec, long timeout, long[] ptMsec) {

		ptMsec[0] = utlGetTimeMsec();

		if ((ptMsec[0] - startMsec) >= timeout) {
			return 0;
		}

		return timeout - (ptMsec[0] - startMsec);
	}

	/**
	 * ミリ秒単位で現在の時刻を取得する [Raw]
	 * @return 現在の時刻
	 */
	protected long utlGetTimeMsec() {

		return System.currentTimeMillis();
	}

	/**
	 * ミリ秒単位でスリープする [Raw]
	 * @return 0 成功<br>
	 *         9 割り込みが発生した
	 */
	protected int utlMsleep(long msec) {
		synchronized(this){
			try {
				this.wait(msec);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return 9;
			}

			return 0;
		}
	}

	/**
	 * ステータスコードを変換する(デバイスコマンド用) [Raw]
	 *
	 * @param devStatus ステータスコード
	 * @return 0  成功<br>
	 *         13 タイムアウト<br>
	 *         38 デバイスエラー
	 */
	protected static int nfc100ConvertDevStatus(byte devStatus) {
		switch (devStatus) {

		case 0x0:
			return 0;

		case 0x3:
			return 13;

		default:
			return 38;
		}
	}

	/**
	 * ステータスコードを変換する(RFコマンド用) [Raw]
	 *
	 * @param rfStatus ステータスコード
	 * @return 0  成功<br>
	 *         13 タイムアウト(bit7, bit9, bit11)<br>
	 *         25 RFエラー(bit10)<br>
	 *         14 RFエラー(bit1, bit2)<br>
	 *         38 その他のエラー
	 */
	protected static int nfc100ConvertRfStatus(int rfStatus) {
		if ((rfStatus & (1 << 7)) != 0) {
			return 13;
		}
		if ((rfStatus & (1 << 11)) != 0) {
			return 13;
		}
		if ((rfStatus & (1 << 9)) != 0) {
			return 13;
		}

		if ((rfStatus & (1 << 10)) != 0) {
			return 25;
		}

		if ((rfStatus & (1 << 1)) != 0) {
			return 14;
		}
		if ((rfStatus & (1 << 2)) != 0) {
			return 14;
		}

		if (rfStatus == 0) {
			return 0;
		}

		// 上記以外は 38とする。
		return 38;
	}
}
