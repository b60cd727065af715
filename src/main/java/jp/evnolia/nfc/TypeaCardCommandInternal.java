/*
 * Brings up an ISO 14443 Type A target through a reader whose calls return numeric status codes: 0
 * means success, and any other value is returned to the caller at once. The polling entry resets
 * the reader, puts its RF side into Type A mode and sends REQA or WUPA. It then reads a Type 1
 * tag's UID, or selects the card by anticollision or by a known UID, and can go on to activate ISO
 * 14443-4 with RATS and PPS. The REQA/WUPA, anticollision and select steps save the reader
 * protocol values they change and write them back afterwards. Reader mode and bit rates are cached
 * through inherited getters and setters, so the reader is reconfigured only when they change.
 */
package jp.evnolia.nfc;

import java.util.Arrays;

class TypeaCardCommandInternal extends Iso14443_4_CC {
	/**
	 * Runs the whole polling sequence and fills rcvTypea with the ATQA, UID and SAK, plus the ATS
	 * and protocol state when activation happens; it returns 0 or the first nonzero status of any
	 * step.
	 */
	protected int nfc100TypeaPollingInternal(boolean isReqa,
			byte[] restoredUid, int uidLen,
			Iso14443_4_Card.Iso14443_4_Param useIso14443_4, TypeaCard rcvTypea,
			Iso14443_4_Card.Iso14443_4_Ats rcvAts, Iso14443_4_Info privData,
			long timeoutMs) {

		int nfc100Status;

		//
		//	check arguments (6: argument error)
		//
		if (uidLen > 0) {
			if (uidLen != 4 && uidLen != 7 && uidLen != 10)
				return 6;
			// Each allowed size leaves remainder 1 when divided by 3 (4, 7, 10): three bytes per
			// cascade-tagged level plus a final four.
			if (uidLen - (uidLen / 3) * 3 != 1)
				return 6;
			if (restoredUid == null)
				return 6;
		}
		if (rcvTypea == null)
			return 6;

		//
		//	reset remote card
		//
		nfc100Status = nfc100Reset(500);
		if (nfc100Status != 0)
			return nfc100Status;

		//
		//	RF setup
		//
		nfc100Status = nfc100TypeaSetupInitiator();
		if (nfc100Status != 0)
			return nfc100Status;

		//
		//	send REQA/WUPA and receive ATQA
		//
		nfc100Status = nfc100TypeaSendReqaWupa(isReqa, rcvTypea, timeoutMs);
		if (nfc100Status != 0)
			return nfc100Status;

		//
		//	select target
		//
		if ((short) ((rcvTypea.atqa[0] << 8) | (rcvTypea.atqa[1])) == 0x0c00) {
			//	Type 1 tag "Innovision Jewel(Topaz 96)"
			nfc100Status = nfc100TypeaAnticollisionType1tag(rcvTypea, timeoutMs);
			if (nfc100Status != 0)
				return nfc100Status;
			// A Type 1 tag has no ATS or ISO 14443-4 layer, so both are cleared even when the
			// caller supplied them.
			rcvTypea.ats = null;
			rcvTypea.privData = null;
		} else {
			//	Not Type 1 tag
			if (restoredUid == null) {
				//	anticollision
				nfc100Status = nfc100TypeaAnticollision(rcvTypea, timeoutMs);
				if (nfc100Status != 0)
					return nfc100Status;
			} else {
				//	select with the given UID
				nfc100Status = nfc100TypeaSendSelect(restoredUid, uidLen, rcvTypea, timeoutMs);
				if (nfc100Status != 0)
					return nfc100Status;
			}
			// These are attached before activation because the activation step writes the RATS
			// reply into rcvTypea.ats.
			rcvTypea.ats = rcvAts;
			rcvTypea.privData = privData;

			// Activation runs only when SAK bit 0x20 is set and the caller supplied ATS storage,
			// state and parameters; otherwise the card stays selected without it.
			if (rcvAts != null && privData != null
					&& (rcvTypea.sak & 0x20) != 0 && useIso14443_4 != null) {
				nfc100Status = nfc100TypeaIso14443_4_Activate(rcvTypea,
						useIso14443_4, privData, timeoutMs);
				if (nfc100Status != 0)
					return nfc100Status;
			} else {
				rcvTypea.ats = null;
				rcvTypea.privData = null;
				if (rcvAts != null) {
					// A zero ATS length tells a caller holding rcvAts that no ATS was received.
					rcvAts.len[0] = 0;
				}
			}
		}

		return 0;
	}

