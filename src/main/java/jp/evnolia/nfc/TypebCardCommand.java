package jp.evnolia.nfc;

public final class TypebCardCommand extends Iso14443_4_CC {

	/**
	 * Polling TYPEB: REQB/ATQB, then ATTRIB at 106 kbps.
	 * <ul>
	 * <li> ISO 14443-4 is set up when param and info are given and the card says it is compliant.
	 * </ul>
	 * @param reqbParam REQB parameter
	 * @param inData Higher layer INF sent with ATTRIB (Can be NULL)
	 * @param inLen Higher layer INF length
	 * @param param Operation parameter (Can be NULL)
	 * @param card TYPEB card information (OUT)
	 * @param attrib ATTRIB response (OUT, Can be NULL)
	 * @param info ISO 14443-4 Information (IN/OUT, Can be NULL)
	 * @param timeout Timeout (ms)
	 * @return Return value
	 */

	public int nfc100TypebPolling(TypebCardReqbParam reqbParam, byte[] inData, int inLen,
								  Iso14443_4_Card.Iso14443_4_Param param, TypebCard card, TypebCardAttrib attrib,
								  Iso14443_4_Info info, long timeout) {
		if (dev.mDeviceType != 1) {
			return 38;
		}
		int result;
		byte txBuff[] = new byte[254];
		byte rxBuff[] = new byte[TypebCardAttrib.TYPEB_CARD_MAX_ATTRIB_LEN];
		int rxLen[] = new int[1];
		byte cid = 0;
		byte fsdi = 8;
		byte fwi;
		long waitRspMsec;

		if ((reqbParam == null) || (card == null)) {
			return 6;
		}

		if ((inLen < 0) || (inLen > txBuff.length - 9) || ((inLen > 0) && (inData == null))) {
			return 6;
		}

		/* RF setup (106 kbps Type B) */
		result = nfc100SetRfSpeed((byte) 3, (byte) 7, (byte) 3, (byte) 7, 500L);
		if (result != 0) {
			return result;
		}
		result = nfc100SetProtocol(IPNFCLibConstants.nfc100TypebDefaultProtocol,
				IPNFCLibConstants.nfc100TypebDefaultProtocol.length, 500L);
		if (result != 0) {
			return result;
		}
		// FeliCa and Type A polling set up their own mode again
		setNfc100LastMode(2);

		/* send REQB and receive ATQB */
		txBuff[0] = 0x05;	// APf
		txBuff[1] = reqbParam.afi;
		txBuff[2] = (byte) (reqbParam.extendedAtqb ? 0x10 : 0x00);	// PARAM: REQB, 1 slot
		result = nfc100RfCommand(txBuff, 3, 13, rxBuff, rxLen, null, null, false, 3, timeout);
		if (result != 0) {
			if (result == 17) {
				result = 15;
			}
			return result;
		}

		// 50 PUPI(4) Application data(4) Protocol info(3, or 4 in the extended ATQB)
		if ((rxLen[0] < 12) || (rxBuff[0] != 0x50)) {
			return 15;
		}
		System.arraycopy(rxBuff, 1, card.pupi, 0, 4);
		System.arraycopy(rxBuff, 5, card.applicationData, 0, 4);
		card.protocolInfoLen = (byte) (rxLen[0] - 9);
		System.arraycopy(rxBuff, 9, card.protocolInfo, 0, card.protocolInfoLen);
		card.attrib = attrib;
		card.privData = null;

		/* ISO 14443-4 setup (Protocol_Type bit 1: compliant with ISO 14443-4) */
		if ((param != null) && (info != null) && ((card.protocolInfo[1] & 0x01) != 0)) {
			if ((result = iso14443_4_CcGetDefaultConfig(info.conf)) != 0) {
				return result;
			}
			if (!param.useCid) {
				info.conf.useCid = false;
			}
			if (param.useNad) {
				info.conf.useNad = true;
			}
			info.conf.cid = param.cid;
			info.conf.nad = param.nad;
			info.conf.fsdi = param.fsdi;
			info.conf.advancedFeature = reqbParam.advancedProtocol;

			result = iso14443_4_CcStubTypebNfc100Initialize(info);
			if (result != 0) {
				return result;
			}
			// setup clears useCid when the card does not support CID
			result = iso14443_4_CcInitialize(info.conn, info.devf, info.conf, card);
			if (result != 0) {
				return result;
			}
			card.privData = info;

			if (info.conf.useCid) {
				cid = info.conf.cid;
			}
			fsdi = info.conf.fsdi;
		}

		/* send ATTRIB */
		txBuff[0] = 0x1d;
		System.arraycopy(card.pupi, 0, txBuff, 1, 4);
		txBuff[5] = 0x00;							// Param 1: default TR0, TR1, SOF and EOF
		txBuff[6] = (byte) (fsdi & 0x0f);			// Param 2: 106 kbps both ways, FSDI
		txBuff[7] = (byte) (card.protocolInfo[1] & 0x0f);	// Param 3: confirm Protocol_Type
		txBuff[8] = (byte) (cid & 0x0f);			// Param 4: CID
		if (inLen > 0) {
			System.arraycopy(inData, 0, txBuff, 9, inLen);
		}

		// FWI above 14 falls back to 4
		fwi = (byte) ((card.protocolInfo[2] >> 4) & 0x0f);
		waitRspMsec = Iso14443_4_Macro.iso14443_4_CcFwt(fwi <= 14 ? (int) fwi : 4);
		waitRspMsec += Iso14443_4_Macro.iso14443_4_CcFwtDelta();
		waitRspMsec += 20; // device timer
		result = nfc100RfCommand(txBuff, 9 + inLen, rxBuff.length, rxBuff, rxLen, null,
				null, false, waitRspMsec, timeout);
		if (result != 0) {
			if (result == 17) {
				result = 15;
			}
			return result;
		}

		// MBLI and CID, then the higher layer response
		if ((rxLen[0] < 1) || ((rxBuff[0] & 0x0f) != cid)) {
			return 15;
		}
		if (attrib != null) {
			attrib.len = rxLen[0];
			System.arraycopy(rxBuff, 0, attrib.data, 0, rxLen[0]);
		}

		return 0;
	}

    /**
     * Communication with a TYPEB card
     * <ul>
     * <li> For ISO 14443-4 compatible, supports only CC command.
     * </ul>
     * @param card TYPEB target card information obtained from nfc100TypebPolling
     * @param inData CC command to send or any other command
     * @param inLen Data length to send
     * @param maxOutLen Size of outData
     * @param outData received data
     * @param outLen Number of received data
     * @param config RF hardware setting (not used for TYPEB: NULL)
     * @param timeout1 Timeout (ms) before receiving response
     * @param timeout2 Timeout (ms) after receiving data
     * @return Return value
     */

	public int nfc100TypebCommand(TypebCard card, byte[] inData, int inLen, int maxOutLen, byte[] outData, int[] outLen,
								  int[] config, long timeout1, long timeout2) {
		if (dev.mDeviceType != 1) {
			return 38;
		}
		int result;

		if ((card == null) || ((inLen > 0) && (inData == null)) || (outData == null) || (outLen == null)) {
			return 6;
		}

		if (card.privData != null) {
			/* ISO 14443-4 card */
			return iso14443_4_CcCommand(((Iso14443_4_Info) card.privData).conn, inData, inLen, maxOutLen,
					outData, outLen, timeout2);
		}

		result = nfc100RfCommand(inData, inLen, maxOutLen, outData, outLen, null, null, false, timeout1, timeout2);
		if (result == 17) {
			return 15;
		}
		return result;
	}

}
