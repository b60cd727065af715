package jp.evnolia.nfc;

public final class TypeaCardCommand extends TypeaCardCommandInternal {

	/**
	 * Polling TYPEA.
	 * @param inData Request data
	 * @param inLen Request data length
	 * @param param Operation parameter
	 * @param card TYPEA card information (OUT)
	 * @param ats Card ATS information (IN/OUT)
	 * @param info ISO 14443-4 Information (IN/OUT)
	 * @param timeout Timeout (ms)
	 * @return Return value
	 */

	public int nfc100TypeaPolling(byte[] inData, int inLen, Iso14443_4_Card.Iso14443_4_Param param, TypeaCard card,
								  Iso14443_4_Card.Iso14443_4_Ats ats, Iso14443_4_Info info, long timeout) {
		if (dev.mDeviceType != 1) {
			return 38;
		}
		int result;

		if(inLen > 0){
			if(inLen < 4 || inLen > 10){
				return 6;
			}
			if((inLen - (inLen/3)*3) !=1){
				return 6;
			}
			if(inData == null){
				return  6;
			}
		}
		// Parameter check
		if(param != null){
			if(param.useCid == true){
				if(param.cid < 0 || param.cid > 14){
					return 6;
				}
			}

			if (param.useNad == true) {
				if((param.nad & 0x88) != 0) {
					/* RFU */
					return 6;
				}
			}

			if((param.fsdi < 0) || (param.fsdi > 15) || (param.drCapability < 0) || (param.drCapability > 7)
					|| (param.dsCapability < 0) || (param.dsCapability > 7)){
				return 6;
			}
		}

		if(card == null) {
			return 6;
		}

		// Polling
		result = nfc100TypeaPollingInternal(true, inData, inLen, param, card, ats, info, timeout);

		if(result != 0) {
			return result;
		}

		return 0;
	}

    /**
     * Communication of a command other than ISO 14443-4 compliant TYPEA
     * <ul>
     * <li> For ISO 14443-4 compatible, supports only CC command.
     * </ul>
     * @param card TYPEA target card information obtained from nfc100TypeaPolling
     * @param inData CC command to send or any other command
     * @param inLen Data length to send
     * @param maxOutLen Size of outData
     * @param outData received data
     * @param outLen Number of received data
     * @param config RF hardware setting (Initial: NULL)
     * @param timeout1 Timeout (ms) before receiving response
     * @param timeout2 Timeout (ms) after receiving data
     * @return Return value
     */

	public int nfc100TypeaCommand(TypeaCard card, byte[] inData, int inLen, int maxOutLen, byte[] outData, int[] outLen,
								  int[] config, long timeout1, long timeout2) {
		if (dev.mDeviceType != 1) {
			return 38;
		}
		int result;
		byte hwConfig[] = new byte[6];
		byte rxLastBits[] = new byte[1];
		boolean crcFlag = false;

		if((inLen > 0) && (inData == null)) {
			return 6;
		}

		if((card.ats == null) && (inLen > 290)) {
			return 6;
		}

		if(outData == null) {
			return 6;
		}

		if(outLen == null) {
			return 6;
		}

		if ((card.ats != null) && (card.privData != null) && ((card.sak & 0x20) != 0)) {
			/* For ISO 14443-4 card, only acccept CC command */
			result = iso14443_4_CcCommand(
					((Iso14443_4_Info) (card.privData)).conn, inData, inLen, maxOutLen, outData, outLen, timeout2);

			if (result != 0) {
				return result;
			}
		} else {

			/* Set RF hardware configuration */
			if (config != null) {
				crcFlag = true;
				hwConfig[0] = 0x01;
				hwConfig[1] = TypeaCardMacro.nfc100TypeaRfConfigAddCrc(config[0]);
				hwConfig[2] = 0x02;
				hwConfig[3] = TypeaCardMacro.nfc100TypeaRfConfigCheckCrc(config[0]);
				hwConfig[4] = 0x08;
				hwConfig[5] = TypeaCardMacro.nfc100TypeaRfConfigCryptO1(config[0]);

				result = nfc100SetProtocol(hwConfig, 6, 500L);

				if (result != 0) {
					return result;
				}
			}

			result = nfc100RfCommand(inData, inLen, maxOutLen, outData, outLen, null,
					rxLastBits,false, timeout1, timeout2);

			if (result != 0) {
				if(result == 17){
					return  15;
				}
				return result;
			}


			if((rxLastBits[0] >= 0x01) && (rxLastBits[0] <= 0x07)){
				// Bits are zeroed
				outData[outLen[0] - 1] = (byte)(outData[outLen[0] - 1] & ((1<<(rxLastBits[0]))-1));
			}

			/* reset RF hardware configuration */
			if (crcFlag == true) {
				hwConfig[0] = 0x01;
				hwConfig[1] = 0x01;
				hwConfig[2] = 0x02;
				hwConfig[3] = 0x01;
				hwConfig[4] = 0x08;
				hwConfig[5] = 0x00;
				result = nfc100SetProtocol(hwConfig, 6, 500L);

				if (result != 0) {
					return result;
				}
			}
		}

		return 0;
	}