	private int nfc100TypeaSetupInitiator() {
		int nfc100Status;

		// Reconfigures only when the cached mode or any of the four rate values differs from the
		// baseline Type A setting (mode 1, rates 2/3/2/3), which saves two reader commands on
		// repeated polls.
		if (getNfc100LastMode() != 1
				|| getNfc100TxRbt() != 2
				|| getNfc100TxSpeed() != 3
				|| getNfc100RxRbt() != 2
				|| getNfc100RxSpeed() != 3) {
			/**
			 * RF setup
			 */
			nfc100Status = nfc100SetRfSpeed(
					(byte) 2,
					(byte) 3,
					(byte) 2,
					(byte) 3,
					500L);
			// If either command fails, the cache below is not updated, so the next call retries
			// the whole setup.
			if (nfc100Status != 0)
				return nfc100Status;

			/**
			 * Protocol setup
			 */
			nfc100Status = nfc100SetProtocol(
					IPNFCLibConstants.nfc100TypeaDefaultProtocol,
					IPNFCLibConstants.nfc100TypeaDefaultProtocol.length,
					500L);
			if (nfc100Status != 0)
				return nfc100Status;

			// flush last mode
			setNfc100LastMode(1);
			setNfc100TxRbt(2);
			setNfc100TxSpeed(3);
			setNfc100RxRbt(2);
			setNfc100RxSpeed(3);
		}

		return 0;
	}

	/**
	 * Sends the one-byte request frame and stores the 2-byte ATQA in reverse order, second
	 * received byte into atqa[0], which the polling check treats as the high byte.
	 */
	private int nfc100TypeaSendReqaWupa(boolean isReqa, TypeaCard rcvTypea,
			long timeoutMs) {
		int nfc100Status;
		byte[] nfc100ProtBuff = new byte[14];
		byte[] txBuff = new byte[1];
		byte[] rxBuff = new byte[2];
		int[] rxBytesPt = new int[1];
		// protocol key/value pairs
		byte[] protTmp = { 1, 0, 2, 0, 4, 0, 5, 1, 6, 0, 7, 7, 8, 0 };
		// The same length is reused when restoring, because the saved buffer holds one value per
		// key in the same pair layout.
		int[] protTmpLen = { protTmp.length };

		/**
		 * Set protocol
		 */
		nfc100Status = nfc100TypeaSetProtocol(protTmp, protTmpLen,
				nfc100ProtBuff);
		if (nfc100Status != 0)
			return nfc100Status;

		/**
		 * Send REQA / WUPA
		 */
		// send
		if (isReqa)
			txBuff[0] = 0x26; // REQA
		else
			txBuff[0] = 0x52; // WUPA
		nfc100Status = nfc100RfCommand(txBuff, 1, 2, rxBuff, rxBytesPt, null,
				null, false, 2, timeoutMs);
		if (nfc100Status != 0) {
			// RX timeout -> receive data error
			if (nfc100Status == 17)
				nfc100Status = 15;
			return nfc100Status;
		}

		// check received data
		if (rxBytesPt[0] != 2) {
			// Any reply other than exactly two bytes is a receive data error.
			return 15;
		} else {
			rcvTypea.atqa[0] = rxBuff[1];
			rcvTypea.atqa[1] = rxBuff[0];
		}

		/**
		 * Revert protocol
		 */
		nfc100Status = nfc100TypeaSetProtocol(nfc100ProtBuff, protTmpLen, null);
		if (nfc100Status != 0)
			return nfc100Status;

		return 0;
	}

	/**
	 * Resolves the UID level by level, from 1 to 3. Each level requests the UID part with NVB
	 * 0x20, resolves any bit collisions, selects with the 5 bytes received and continues while SAK
	 * bit 0x04 marks the UID incomplete. Example: a 7-byte UID gives CT plus 3 bytes at level 1 (3
	 * kept) and 4 bytes at level 2, so uidLen is 7.
	 */
	private int nfc100TypeaAnticollision(TypeaCard rcvTypea, long timeoutMs) {
		int nfc100Status;
		byte[] txBuff = new byte[7];
		byte[] rxBuff = new byte[7];
		int[] rxBytesPt = new int[1];
		int[] rfStatusPt = new int[1];
		byte[] collPosPt = new byte[1];
		byte[] nvb = new byte[5];
		byte[] nfc100ProtBuff = new byte[10];
		byte[] nfc100ProtCmd;
		byte[] nfc100OldProtCmd = new byte[2];
		int[] nfc100ProtCmdLen = new int[1];
		// Room for up to 10 UID bytes: 3 + 3 + 4 over three levels.
		byte[] rcvTmp = new byte[10];
		int rcvTmpPt;
		// protocol key/value pairs
		byte[] protTmp = { 1, 0, 2, 0, 4, 1, 6, 1, 7, 8 };
		int[] protTmpLen = { protTmp.length };
		int iCascadeLevel;
		int nvbLen;
		int nvbLastPosBits;

		/**
		 * Set protocol
		 */
		nfc100Status = nfc100TypeaSetProtocol(protTmp, protTmpLen,
				nfc100ProtBuff);
		if (nfc100Status != 0)
			return nfc100Status;

		rcvTmpPt = 0;

		// CL Loop (Max 3)
		for (iCascadeLevel = 1; iCascadeLevel <= 3; iCascadeLevel++) {
			/**
			 * Send SELCMD_CLn, NVB='20'
			 */
			// send
			txBuff[0] = TypeaCardMacro.selCmdClN(iCascadeLevel);
			txBuff[1] = 0x20; // NVB
			// A reply without collision is 5 bytes: four UID-part bytes and the BCC.
			nfc100Status = nfc100RfCommand(txBuff, 2, 7, rxBuff, rxBytesPt,
					rfStatusPt, collPosPt, false, 2, timeoutMs);
			// Status 38 with rfStatusPt at 8 is handled as a collision. The inner loop repeats while
			// the reply still reports 8.
			if (nfc100Status == 38 && rfStatusPt[0] == 8) {
				// collision ... resolve it bit by bit
				System.arraycopy(rxBuff, 0, nvb, 0, 5);

				/**
				 * Correct collision
				 */
				while (rfStatusPt[0] == 8) {
					// update NVB
					nvbLen = (byte) (rxBytesPt[0] & 0xff);
					// The high nibble of NVB counts whole bytes and the low nibble extra bits.
					// Position 8 treats all received bytes as whole; otherwise the last byte is
					// partial. Example: 2 bytes received with collision at 3 gives (1 << 4) | 3 =
					// 0x13, and adding 0x20 for the SEL and NVB bytes sends NVB 0x33.
					if (collPosPt[0] == 8) {
						// complete byte unknown
						nvbLastPosBits = (byte) (nvbLen << 4);
					} else {
						nvbLastPosBits = (byte) (((nvbLen - 1) << 4) | collPosPt[0]);
					}

					// adjust command
					txBuff[0] = TypeaCardMacro.selCmdClN(iCascadeLevel);
					txBuff[1] = (byte) (nvbLastPosBits + 0x20);
					// Copies the known bytes after SEL and NVB, then sets bit collPos-1 of the
					// last of them, taking the 1 branch of the colliding bit; with nvbLen 2 and
					// collPos 3 this ORs 0x04 into txBuff[3].
					System.arraycopy(nvb, 0, txBuff, 2, nvbLen);
					txBuff[nvbLen + 1] |= 1 << (collPosPt[0] - 1);

					// set rcv bits size
					nfc100ProtCmd = new byte[] { 7, collPosPt[0] };
					nfc100ProtCmdLen[0] = 2;
					nfc100Status = nfc100TypeaSetProtocol(nfc100ProtCmd,
							nfc100ProtCmdLen, nfc100OldProtCmd);
					if (nfc100Status != 0) {
						return nfc100Status;
					}

					// re-send
					nfc100Status = nfc100RfCommand(txBuff,
							rxBytesPt[0] + 2, 7, rxBuff,
							rxBytesPt, rfStatusPt, collPosPt, false, 2, timeoutMs);
					if (nfc100Status != 0) {
						if (nfc100Status == 17)
							nfc100Status = 15;
						return nfc100Status;
					}
					// reset rcv bits size
					nfc100Status = nfc100TypeaSetProtocol(nfc100OldProtCmd,
							nfc100ProtCmdLen, null);
					if (nfc100Status != 0) {
						return nfc100Status;
					}
				}
			} else if (nfc100Status != 0) {
				if (nfc100Status == 17)
					nfc100Status = 15;
				return nfc100Status;
			}

			// check received data
			if (rxBytesPt[0] != 5) {
				// This check also follows collision rounds, so the last reply must be exactly 5
				// bytes as well.
				return 15;
			}

			// nvb now holds the four UID-part bytes and the BCC that form the select payload.
			System.arraycopy(rxBuff, 0, nvb, 0, 5);

			/**
			 * select
			 */
			nfc100Status = nfc100TypeaSelectInternal(rcvTypea, nvb,
					iCascadeLevel, timeoutMs);
			if (nfc100Status != 0) {
				return nfc100Status;
			}

			/**
			 * UID CLn
			 */
			if ((rcvTypea.sak & 0x04) == 0) {
				// UID complete
				System.arraycopy(nvb, 0, rcvTmp, rcvTmpPt, 4);
				rcvTmpPt += 4;
				// Leaving here stops at the level that completed the UID; after three incomplete
				// levels the loop ends with 9 bytes collected.
				break;
			} else {
				// UID not complete, skip CT
				System.arraycopy(nvb, 1, rcvTmp, rcvTmpPt, 3);
				rcvTmpPt += 3;
			}
		}

		// set UID
		rcvTypea.uidLen = rcvTmpPt;
		// Copies exactly uidLen bytes: 4, 7 or 10 for a completed UID.
		System.arraycopy(rcvTmp, 0, rcvTypea.uid, 0, rcvTypea.uidLen);

		/**
		 * Revert protocol
		 */
		nfc100Status = nfc100TypeaSetProtocol(nfc100ProtBuff, protTmpLen, null);
		if (nfc100Status != 0)
			return nfc100Status;

		return 0;
	}