    /**
     * Transmit Deselect to the TYPEA card
     * <ul>
     * <li> If ISO 14443-4 compliant, send DESELECT commands.
     * <li> Otherwise, transmit HLTA
     * </ul>
     * @param card TYPEA card information
     * @param timeout Timeout (ms)
     * @return Return value
     */

	public int nfc100TypeaDeselect(TypeaCard card, long timeout) {
		if (dev.mDeviceType != 1) {
			return 38;
		}
		int result;

		if ((card.ats != null) && (card.privData != null) && ((card.sak & 0x20) != 0)) {
			/* ISO 14443-4 PICC */
			result = iso14443_4_CcDeselect(((Iso14443_4_Info) card.privData).conn, timeout);

			if (result != 0) {
				return result;
			}

		} else {
			/* Non ISO 14443-4 PICC */
			result = nfc100TypeaSendHlta(card, timeout);

			if (result != 0) {
				return result;
			}
		}

		return 0;
	}

	/*
	 * Select(silent select) TYPEA
	 *
     * @param param Operation parameter (Can be NULL)
     * @param card TYPEA card information
     * @param timeout Timeout (ms)
     * @return Return value
	 */

	public int nfc100TypeaSelect(Iso14443_4_Card.Iso14443_4_Param param, TypeaCard card, long timeout) {
		if (dev.mDeviceType != 1) {
			return 38;
		}

		int result;

        // Parameter check
        if(param != null){
            if(param.useCid == true){
                if(param.cid < 0 || param.cid > 14){
                    return 6;
                }
            }

            if (param.useNad == true) {
                if((param.nad & 0x88) != 0) {
                    /* RFU */
                    return 6;
                }
            }

            if((param.fsdi < 0) || (param.fsdi > 15) || (param.drCapability < 0) || (param.drCapability > 7)
                    || (param.dsCapability < 0) || (param.dsCapability > 7)){
                return 6;
            }
        }

        if(card == null) {
            return 6;
        }

		/* Re-polling with the stored card information */
		result = nfc100TypeaPollingInternal(false, card.uid, card.uidLen, param, card, card.ats,
				(Iso14443_4_Info) card.privData, timeout);

		if (result != 0) {
			return result;
		}

		return 0;
	}

	private int nfc100TypeaSendHlta(TypeaCard card, long timeout) {
		if (dev.mDeviceType != 1) {
			return 38;
		}
		int result;
		byte buf[] = new byte[16];
		int outLen[] = new int[1];
		int rfConfig[] = new int[1];

		TypeaCardMacro.nfc100TypeaRfConfigSetDefault(rfConfig);
		TypeaCardMacro.nfc100TypeaRfConfigSetCheckCrcOff(rfConfig);

		result = nfc100TypeaCommand(card, new byte[]{0x50, 0x00}, 2, 16, buf, outLen, rfConfig, 1, timeout);

		if ((result != 0) && (result != 13)) {
			if(result != 17){
				return result;
			}
			else{
				return 15;
			}
		}

		return 0;
	}

}