	/**
	 * Reads a Type 1 tag's identity. The RID reply carries UID bytes 0-3 at offset 2, then three
	 * single-byte reads at addresses 4, 5 and 6 append the rest, leaving uidLen 7. The reader is
	 * switched to the fixed Type 1 tag default protocol list first.
	 */
	private int nfc100TypeaAnticollisionType1tag(TypeaCard rcvTypea,
			long timeoutMs) {
		int nfc100Status;
		byte[] txBuff = new byte[7];
		byte[] rxBuff = new byte[6];
		int[] rxBytesPt = new int[1];
		int iDyn;

		/**
		 * Set protocol
		 */
		nfc100Status = nfc100SetProtocol(
				IPNFCLibConstants.nfc100Type1tagDefaultProtocol,
				IPNFCLibConstants.nfc100Type1tagDefaultProtocol.length,
				500L);
		if (nfc100Status != 0)
			return nfc100Status;

		// CMD = RID
		txBuff[0] = 0x78;
		txBuff[1] = 0x00;
		txBuff[2] = 0x00; // ADD
		// Bytes 3-5 are cleared here and txBuff[6] is still zero from allocation, so the RID
		// frame's tail is all zero.
		Arrays.fill(txBuff, 3, 6, (byte) 0x00);

		// send
		nfc100Status = nfc100RfCommand(txBuff, 7, 6, rxBuff, rxBytesPt, null,
				null, false, 2, timeoutMs);
		if (nfc100Status != 0) {
			if (nfc100Status == 17) {
				nfc100Status = 15;
			}
			return nfc100Status;
		}

		// check received data
		if (rxBytesPt[0] != 6) {
			// A RID reply must be exactly 6 bytes.
			return 15;
		}

		// set UID0-3
		System.arraycopy(rxBuff, 2, rcvTypea.uid, 0, 4);
		rcvTypea.uidLen = 4;

		for (iDyn = 4; iDyn <= 6; iDyn++) {
			// read UID byte iDyn
			txBuff[0] = 0x01;
			txBuff[1] = (byte) (iDyn & 0xff);
			txBuff[2] = 0x00;
			// Each read carries the 4 known UID bytes in frame bytes 3-6.
			System.arraycopy(rcvTypea.uid, 0, txBuff, 3, 4);

			// send
			nfc100Status = nfc100RfCommand(txBuff, 7, 6, rxBuff, rxBytesPt,
					null, null, false, 2, timeoutMs);
			if (nfc100Status != 0) {
				if (nfc100Status == 17) {
					nfc100Status = 15;
				}
				return nfc100Status;
			}

			// check received data
			if (rxBytesPt[0] != 2) {
				return 15;
			}
			// The read reply is 2 bytes and the data byte is the second; the first is not checked.
			rcvTypea.uid[iDyn] = rxBuff[1];
			rcvTypea.uidLen++;
		}

		return 0;
	}

	/**
	 * Sends RATS and stores the ATS in rcvTypea.ats, then builds privData's protocol
	 * configuration. It picks the highest bit rates both sides allow and, when they differ from
	 * the cached reader state, negotiates them with PPS before switching the reader.
	 */
	private int nfc100TypeaIso14443_4_Activate(TypeaCard rcvTypea,
			Iso14443_4_Card.Iso14443_4_Param useIso14443_4, Iso14443_4_Info privData, long timeoutMs) {
		int nfc100Status;
		byte[] txBuff = new byte[2];
		byte[] ppsBuff = new byte[3];
		byte[] rxBuff = new byte[1];
		int[] rxBytesPt = new int[1];
		long waitRspMsec;
		byte dr;
		byte ds;
		byte fwi;
		int dri;
		int dsi;
		int txRbt;
		int txSpeed;
		int rxRbt;
		int rxSpeed;

		/**
		 * Send RATS
		 */
		// check argument
		if (useIso14443_4 == null)
			return 6;

		// send
		txBuff[0] = (byte) 0xe0; // RATS
		// RATS parameter byte: FSDI in the high nibble and CID in the low nibble; fsdi 8 with cid
		// 0 gives 0x80.
		txBuff[1] = (byte) (((useIso14443_4.fsdi << 4) & 0xf0)
				| (useIso14443_4.cid & 0x0f));
		waitRspMsec = Iso14443_4_Macro.iso14443_4_CcUnitMs(71680);
		waitRspMsec += 20; // device timer
		// The ATS, up to 254 bytes, goes into ats.data, with its length in ats.len[0].
		nfc100Status = nfc100RfCommand(txBuff, 2, 254,
				rcvTypea.ats.data, rcvTypea.ats.len, null, null, false,
				waitRspMsec, timeoutMs);
		if (nfc100Status != 0) {
			if (nfc100Status == 17) {
				// Not ISO14443-4 Type A Card
				nfc100Status = 15;
			}
			return nfc100Status;
		}

		// check received data
		if (rcvTypea.ats.len[0] < 1)
			return 15;

		rcvTypea.privData = privData;

		/**
		 * Set default configuration
		 */
		if ((nfc100Status = iso14443_4_CcGetDefaultConfig(privData.conf)) != 0)
			return nfc100Status;

		// set user configuration
		if (useIso14443_4 != null) {
			// Against the defaults, user settings can only turn CID off and NAD on. cid, nad and
			// fsdi are always copied, and fsdi 15 also sets advancedFeature.
			if (!useIso14443_4.useCid)
				privData.conf.useCid = false;
			if (useIso14443_4.useNad)
				privData.conf.useNad = true;

			privData.conf.cid = useIso14443_4.cid;
			privData.conf.nad = useIso14443_4.nad;
			privData.conf.fsdi = useIso14443_4.fsdi;
			if (useIso14443_4.fsdi == 15) {
				privData.conf.advancedFeature = true;
			}
		}

		/**
		 * intialize
		 */
		nfc100Status = iso14443_4_CcStubTypeaNfc100Initialize(privData);
		if (nfc100Status != 0)
			return nfc100Status;
		// The dr, ds, sameD, sfgi, fwi and cid values used below are read from privData.conn.conf
		// after these two calls.
		nfc100Status = iso14443_4_CcInitialize(privData.conn, privData.devf, privData.conf, rcvTypea);
		if (nfc100Status != 0)
			return nfc100Status;

		/**
		 * check PCD(initiator) capability and PICC(target) capability
		 */
		// check capabilities
		dr = (byte) (useIso14443_4.drCapability & 0x07 & (privData.conn.conf.dr & 0x07));
		ds = (byte) (useIso14443_4.dsCapability & 0x07 & (privData.conn.conf.ds & 0x07));
		// dr and ds keep only the low three bits that both sides allow; with sameD both become
		// their intersection, so dr 0x06 and ds 0x03 each become 0x02.
		if (privData.conn.conf.sameD) {
			dr &= ds;
			ds = dr;
		}

		// search DR
		if ((dr & 0x04) != 0) {
			// The highest common bit wins: 0x04 gives index 3 and reader rate 6, 0x02 gives 2 and
			// 5, 0x01 gives 1 and 4, and none leaves index 0 with the baseline 2/3.
			dri = 3;
			txRbt = 6;
			txSpeed = 6;
		} else if ((dr & 0x02) != 0) {
			dri = 2;
			txRbt = 5;
			txSpeed = 5;
		} else if ((dr & 0x01) != 0) {
			dri = 1;
			txRbt = 4;
			txSpeed = 4;
		} else {
			dri = 0;
			txRbt = 2;
			txSpeed = 3;
		}

		// search DS
		if ((ds & 0x04) != 0) {
			// DS is chosen the same way and sets the receive side.
			dsi = 3;
			rxRbt = 6;
			rxSpeed = 6;
		} else if ((ds & 0x02) != 0) {
			dsi = 2;
			rxRbt = 5;
			rxSpeed = 5;
		} else if ((ds & 0x01) != 0) {
			dsi = 1;
			rxRbt = 4;
			rxSpeed = 4;
		} else {
			dsi = 0;
			rxRbt = 2;
			rxSpeed = 3;
		}

		// wait SFGT
		utlMsleep(Iso14443_4_Macro.iso14443_4_CcFwt(privData.conn.conf.sfgi));

		// PPS is sent only when the chosen rates differ from the cached reader state, so
		// activating again at the rates already in use skips it.
		if (getNfc100LastMode() != 1
				|| getNfc100TxRbt() != txRbt
				|| getNfc100TxSpeed() != txSpeed
				|| getNfc100RxRbt() != rxRbt
				|| getNfc100RxSpeed() != rxSpeed) {
			/**
			 * Send PPS
			 */
			ppsBuff[0] = (byte) (privData.conn.conf.cid | 0xd0);
			ppsBuff[1] = 0x11;
			// PPS1 puts DSI in bits 2-3 and DRI in bits 0-1; dsi 2 with dri 1 gives 0x09.
			ppsBuff[2] = (byte) (((dsi << 2) & 0x0c) | (dri & 0x03));

			// FWI above 14 falls back to 4
			fwi = privData.conn.conf.fwi;
			waitRspMsec = Iso14443_4_Macro.iso14443_4_CcFwt(fwi <= 14 ? (int) fwi : 4);
			waitRspMsec += Iso14443_4_Macro.iso14443_4_CcFwtDelta();
			waitRspMsec += 20; // device timer
			nfc100Status = nfc100RfCommand(ppsBuff, 3, 1, rxBuff, rxBytesPt, null,
					null, false, waitRspMsec, timeoutMs);
			if (nfc100Status != 0) {
				if (nfc100Status == 17)
					nfc100Status = 15;
				return nfc100Status;
			}

			// check response
			if (rxBytesPt[0] != 1 || (rxBuff[0] & 0xf0) != 0xd0) {
				// The response must be one byte whose high nibble is 0xd, echoing the start byte.
				return 15;
			}

			// nfc100 config Type-A card Tx/Rx set
			nfc100Status = nfc100SetRfSpeed((byte) txRbt, (byte) txSpeed,
					(byte) rxRbt, (byte) rxSpeed, timeoutMs);
			// The reader changes rates only after the card has acknowledged PPS, and the cache is
			// updated only after both reader commands succeed.
			if (nfc100Status != 0)
				return nfc100Status;

			// nfc100 config protocol
			nfc100Status = nfc100SetProtocol(
					IPNFCLibConstants.nfc100TypeaDefaultProtocol,
					IPNFCLibConstants.nfc100TypeaDefaultProtocol.length,
					500L);
			if (nfc100Status != 0)
				return nfc100Status;

			// flush last mode
			setNfc100LastMode(1);
			setNfc100TxRbt(txRbt);
			setNfc100TxSpeed(txSpeed);
			setNfc100RxRbt(rxRbt);
			setNfc100RxSpeed(rxSpeed);
		}

		return 0;
	}

	/**
	 * Selects a card whose UID is already known, without anticollision. numSel is 1, 2 or 3 for 4,
	 * 7 or 10 bytes, and level n reads from UID offset (n-1)*3. Example for 7 bytes: level 1 sends
	 * CT, uid[0..2] and BCC; level 2 sends uid[3..6] and BCC.
	 */
	private int nfc100TypeaSendSelect(byte[] restoredUid, int uidLen,
			TypeaCard rcvTypea, long timeoutMs) {
		int nfc100Status;
		int iSel;
		int numSel;
		byte[] nfc100Cmd = new byte[5];
		byte bcc;

		if (uidLen == 10) {
			numSel = 3;
		} else if (uidLen == 7) {
			numSel = 2;
		} else {
			numSel = 1;
		}

		for (iSel = 1; iSel <= numSel; iSel++) {
			if (iSel == numSel) {
				// last SEL
				System.arraycopy(restoredUid, (iSel - 1) * 3,
						 nfc100Cmd, 0, 4);
			} else {
				// not last SEL
				nfc100Cmd[0] = (byte) 0x88; // CT
				// Copying 4 bytes into positions 1-4 puts one UID byte too many in slot 4, which
				// the BCC then overwrites.
				System.arraycopy(restoredUid, (iSel - 1) * 3, nfc100Cmd, 1, 4);
			}
			// calcurate BCC
			bcc = 0;
			// BCC is the XOR of the four bytes before it.
			for (int i = 0; i < 4; i++) {
				bcc ^= nfc100Cmd[i];
			}
			nfc100Cmd[4] = bcc;

			// send SEL
			nfc100Status = nfc100TypeaSelectInternal(rcvTypea, nfc100Cmd, iSel,
					timeoutMs);
			if (nfc100Status != 0)
				return nfc100Status;

			// check UID complete on last SEL
			if (iSel == numSel && (rcvTypea.sak & 0x04) != 0) {
				// The final level must report a complete UID (SAK bit 0x04 clear); otherwise the
				// given length does not match the card.
				return 15;
			}
		}

		// set UID
		System.arraycopy(restoredUid, 0, rcvTypea.uid, 0, uidLen);
		rcvTypea.uidLen = uidLen;

		return 0;
	}

	/**
	 * Sends one SELECT for level iSel with NVB 0x70 (seven full bytes) and the 5-byte payload,
	 * then stores the 1-byte SAK; the reader protocol is set for this exchange and restored
	 * afterwards.
	 */
	private int nfc100TypeaSelectInternal(TypeaCard rcvTypea, byte[] nfc100Cmd,
			int iSel, long timeoutMs) {
		byte[] oldProtBuff = new byte[10];
		int nfc100Status;
		byte[] txBuff = new byte[7];
		byte[] rxBuff = new byte[1];
		int[] rxBytesPt = new int[1];
		// protocol key/value pairs
		byte[] protTmp = { 1, 1, 2, 1, 4, 1, 6, 0, 7, 8 };
		int[] protTmpLen = { protTmp.length };

		/**
		 * Set protocol
		 */
		nfc100Status = nfc100TypeaSetProtocol(protTmp, protTmpLen, oldProtBuff);
		if (nfc100Status != 0)
			return nfc100Status;

		// adjust send data
		txBuff[0] = TypeaCardMacro.selCmdClN(iSel);
		txBuff[1] = 0x70;
		System.arraycopy(nfc100Cmd, 0, txBuff, 2, 5);

		// send
		nfc100Status = nfc100RfCommand(txBuff, 7, 1, rxBuff, rxBytesPt, null,
				null, false, 2, timeoutMs);
		if (nfc100Status != 0) {
			if (nfc100Status == 17)
				nfc100Status = 15;
			return nfc100Status;
		}

		// check received data
		if (rxBytesPt[0] != 1) {
			return 15;
		}

		// UID status
		rcvTypea.sak = rxBuff[0];

		/**
		 * Revert protocol
		 */
		nfc100Status = nfc100TypeaSetProtocol(oldProtBuff, protTmpLen, null);
		if (nfc100Status != 0)
			return nfc100Status;

		return 0;
	}

	/**
	 * Applies key/value protocol pairs to the reader. The data must have even length and at most
	 * 38 bytes, which is 19 pairs and matches the key buffer. When oldData is given, the keys at
	 * even offsets are gathered and their current values read into oldData in the same pair
	 * layout; callers pass that buffer back later with oldData null to restore. Example: a 10-byte
	 * list yields 5 keys and 10 saved bytes.
	 */
	private int nfc100TypeaSetProtocol(byte[] nfc100ParamData,
			int[] nfc100ParamDataLen, byte[]oldData) {
		int nfc100Status;
		byte[] nfc100ParamKey = new byte[19];
		int paramDataLen;
		int iSrc;

		// check protocol length
		paramDataLen = nfc100ParamDataLen[0];
		if (paramDataLen > 38)
			return 6;
		if (paramDataLen % 2 != 0)
			return 6;

		// check old data case
		if (oldData != null) {
			/**
			 * Get old protocol
			 */
			int oldProtocolLen = paramDataLen / 2;
			for ( iSrc = 0; iSrc < oldProtocolLen; iSrc++) {
				nfc100ParamKey[iSrc] = nfc100ParamData[iSrc << 1];
			}

			// get old data
			int[] oldDataLenPt = new int[1];
			oldDataLenPt[0] = nfc100ParamDataLen[0];
			nfc100Status = nfc100GetProtocol(nfc100ParamKey, oldProtocolLen, oldData,
					oldDataLenPt,
					500L);
			if (nfc100Status != 0) {
				if (nfc100Status == 17) {
					nfc100Status = 15;
				}
				return nfc100Status;
			}

			// check received data
			// A shorter reply would leave keys unrestorable.
			if (oldDataLenPt[0] != nfc100ParamDataLen[0]) {
				return 15;
			}
		}

		/**
		 * Set protocol
		 */
		nfc100Status = nfc100SetProtocol(nfc100ParamData, nfc100ParamDataLen[0],
				500L);
		if (nfc100Status != 0) {
			if (nfc100Status == 17)
				nfc100Status = 15;
			return nfc100Status;
		}

		return 0;
	}

}
