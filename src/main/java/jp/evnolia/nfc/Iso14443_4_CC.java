/*
 * Runs the reader side of an ISO/IEC 14443-4 block exchange, for Type A and Type B cards, over an
 * NFC100 device. A caller fills a config (with defaults or from a card's ATS or protocol info) and
 * binds it with the device hooks through iso14443_4_CcInitialize. iso14443_4_CcCommand then drives
 * a table-based state machine: each state/event pair picks an action that builds an I, R or S
 * block, sends it through iso14443_4_CcTransceive and stores the reply in the connection.
 * iso14443_4_CcGetEvent classifies that reply into the next event. This repeats until an action
 * sets STATE_EXIT. The connection object carries all state between calls, including the block
 * number, retry counters, the WTX multiplier and the response write position.
 */
package jp.evnolia.nfc;

class Iso14443_4_CC extends Nfc100Core {
    /**
     * Pairs one state with one event. An entry's position in sIso14443_4_CcActionTable is the case
     * number that sIso14443_4_CcActionTableFunc runs for it.
     */
    private class Iso14443_4_CcAction {
        int state;
        int event;

        Iso14443_4_CcAction(int state, int event) {
            this.state = state;
            this.event = event;
        }
    }

    /**
     * The int values, not the enum constants, are stored in connection.state and compared in the
     * dispatch loop, so two constants must never share a value.
     */
    enum State {
        STATE_UNKNOWN(0x000),  /* Unknown */
        STATE_READY(0x001),    /* Wait command */
        STATE_I_0(0x002),      /* Wait I(block num = 0) */
        STATE_I_1(0x003),      /* Wait I(block num = 1) */
        STATE_R_ACK(0x004),    /* Wait R(ACK)(block num = 0) */
        STATE_R_NAK(0x005),    /* Wait R(NAK)(block num = 0) */
        STATE_EXIT(0x0006);    /* Transceive process complete */

        private final int value;
        State(int value){
            this.value = value;
        }
        public int intValue(){
            return value;
        }
    }

    /**
     * iso14443_4_CcGetEvent and the dispatch loop produce these as ints. EVENT_UNKNOWN has no
     * table entry, so it always ends a command with 22.
     */
    enum Event {
        EVENT_UNKNOWN(0x0000),       /* Unknown */
        EVENT_COMMAND(0x0001),       /* Start to transceive process */
        EVENT_I_0(0x0002),           /* Receive valid I(block num = 0) */
        EVENT_I_0_INVALID(0x0003),   /* Receive invalid I(block num = 0) - block number */ 
        EVENT_I_1(0x0004),           /* Receive valid I(block num = 1) */
        EVENT_I_1_INVALID(0x0005),   /* Receive invalid I(block num = 1) - block number */
        EVENT_R_ACK(0x0006),         /* Receive valid R(ACK) */
        EVENT_R_ACK_INVALID(0x0007), /* Receive invalid R(ACK) - Block number */
        EVENT_S_WTX(0x0008),         /* Receive valid S(WTX) */
        EVENT_ERR_TIMEOUT(0x0009),   /* Receive timeout */
        EVENT_ERR_TRANSMIT(0x000A),  /* Receive transmit error */
        EVENT_ERR_PROTOCOL(0x000B);  /* Receive protocol error */

        private final int value;
        Event(int value) {
            this.value = value;
        }
        public int intValue() {
            return value;
        }
    }

    /**
     * Index i of this array must stay aligned with case i of sIso14443_4_CcActionTableFunc.
     * Inserting or reordering an entry silently changes which action runs for every later pair.
     * For example, entry 2 (STATE_I_0, EVENT_I_1) maps to case 2, which stores the chained reply
     * and sends R(ACK). A state/event pair that is absent, such as STATE_I_0 with EVENT_R_ACK,
     * makes iso14443_4_CcCommand return 22.
     */
    final Iso14443_4_CcAction[] sIso14443_4_CcActionTable = {
        new Iso14443_4_CcAction(State.STATE_READY.intValue(), Event.EVENT_COMMAND.intValue()),
        new Iso14443_4_CcAction(State.STATE_I_0.intValue(), Event.EVENT_I_0.intValue()),
        new Iso14443_4_CcAction(State.STATE_I_0.intValue(), Event.EVENT_I_1.intValue()),
        new Iso14443_4_CcAction(State.STATE_I_0.intValue(), Event.EVENT_R_ACK_INVALID.intValue()),
        new Iso14443_4_CcAction(State.STATE_I_0.intValue(), Event.EVENT_S_WTX.intValue()),
        new Iso14443_4_CcAction(State.STATE_I_0.intValue(), Event.EVENT_ERR_TIMEOUT.intValue()),
        new Iso14443_4_CcAction(State.STATE_I_0.intValue(), Event.EVENT_ERR_TRANSMIT.intValue()),
        new Iso14443_4_CcAction(State.STATE_I_1.intValue(), Event.EVENT_R_ACK.intValue()),
        new Iso14443_4_CcAction(State.STATE_I_1.intValue(), Event.EVENT_R_ACK_INVALID.intValue()),
        new Iso14443_4_CcAction(State.STATE_I_1.intValue(), Event.EVENT_S_WTX.intValue()),
        new Iso14443_4_CcAction(State.STATE_I_1.intValue(), Event.EVENT_ERR_TIMEOUT.intValue()),
        new Iso14443_4_CcAction(State.STATE_I_1.intValue(), Event.EVENT_ERR_TRANSMIT.intValue()),
        new Iso14443_4_CcAction(State.STATE_R_ACK.intValue(), Event.EVENT_I_0.intValue()),
        new Iso14443_4_CcAction(State.STATE_R_ACK.intValue(), Event.EVENT_I_0_INVALID.intValue()),
        new Iso14443_4_CcAction(State.STATE_R_ACK.intValue(), Event.EVENT_I_1.intValue()),
        new Iso14443_4_CcAction(State.STATE_R_ACK.intValue(), Event.EVENT_I_1_INVALID.intValue()),
        new Iso14443_4_CcAction(State.STATE_R_ACK.intValue(), Event.EVENT_S_WTX.intValue()),
        new Iso14443_4_CcAction(State.STATE_R_ACK.intValue(), Event.EVENT_ERR_TIMEOUT.intValue()),
        new Iso14443_4_CcAction(State.STATE_R_ACK.intValue(), Event.EVENT_ERR_TRANSMIT.intValue()),
        new Iso14443_4_CcAction(State.STATE_R_NAK.intValue(), Event.EVENT_I_0.intValue()),
        new Iso14443_4_CcAction(State.STATE_R_NAK.intValue(), Event.EVENT_I_1.intValue()),
        new Iso14443_4_CcAction(State.STATE_R_NAK.intValue(), Event.EVENT_R_ACK.intValue()),
        new Iso14443_4_CcAction(State.STATE_R_NAK.intValue(), Event.EVENT_R_ACK_INVALID.intValue()),
        new Iso14443_4_CcAction(State.STATE_R_NAK.intValue(), Event.EVENT_S_WTX.intValue()),
        new Iso14443_4_CcAction(State.STATE_R_NAK.intValue(), Event.EVENT_ERR_TIMEOUT.intValue()),
        new Iso14443_4_CcAction(State.STATE_R_NAK.intValue(), Event.EVENT_ERR_TRANSMIT.intValue())
    };

    /**
     * The 16 entries map the FSCI/FSDI index (0 to 15) to the frame size in bytes that ISO/IEC
     * 14443-4 defines. For example, index 8 gives 256. Indices 9 to 15 repeat 256, so an
     * out-of-spec index still yields a usable size. iso14443_4_CcCommand rejects indices outside
     * 0..15 before reading this array.
     */
    final static int[] sIso14443_4_CcBlocksizeTable = new int[] {
        16, 24, 32, 40, 48, 64, 96, 128, 256, 256, 256, 256, 256, 256, 256, 256
    };

    /**
     * Overwrites every field of the caller's config with a baseline: CID on with value 0, NAD off,
     * FSDI 8 (256-byte frames) and FWI 4. Retry limits are 2 for I, R and WTX and 0 for deselect,
     * so a deselect gets exactly one attempt. FSCI 0 means 16-byte command blocks until a setup
     * hook replaces it from card data. Returns 6 only for a null config.
     */
    int iso14443_4_CcGetDefaultConfig(Iso14443_4_CcConfig config) {
        /* parameter check */
        if (config == null) return 6;

        /* configure */
        config.useCid = true;
        config.useNad = false;
        config.cid = 0;
        config.nad = 0;
        config.fsci = 0;
        config.fsdi = 8;
        config.dr = 0;
        config.ds = 0;
        config.sameD = false;
        config.sfgi = 0;
        config.fwi = 4;
        config.fwtExtra = 0;
        config.fwtDeactivation = Iso14443_4_Macro.iso14443_4_CcDefaultFwtDeactivation();
        config.fdt = Iso14443_4_Macro.iso14443_4_CcDefaultFdt();
        config.advancedFeature = false;
        config.maxRetryI = 2;
        config.maxRetryRAck = 2;
        config.maxRetryRNak = 2;
        config.maxRetrySWtx = 2;
        config.maxRetrySDeselect = 0;

        return 0;
    }

    /**
     * Must run before iso14443_4_CcCommand. It checks that the device object exists and reports
     * setup and transceive hooks, and binds conf and devf to the connection by reference. It
     * clears all per-command fields, then lets devf.setup adjust the same conf from setupData. The
     * conf object stays shared, so later edits by the caller are seen by the next command. Errors
     * from setup are returned unchanged.
     */
    int iso14443_4_CcInitialize(Iso14443_4_CcConnection connection, Iso14443_4_CcDevf devf, Iso14443_4_CcConfig conf, Object setupData) {
        int errorNo;

        /* parameter check */
        if (connection == null) return 6;
        if (devf == null) return 6;
        if (devf.dev == null) return 6;
        if (!devf.setupImpl) return 6;
        if (!devf.transceiveImpl) return 6;
        if (conf == null) return 6;
        if (setupData == null) return 6;
        

        /* set connection member */
        connection.conf = conf;
        connection.devf = devf;
        // Forces the first iso14443_4_CcCommand to push the RF configuration once. That call
        // clears the flag after success.
        connection.needRfConfig = true;
        connection.wtxm = 0;
        connection.useChaining = false;
        connection.blockNum = 0;
        connection.state = State.STATE_UNKNOWN.intValue();
        connection.command = null;
        connection.commandLen = 0;
        connection.commandPos[0] = 0;
        connection.maxResponseLen = 0;
        connection.response = null;
        connection.responseLen = null;
        connection.timeout = 0;
        connection.blockCmdLen[0] = 0;
        connection.maxBlockCmdLen = 0;
        connection.blockResLen[0] = 0;
        connection.maxBlockResLen = 0;
        connection.retryI = 0;
        connection.retryRAck = 0;
        connection.retryRNak = 0;
        connection.retrySWtx = 0;

        /* setup */
        errorNo = devf.setup(setupData, connection.conf);
        if (errorNo != 0) return errorNo;

        return 0;
    }

    /**
     * Sends one complete command APDU and collects the complete response, chaining in both
     * directions as needed. The inputs are checked, and the per-command counters and positions are
     * reset. Block sizes come from FSCI/FSDI, and the RF configuration is set once if it is
     * pending. The state machine then starts in STATE_READY with EVENT_COMMAND. responseLen[0]
     * ends as the total response length, which can exceed maxResponseLen when the result is 17.
     */
    int iso14443_4_CcCommand(Iso14443_4_CcConnection connection, byte[] command, int commandLen, int maxResponseLen, byte[] response, int[] responseLen, long timeout) {
        int errorNo;
        int event;
        int actionTableSize;
        int i = 0;

        /* parameter check */
        if (connection == null) return 6;
        if (connection.devf == null) return 6;
        if (connection.devf.dev == null) return 6;
        if (!connection.devf.transceiveImpl) return 6;
        // Guards the index into sIso14443_4_CcBlocksizeTable below. A negative or too-large fsci
        // or fsdi would otherwise throw ArrayIndexOutOfBoundsException.
        if ((connection.conf.fsci > 15) || (connection.conf.fsci < 0)) return 6;  // 15 is max index of blocksize table
        if ((connection.conf.fsdi > 15) || (connection.conf.fsdi < 0)) return 6;  // 15 is max index of blocksize table
        if (command == null) return 6;
        if (commandLen == 0) return 6;
        if (maxResponseLen == 0) return 6;
        if (response == null) return 6;
        if (responseLen == null) return 6;
        // CID 15 is excluded because the block builders write cid straight into the CID byte of
        // every outgoing block.
        if (connection.conf.useCid) {
            if ((connection.conf.cid < 0 ) || (connection.conf.cid > 14 ) ) return 6; //  CID is 0~14
        }
        if (connection.conf.useNad) {
            if ((connection.conf.nad & 0x88) != 0) return 6;  // bits 4 and 8 of NAD are 0
        }

        /* set connection member */
        connection.wtxm = 0;
        connection.useChaining = false;
        connection.state = State.STATE_READY.intValue();
        connection.command = command;
        connection.commandLen = commandLen;
        connection.commandPos[0] = 0;
        connection.maxResponseLen = maxResponseLen;
        connection.response = response;
        connection.responseLen = responseLen;
        // The store actions append at responseLen[0], so it must start at zero for each command,
        // or data would land after the previous response.
        responseLen[0] = 0;
        connection.timeout = timeout;
        connection.blockCmdLen[0] = 0;
        connection.blockResLen[0] = 0;
        // Both branches reserve room for the 2-byte CRC. When the device adds the CRC (calcCrcImpl
        // false), the space is taken out of the size here: fsci 8 gives 256 - 2 = 254. Otherwise
        // iso14443_4_CcCreateBlockI reserves it through crcLen.
        if (connection.devf.calcCrcImpl) {
            connection.maxBlockCmdLen = sIso14443_4_CcBlocksizeTable[connection.conf.fsci];
            connection.maxBlockResLen = sIso14443_4_CcBlocksizeTable[connection.conf.fsdi];
        } else {
            /*- CRC size is 2byte */
            connection.maxBlockCmdLen = sIso14443_4_CcBlocksizeTable[connection.conf.fsci] - 2;
            connection.maxBlockResLen = sIso14443_4_CcBlocksizeTable[connection.conf.fsdi] - 2;
        }
        connection.retryI = 0;
        connection.retryRAck = 0;
        connection.retryRNak = 0;
        connection.retrySWtx = 0;

        /* set rf configuration */
        errorNo = 0;
        // If setRfConfig fails, needRfConfig stays true, so the next command tries the RF setup
        // again.
        if (connection.needRfConfig) {
            if (connection.devf.setRfConfigImpl) {
                errorNo = connection.devf.setRfConfig(timeout);
                if (errorNo != 0) return errorNo;
            }
            connection.needRfConfig = false;
        }

        /* link state machine to process */
        event = Event.EVENT_COMMAND.intValue();
        // Each pass finds the single table entry for the current state and event, runs its action,
        // then derives the next event. The next event is the classified reply after success. After
        // failure it is EVENT_ERR_TIMEOUT for 13 or EVENT_ERR_TRANSMIT for 14, which lets the
        // table choose a retry. Any other error returns immediately.
        actionTableSize = sIso14443_4_CcActionTable.length;
        do {    
            for (i = 0; i < actionTableSize; i++) {
                if ((sIso14443_4_CcActionTable[i].state == connection.state) && (sIso14443_4_CcActionTable[i].event == event)) {
                    errorNo = sIso14443_4_CcActionTableFunc(i, connection);
                    // When the action has set STATE_EXIT, no new event is read. The loop condition
                    // then ends the command and returns that action's errorNo, which is non-zero
                    // when a retry limit was exceeded.
                    if(connection.state != State.STATE_EXIT.intValue()) {
                        if (errorNo == 0) event = iso14443_4_CcGetEvent(connection);
                        else if (errorNo == 13) event = Event.EVENT_ERR_TIMEOUT.intValue();
                        else if (errorNo == 14) event = Event.EVENT_ERR_TRANSMIT.intValue();
                        else return errorNo;
                    } 
                    // Only one entry can match a state/event pair, so the search stops at the
                    // first match. This also leaves i below actionTableSize.
                    break;
                }
            }
            // i reaches actionTableSize only when no entry matched. Examples are a reply
            // classified as EVENT_UNKNOWN, or an event that the current state does not list.
            if (i == actionTableSize) return 22;
        } while (connection.state != State.STATE_EXIT.intValue());

        //process end
        if (errorNo != 0) return errorNo;

        return 0;
    }

    private int sIso14443_4_CcActionTableFunc(int no, Iso14443_4_CcConnection connection) {
        switch (no) {
            case 0:  return iso14443_4_CcActfSendI(connection);
            case 1:  return iso14443_4_CcActfStoreIExit(connection);
            case 2:  return iso14443_4_CcActfStoreISendRAck(connection);
            case 3:  return iso14443_4_CcActfSendIAgain(connection);
            case 4:  return iso14443_4_CcActfSendSWtx(connection);
            case 5:  return iso14443_4_CcActfSendRNak(connection);
            case 6:  return iso14443_4_CcActfSendRNak(connection);
            case 7:  return iso14443_4_CcActfSendI(connection);
            case 8:  return iso14443_4_CcActfSendIAgain(connection);
            case 9:  return iso14443_4_CcActfSendSWtx(connection);
            case 10: return iso14443_4_CcActfSendRNak(connection);
            case 11: return iso14443_4_CcActfSendRNak(connection);
            case 12: return iso14443_4_CcActfStoreIExit(connection);
            case 13: return iso14443_4_CcActfSendRAck(connection);
            case 14: return iso14443_4_CcActfStoreISendRAck(connection);
            case 15: return iso14443_4_CcActfSendRAck(connection);
            case 16: return iso14443_4_CcActfSendSWtx(connection);
            case 17: return iso14443_4_CcActfSendRAck(connection);
            case 18: return iso14443_4_CcActfSendRAck(connection);
            case 19: return iso14443_4_CcActfStoreIExit(connection);
            case 20: return iso14443_4_CcActfStoreISendRAck(connection);
            case 21: return iso14443_4_CcActfSendI(connection);
            case 22: return iso14443_4_CcActfSendIAgain(connection);
            case 23: return iso14443_4_CcActfSendSWtx(connection);
            case 24: return iso14443_4_CcActfSendRNak(connection);
            case 25: return iso14443_4_CcActfSendRNak(connection);
            default: return 0;
        }
    }

    /**
     * Ends the card session with an S(DESELECT) block built into a 4-byte buffer (PCB, optional
     * CID, up to 2 CRC bytes). The exchange waits conf.fwtDeactivation instead of the FWI-based
     * time. It makes up to maxRetrySDeselect + 1 attempts. Only error codes 13 and 14 lead to
     * another attempt. When every attempt fails with them, the last of those codes is returned.
     */
    int iso14443_4_CcDeselect(Iso14443_4_CcConnection connection, long timeout) {
        int errorNo;
        byte[] deselectCmd = new byte[4];
        byte[] deselectRes = new byte[4];
        int[] deselectCmdLen = new int[1];
        int[] deselectResLen = new int[1];
        int maxRetry;
        int i;

        /* parameter check */
        if (connection == null) return 6;

        /* create S(deselect) block */
        errorNo = iso14443_4_CcCreateBlockSDeselect(connection, deselectCmd, 4, deselectCmdLen);
        if (errorNo != 0) return errorNo;

        /* transceive S(deselect) */
        maxRetry = connection.conf.maxRetrySDeselect;
        // With the default maxRetrySDeselect of 0, the loop body runs once, because the bound is
        // inclusive.
        for (i = 0; i <= maxRetry; i++)
        {
            errorNo = iso14443_4_CcTransceive(connection, deselectCmd, deselectCmdLen[0], 4,
                                       deselectRes, deselectResLen, connection.conf.fwtDeactivation, timeout, connection.conf.fdt);
            /* transmit error or timeout, then deselect retry */
            if (errorNo == 14 || errorNo == 13) continue;
            // Any other transceive error ends the deselect at once. Code 17 from the device is
            // reported as 15 here.
            if (errorNo != 0)
            {
                if (errorNo == 17) return 15;
                return errorNo;
            }
            /* error check */
            errorNo = iso14443_4_CcValidateBlockSDeselect(connection, deselectRes, deselectResLen[0]);
            if (errorNo != 0) return 22;
            break;
        }
        // Reached with a non-zero errorNo only when the final attempt failed with 13 or 14. A
        // validated reply leaves the loop through break with errorNo 0.
        if (errorNo != 0) return errorNo;

        return 0;
    }

    /**
     * Copies each field of the bound config into the caller's object, so the caller can change its
     * copy without touching the live connection. The connection's conf must already be set by
     * iso14443_4_CcInitialize, or the reads fail.
     */
    int iso14443_4_CcGetConfig(Iso14443_4_CcConnection connection, Iso14443_4_CcConfig config) {
        /* parameter check */
        if (connection == null) return 6;
        if (config == null) return 6;

        /* get config: copy into the caller's object */
        config.useCid = connection.conf.useCid;
        config.useNad = connection.conf.useNad;
        config.cid = connection.conf.cid;
        config.nad = connection.conf.nad;
        config.fsci = connection.conf.fsci;
        config.fsdi = connection.conf.fsdi;
        config.dr = connection.conf.dr;
        config.ds = connection.conf.ds;
        config.sameD = connection.conf.sameD;
        config.sfgi = connection.conf.sfgi;
        config.fwi = connection.conf.fwi;
        config.fwtExtra = connection.conf.fwtExtra;
        config.fwtDeactivation = connection.conf.fwtDeactivation;
        config.fdt = connection.conf.fdt;
        config.advancedFeature = connection.conf.advancedFeature;
        config.maxRetryI = connection.conf.maxRetryI;
        config.maxRetryRAck = connection.conf.maxRetryRAck;
        config.maxRetryRNak = connection.conf.maxRetryRNak;
        config.maxRetrySWtx = connection.conf.maxRetrySWtx;
        config.maxRetrySDeselect = connection.conf.maxRetrySDeselect;

        return 0;
    }

    int iso14443_4_CcActfSendI(Iso14443_4_CcConnection connection) {
        int errorNo;
        long fwtTemp;

        /* create I block */
        errorNo = iso14443_4_CcCreateBlockI(connection, connection.command, connection.commandLen, connection.commandPos,
            connection.blockCmd, connection.maxBlockCmdLen, connection.blockCmdLen);
        if (errorNo != 0) return errorNo;

        /* calculate fwt */
        fwtTemp = iso14443_4_CcCalcFwt(connection);

        /* transceive */
        connection.retryI = 0;
        connection.retryRAck = 0;
        connection.retryRNak = 0;
        errorNo = iso14443_4_CcTransceive(connection, connection.blockCmd, connection.blockCmdLen[0],
                                              connection.maxBlockResLen, connection.blockRes, connection.blockResLen, fwtTemp, connection.timeout, connection.conf.fdt);

        /* set state */
        if (!connection.useChaining) {
            // The state is set before the transceive result is checked. That way a timeout or
            // transmit error is dispatched from STATE_I_0 or STATE_I_1, where the table answers
            // with R(NAK). STATE_I_1 waits for the R(ACK) that asks for the next chained block.
            connection.state = State.STATE_I_0.intValue();
        } else {
            connection.state = State.STATE_I_1.intValue();
        }
        iso14443_4_CcSetState(connection, connection.state);
        if (errorNo != 0) return errorNo;
        // Clearing wtxm after any successful exchange ends a WTX extension, so the next
        // iso14443_4_CcCalcFwt uses the plain FWT.
        connection.wtxm = 0;
        return 0;
    }

    int iso14443_4_CcActfSendIAgain(Iso14443_4_CcConnection connection) {
        int errorNo;
        long fwtTemp;

        /* calculate fwt */
        fwtTemp = iso14443_4_CcCalcFwt(connection);
        /* re-transceive */
        errorNo = iso14443_4_CcTransceive(connection, connection.blockCmd, connection.blockCmdLen[0],
                                          connection.maxBlockResLen, connection.blockRes, connection.blockResLen, fwtTemp, connection.timeout, connection.conf.fdt);
        // The counter grows on every call, but it is only compared after a failed exchange. With
        // maxRetryI 2, the third failing resend sets retryI to 3 and leaves through STATE_EXIT
        // with that error.
        connection.retryI += 1;
        if (errorNo != 0) {
            if (connection.retryI > connection.conf.maxRetryI) {
                iso14443_4_CcSetState(connection, State.STATE_EXIT.intValue());
            }
            return errorNo;
        }
        connection.wtxm = 0;
        return 0;
    }

    int iso14443_4_CcActfSendRAck(Iso14443_4_CcConnection connection) {
        int errorNo;
        byte[] block = new byte[4];
        int[] blockLen = new int[1];
        long fwtTemp;

        /* create R(ACK) block */
        errorNo = iso14443_4_CcCreateBlockRAck(connection, block, 4, blockLen);
        if (errorNo != 0) return errorNo;

        /* calculate fwt */
        fwtTemp = iso14443_4_CcCalcFwt(connection);

        /* transceive */
        errorNo = iso14443_4_CcTransceive(connection, block, blockLen[0],
                                          connection.maxBlockResLen, connection.blockRes, connection.blockResLen, fwtTemp, connection.timeout, connection.conf.fdt);

        // Set before the error branch so that a timeout here is retried from STATE_R_ACK, which
        // resends R(ACK) through cases 17 and 18.
        iso14443_4_CcSetState(connection, Iso14443_4_CC.State.STATE_R_ACK.intValue());

        /* error handle */
        connection.retryRAck += 1;
        // retryRAck has already been incremented, so with maxRetryRAck 2 the third failed exchange
        // in a row ends the command with its error code.
        if (errorNo != 0) {
            if (connection.retryRAck > connection.conf.maxRetryRAck) {
                iso14443_4_CcSetState(connection, State.STATE_EXIT.intValue());
            }
            return errorNo;
        }
        connection.wtxm = 0;
        return 0;
    }

    int iso14443_4_CcActfSendRNak(Iso14443_4_CcConnection connection) {
        int errorNo;
        byte[] block = new byte[4];
        int[] blockLen = new int[1];
        long fwtTemp;

        /* create R(NAK) block */
        errorNo = iso14443_4_CcCreateBlockRNak(connection, block, 4, blockLen);
        if (errorNo != 0) return errorNo;

        /* calculate fwt */
        fwtTemp = iso14443_4_CcCalcFwt(connection);

        /* transceive R(NAK) */
        errorNo = iso14443_4_CcTransceive(connection, block, blockLen[0],
                                        connection.maxBlockResLen, connection.blockRes, connection.blockResLen,
                                        fwtTemp, connection.timeout, connection.conf.fdt);
        // Set before the error check, so a failure stays in STATE_R_NAK and the table sends R(NAK)
        // again until retryRNak passes maxRetryRNak.
        iso14443_4_CcSetState(connection, State.STATE_R_NAK.intValue());

        /* error handle */
        connection.retryRNak += 1;
        if (errorNo != 0) {
            if (connection.retryRNak > connection.conf.maxRetryRNak) {
                iso14443_4_CcSetState(connection, State.STATE_EXIT.intValue());
            }
            return errorNo;
        }
        connection.wtxm = 0;
        return 0;
    }

    /**
     * Answers the card's S(WTX) request with the same WTXM value. iso14443_4_CcValidateBlockSWtx
     * stored that value in connection.wtxm. Because wtxm is still set when iso14443_4_CcCalcFwt
     * runs, the wait after this block is the extended one. wtxm is left set here. The next action
     * that completes an exchange clears it.
     */
    int iso14443_4_CcActfSendSWtx(Iso14443_4_CcConnection connection) {
        int errorNo;
        byte[] block = new byte[5];
        int[] blockLen = new int[1];
        long fwtTemp;

        /* create S(WTX) block */
        errorNo = iso14443_4_CcCreateBlockSWtx(connection, block, 5, blockLen, connection.wtxm);
        // The 5-byte buffer holds PCB, optional CID, WTXM and 2 CRC bytes, the most
        // iso14443_4_CcCreateBlockSWtx can write.
        if (errorNo != 0) return errorNo;

        /* calculate fwt */
        fwtTemp = iso14443_4_CcCalcFwt(connection);

        /* transceive S(WTX) */
        errorNo = iso14443_4_CcTransceive(connection, block, blockLen[0], connection.maxBlockResLen, connection.blockRes, connection.blockResLen, fwtTemp, connection.timeout, connection.conf.fdt);

        /* error handle */
        if (errorNo == 13) {
            connection.retrySWtx += 1;
            if (connection.retrySWtx > connection.conf.maxRetrySWtx) {
                iso14443_4_CcSetState(connection, State.STATE_EXIT.intValue());
            }
            return errorNo;
        } else if (errorNo != 0) {
            // Any non-timeout failure ends the command at once, so a transmit error after S(WTX)
            // is not retried through R(NAK).
            iso14443_4_CcSetState(connection, State.STATE_EXIT.intValue());
            return errorNo;
        }
        return 0;
    }

    int iso14443_4_CcActfStoreISendRAck(Iso14443_4_CcConnection connection) {
        int errorNo;
        int headerLen;
        int length;
        int copyLen;
        boolean full;

        /* get block length and calc header length */
        headerLen = iso14443_4_CcCalcHeaderLen(connection.blockRes[0]);
        // The header length comes from the received PCB's CID and NAD bits.
        // iso14443_4_CcTransceive has already removed any CRC, so the rest of blockRes is payload.
        length = connection.blockResLen[0] - headerLen;

        /* full check */
        full = false;
        copyLen = length;
        // When the payload does not fit, only the remaining space is copied. responseLen still
        // grows by the full length, so the caller can see how large the response is. Example:
        // maxResponseLen 10, responseLen 8, length 5 gives copyLen 2, responseLen 13 and a return
        // of 17.
        if (connection.maxResponseLen < connection.responseLen[0] + length) {
            copyLen = connection.maxResponseLen - connection.responseLen[0];
            if (copyLen < 0) copyLen = 0;
            full = true;
        }

        /* store data to response; responseLen counts the whole block data */
        System.arraycopy(connection.blockRes, headerLen, connection.response, connection.responseLen[0], copyLen);
        // responseLen[0] is also the append offset for the next chained block. After an overflow
        // it is past maxResponseLen, so copyLen for any later block would clamp to 0.
        connection.responseLen[0] += length;

        /* error handle */
        if (full) return 17;

        /* send r(ACK) */
        connection.retryI = 0;
        // Resets the retry counts so each chained block starts with a full retry budget.
        // iso14443_4_CcActfSendRAck then counts its own attempt, so retryRAck is 1 after it
        // returns.
        connection.retryRAck = 0;
        connection.retryRNak = 0;
        errorNo = iso14443_4_CcActfSendRAck(connection);
        if (errorNo != 0) return errorNo;
        return 0;
    }

    int iso14443_4_CcActfStoreIExit(Iso14443_4_CcConnection connection) {
        int headerLen;
        int length;
        int copyLen;
        boolean full;

        /* get block length and calc header length */
        headerLen = iso14443_4_CcCalcHeaderLen(connection.blockRes[0]);
        length = connection.blockResLen[0] - headerLen;

        /* full check */
        full = false;
        copyLen = length;
        if (connection.maxResponseLen < connection.responseLen[0] + length) {
            copyLen = connection.maxResponseLen - connection.responseLen[0];
            if (copyLen < 0) copyLen = 0;
            full = true;
        }

        /* store data to response; responseLen counts the whole block data */
        System.arraycopy(connection.blockRes, headerLen, connection.response, connection.responseLen[0], copyLen);
        // Counts the full payload even when only part was copied, which matches the overflow rule
        // of the chained store.
        connection.responseLen[0] += length;

        /* transaction end */
        iso14443_4_CcSetState(connection, State.STATE_EXIT.intValue());

        /* error handle */
        if (full) return 17;

        return 0;
    }

    int iso14443_4_CcCreateBlockI(Iso14443_4_CcConnection connection, byte[] data, int dataLen, int[] dataPos, byte[] block, int blockMaxLen, int[] blockLen){
        int headerLen;
        int crcLen;
        int length;

        /* parameter check */
        if (data == null) return 6;
        if (dataPos == null) return 6;
        // A start position equal to dataLen means nothing is left to send. A position past dataLen
        // means the position is inconsistent. Both return 6.
        if (dataPos[0] > dataLen) return 6;
        if (dataPos[0] == dataLen) return 6;
        if (blockMaxLen < 3) return 6;  /* check min block length */

        /* create PCB */
        length = dataLen - dataPos[0];
        // 0x02 is the fixed I-block PCB pattern. The macro ORs in the block-number bit from
        // connection.blockNum, which iso14443_4_CcGetEvent advances.
        block[0] = 0x02;
        block[0] |= Iso14443_4_Macro.iso14443_4_CcGetBlocknum(connection.blockNum);
        headerLen = 1;
        crcLen = 0;
        if (connection.conf.useCid) {
            block[0] |= 0x08;  /* CID follows */
            block[1] = connection.conf.cid; 
            headerLen = 2;
        }
        // NAD is added only to the first block of a chain, where dataPos is still 0. Later blocks
        // of the same command have a shorter header.
        if (connection.conf.useNad && (dataPos[0] == 0)) {
            block[0] |= 0x04;  /* NAD follows */
            block[headerLen] = connection.conf.nad; 
            headerLen += 1;
        }
        // crcLen is 2 only when this class computes the CRC. In the other case Command already
        // took 2 bytes out of blockMaxLen, so the space check below still leaves room for the
        // device's CRC.
        if (connection.devf.calcCrcImpl) crcLen = 2;
        // Example: blockMaxLen 254, CID header 2, no crcLen and 300 data bytes. Since 2 + 300 >
        // 254, the block carries 252 bytes with the chaining bit set. The next call sees 48 bytes
        // left, fits them and clears useChaining.
        if (headerLen + length + crcLen > blockMaxLen) {
            connection.useChaining = true;
            length = blockMaxLen - headerLen - crcLen;
            block[0] |= 0x10;  /* chaining */
        } else {
            connection.useChaining = false;
        }

        /* check zero-length block */
        if (length == 0) return 17;

        /* copy data to block buffer */
        System.arraycopy(data, dataPos[0], block, headerLen, length);
        // Advancing the shared position here is why iso14443_4_CcActfSendIAgain must resend
        // blockCmd rather than call this builder again.
        dataPos[0] += length;

        /* create CRC */
        if (connection.devf.calcCrcImpl) {
            short crc;
            crc = connection.devf.calcCrc(block, headerLen + length);
            // The CRC is stored low byte first. iso14443_4_CcTransceive checks received CRCs in
            // the same order.
            block[headerLen + length] = (byte)(crc & 0x00FF);
            block[headerLen + length + 1] = (byte)((crc >> 8) & 0x00FF);
            blockLen[0] = headerLen + length + crcLen;
        } else {
            blockLen[0] = headerLen + length;
        }

        return 0;
    }

    /**
     * Builds an R(ACK) block: PCB 0xA2 with the current block number, an optional CID byte and an
     * optional low-first CRC. Callers pass a 4-byte buffer, the most this builder can write. It
     * does not read or change blockNum, so retransmitted ACKs keep the same number.
     */
    int iso14443_4_CcCreateBlockRAck(Iso14443_4_CcConnection connection, byte[] block, int blockMaxLen, int[] blockLen) {
        int headerLen;

        /* check max block lenth */
        if (blockMaxLen < 2) return 6;

        /* create PCB */
        block[0] = (byte) 0xA2;
        block[0] |= Iso14443_4_Macro.iso14443_4_CcGetBlocknum(connection.blockNum);

        /* create header */
        headerLen = 1;
        if (connection.conf.useCid) {
            block[0] |= 0x08;
            block[1] = connection.conf.cid; 
            headerLen = 2;
        }

        /* create CRC and set block length */
        if (connection.devf.calcCrcImpl) {
            short crc;
            crc = connection.devf.calcCrc(block, headerLen);
            block[headerLen] = (byte)(crc & 0x00FF);
            block[headerLen + 1] = (byte)((crc >> 8) & 0x00FF);
            blockLen[0] = headerLen + 2;
        } else {
            blockLen[0] = headerLen;
        }

        return 0;
    }

    /**
     * Builds an R(NAK) block. It is laid out like R(ACK), but its PCB 0xB2 adds the NAK bit 0x10.
     * It carries the current block number, so the card can tell which block to repeat.
     */
    int iso14443_4_CcCreateBlockRNak(Iso14443_4_CcConnection connection, byte[] block, int blockMaxLen, int[] blockLen) {
        int headerLen;

        /* check max block length */
        if (blockMaxLen < 2) return 6;

        /* create PCB */
        block[0] = (byte) 0xB2;
        block[0] |= Iso14443_4_Macro.iso14443_4_CcGetBlocknum(connection.blockNum);

        /* create header */
        headerLen = 1;
        if (connection.conf.useCid) {
            block[0] |= 0x08;
            block[1] = connection.conf.cid; 
            headerLen = 2;
        }

        /* create CRC and set length */
        if (connection.devf.calcCrcImpl) {
            short crc;
            crc = connection.devf.calcCrc(block, headerLen);
            block[headerLen] = (byte)(crc & 0x00FF);
            block[headerLen + 1] = (byte)((crc >> 8) & 0x00FF);
            blockLen[0] = headerLen + 2;
        } else {
            blockLen[0] = headerLen;
        }

        return 0;
    }

    /**
     * Builds the S(WTX) response: PCB 0xF2, an optional CID byte, then the WTXM byte, then an
     * optional CRC over all earlier bytes. headerLen is advanced past WTXM before the CRC, so the
     * CRC covers it and sits right after it.
     */
    int iso14443_4_CcCreateBlockSWtx(Iso14443_4_CcConnection connection, byte[] block, int blockMaxLen, int[] blockLen, byte wtxm) {
        int headerLen;

        /* check max block length */
        if (blockMaxLen < 3) return 6;

        /* create PCB */
        block[0] = (byte) 0xF2;

        /* create header */
        headerLen = 1;
        if (connection.conf.useCid) {
            block[0] |= 0x08;
            block[1] = connection.conf.cid; 
            headerLen = 2;
        }

        /* create WTXM */
        block[headerLen++] = wtxm;

        /* create CRC and set block length */
        if(connection.devf.calcCrcImpl) {
            short crc;
            crc = connection.devf.calcCrc(block, headerLen);
            block[headerLen] = (byte)(crc & 0x00FF);
            block[headerLen + 1] = (byte)((crc >> 8) & 0x00FF);
            blockLen[0] = headerLen + 2;
        } else {
            blockLen[0] = headerLen;
        }

        return 0;
    }

    /**
     * Builds S(DESELECT): PCB 0xC2, an optional CID byte and an optional CRC, with no payload. The
     * block number is not used, since S blocks carry none.
     */
    int iso14443_4_CcCreateBlockSDeselect(Iso14443_4_CcConnection connection, byte[] block, int blockMaxLen, int[] blockLen) {
        int headerLen;

        /* check max block length */
        if(blockMaxLen < 2) return 6;

        /* create PCB */
        block[0] = (byte) 0xC2;

        /* create header */
        headerLen = 1;
        if(connection.conf.useCid) {
            block[0] |= 0x08;
            block[1] = connection.conf.cid; 
            headerLen = 2;
        }    

        /* create CRC and set block length */
        if (connection.devf.calcCrcImpl){
            short crc;
            crc = connection.devf.calcCrc(block, headerLen);
            block[headerLen] = (byte)(crc & 0x00FF);
            block[headerLen + 1] = (byte)((crc >> 8) & 0x00FF);
            blockLen[0] = headerLen + 2;
        } else {
            blockLen[0] = headerLen;
        }

        return 0;
    }

    /* receive header: PCB(method cid) */
    int iso14443_4_CcValidateHeader(Iso14443_4_CcConnection connection, byte[] header, int headerLen) {
        // Checks the part of a reply header shared by all block types. The PCB's CID bit must
        // match conf.useCid, and when CID is used, the CID byte must be present, with bits 0x30
        // clear and the same CID value as the config. Any mismatch returns 32, which
        // iso14443_4_CcGetEvent turns into EVENT_UNKNOWN.
        boolean cid;

        /* check length */
        if (headerLen < 1) return 32;

        /* check cid method */
        cid = Iso14443_4_Macro.iso14443_4_CcUseCid(header[0]);
        // A card that drops the CID, or adds one the reader did not use, fails here even if the
        // rest of the block is valid.
        if (cid != connection.conf.useCid) return 32;

        /* check cid value */
        if (cid) {
            if (headerLen < 2) return 32;
            if ((header[1] & 0x30) != 0) return 32;  /* bits 4-5 of cid byte must be 0 */
            if (Iso14443_4_Macro.iso14443_4_CcGetCid(header[1]) != Iso14443_4_Macro.iso14443_4_CcGetCid(connection.conf.cid)) return 32; 
        }

        return 0;
    }

    /* receive block: I block, validate PCB */
    int iso14443_4_CcValidateBlockI(Iso14443_4_CcConnection connection, byte[] block, int blockLen) {
        byte pcb;

        /* check length */
        if (blockLen < 1) return 32;

        /* check pcb */
        pcb = block[0];
        // The mask keeps the top three bits and the fixed bit 0x02. Only PCBs with 000 in the top
        // bits and that fixed bit set pass.
        if ((pcb & 0xE2) != 0x02) return 32;  /* check starting bit */
        /* check header */
        if (Iso14443_4_Macro.iso14443_4_CcUseNad(pcb) && !connection.conf.useNad) return 32;
        /* check block length */
        if (blockLen < iso14443_4_CcCalcHeaderLen(pcb)) return 32;

        return 0;
    }

    /* receive block: r(A-K)(101-0--), validate block e.g. length check */
    int iso14443_4_CcValidateBlockRAck(Iso14443_4_CcConnection connection, byte[] block, int blockLen) {
        // Checks for a well-formed R(ACK). The PCB must match the R-block pattern with the NAK bit
        // clear, and the block must be exactly its header, since any CRC was already removed in
        // iso14443_4_CcTransceive. An R(NAK) from the card fails here and falls through to the
        // S(WTX) check, which also rejects it.
        int headerLen;
        byte pcb;

        /* check length */
        if (blockLen < 1) return 32;

        /* get pcb */
        pcb = block[0];
        headerLen = iso14443_4_CcCalcHeaderLen(pcb);

        /* check pcb */
        if ((pcb & 0xE6) != 0xA2) return 32;  /* check starting bit */
        // Without this bit check, an R(NAK) would be read as an acknowledgement and advance the
        // block number.
        if ((pcb & 0x10) != 0) return 32;   /* check NAK bit */
        /* check block length */
        if (blockLen != headerLen) return 32;

        return 0;
    }

    /* receive block: S(WTX), validate block e.g. length check */
    int iso14443_4_CcValidateBlockSWtx(Iso14443_4_CcConnection connection, byte[] block, int blockLen) {
        // Checks for S(WTX) and, on success, stores its WTXM in connection.wtxm. This side effect
        // feeds iso14443_4_CcActfSendSWtx and the extended wait in iso14443_4_CcCalcFwt. It runs
        // only when the I-block and R(ACK) checks in iso14443_4_CcGetEvent have failed first.
        int headerLen;
        byte pcb;
        byte wtxm;

        /* check length */
        if (blockLen < 1) return 32;

        /* get pcb */
        pcb = block[0];
        headerLen = iso14443_4_CcCalcHeaderLen(pcb);

        /* check pcb */
        if((pcb & 0xC7) != 0xC2) return 32;  /* check starting bit */
        // Both 0x30 bits set marks WTX. Both clear marks DESELECT, which
        // iso14443_4_CcValidateBlockSDeselect accepts instead.
        if ((pcb & 0x30) != 0x30) return 32;  /* check WTX bits */
        /* check block length */
        if (blockLen < headerLen) return 32;
        // Exactly one payload byte, the WTXM, must follow the header. Longer or empty S(WTX)
        // replies are rejected.
        if (blockLen - headerLen != 1) return 32;
        /* check WTXM */
        wtxm = block[headerLen];
        // wtxm is a signed byte, so any value with its top bit set is negative and fails the lower
        // bound. Any extra high bits in the byte push it past 59 or below 1 and reject the block.
        if ((wtxm < 1) || (wtxm > 59)) return 32;

        // Stored only after every check passes, so a malformed request never changes the wait
        // time.
        connection.wtxm = wtxm;

        return 0;
    }

    /* receive block: s(deselect)(11-00---), validate block e.g. length check */
    int iso14443_4_CcValidateBlockSDeselect(Iso14443_4_CcConnection connection, byte[] block, int blockLen) {
        // Checks the card's answer to S(DESELECT): an S-block PCB with both 0x30 bits clear,
        // passing the header length derived from its own PCB, and no payload. Unlike the
        // receive-side validators, it does not check the CID; iso14443_4_CcDeselect calls it
        // directly.
        int headerLen;
        byte pcb;

        /* check length */
        if (blockLen < 1) return 32;

        /* get pcb */
        pcb = block[0];
        headerLen = iso14443_4_CcCalcHeaderLen(pcb);

        /* check pcb */
        if ((pcb & 0xC7) != 0xC2) return 32;  /* check starting bit */
        if ((pcb & 0x30) != 0) return 32;  /* check DESELECT bits */
        /* check block length */
        if (blockLen < headerLen) return 32;
        // The length must equal the header exactly. With the first check, this accepts only a
        // block of header length.
        if (blockLen - headerLen != 0) return 32;

        return 0;
    }

    /**
     * Every state change in the action functions goes through here. It always returns 0, and
     * callers ignore the result.
     */
    int iso14443_4_CcSetState(Iso14443_4_CcConnection connection, int state) {
        /* change state */
        connection.state = state;

        return 0;
    }

    int iso14443_4_CcGetEvent(Iso14443_4_CcConnection connection) {
        /* clear event flag */
        int event = Event.EVENT_UNKNOWN.intValue();
        byte pcb;
        boolean push = false;

        /* get event : check header(PCB) */
        if (iso14443_4_CcValidateHeader(connection, connection.blockRes, connection.blockResLen[0]) == 0) {
            // The PCB is read only after the header check has passed, which guarantees
            // blockResLen[0] is at least 1.
            pcb = connection.blockRes[0];   //receive block

            /* event : I */
            if (iso14443_4_CcValidateBlockI(connection, connection.blockRes, connection.blockResLen[0]) == 0) { //I block?
                if (Iso14443_4_Macro.iso14443_4_CcGetBlocknum(pcb) == Iso14443_4_Macro.iso14443_4_CcGetBlocknum(connection.blockNum)) { 
                    event = Iso14443_4_Macro.iso14443_4_CcUseChaining(pcb) ? Event.EVENT_I_1.intValue() : Event.EVENT_I_0.intValue();
                    connection.blockNum += 1;
                    connection.retrySWtx = 0;   /* if I block, wtx retry partial reset */
                } else {
                    event = Iso14443_4_Macro.iso14443_4_CcUseChaining(pcb) ? Event.EVENT_I_1_INVALID.intValue() : Event.EVENT_I_0_INVALID.intValue();
                }
                push = true;
            }
            else if (iso14443_4_CcValidateBlockRAck(connection, connection.blockRes, connection.blockResLen[0]) == 0) {
                if (Iso14443_4_Macro.iso14443_4_CcGetBlocknum(pcb) == Iso14443_4_Macro.iso14443_4_CcGetBlocknum(connection.blockNum)) {
                    event = Event.EVENT_R_ACK.intValue();
                    connection.blockNum += 1;
                    connection.retrySWtx = 0;
                } else {
                    event = Event.EVENT_R_ACK_INVALID.intValue();
                }
                push = true;
            } else if (iso14443_4_CcValidateBlockSWtx(connection, connection.blockRes, connection.blockResLen[0]) == 0) {
                // No block-number check applies, since S blocks carry none. wtxm was already
                // stored as a side effect of the validator call above.
                event = Event.EVENT_S_WTX.intValue();
                push = true;
            }
        }

        // push is set only in the three recognised branches. This line returns the same value
        // event would already hold in the other cases.
        if (!push) return Event.EVENT_UNKNOWN.intValue();  /* no valid block received */

        return event;
    }

    /**
     * Works out how long to wait for a reply. The configured FWI sets the base time, which is
     * replaced by the WTX-extended time while wtxm is non-zero and capped at the macro's maximum.
     * A fixed delta and conf.fwtExtra are then added. The result is narrowed to int, and callers
     * store it in a long.
     */
    int iso14443_4_CcCalcFwt(Iso14443_4_CcConnection connection) {
        long fwt;
        long fwtTemp;
        byte fwi;

        /* check extend and range fwi */
        if (connection.conf.fwi <= 14) {
            // FWI 15 or more, which ISO/IEC 14443-4 reserves, falls back to 4, the same value
            // iso14443_4_CcGetDefaultConfig uses. Negative bytes pass the test unchanged.
            fwi = connection.conf.fwi;
        } else {
            fwi = 4;
        }

        /* calculate fwt */
        fwt = Iso14443_4_Macro.iso14443_4_CcFwt(fwi);

        /* calculate extended fwt */
        if(connection.wtxm > 0) {
            // wtxm is positive only between a validated S(WTX) and the next exchange that
            // succeeds, so only that window uses the extended time.
            fwtTemp = Iso14443_4_Macro.iso14443_4_CcFwtTemp(fwi, connection.wtxm);
            fwt = (fwtTemp > Iso14443_4_Macro.iso14443_4_CcMaxFwt()) ? Iso14443_4_Macro.iso14443_4_CcMaxFwt() : fwtTemp;
        }
        // fwtExtra is 0 after the Type A setup and 20 after the Type B setup, so Type B cards get
        // a longer margin.
        fwt += Iso14443_4_Macro.iso14443_4_CcFwtDelta() + connection.conf.fwtExtra;

        return (int)fwt;
    }

    /**
     * Returns 1 for the PCB plus 1 each when its CID and NAD bits are set. For example, a PCB with
     * both bits gives 3. Senders and validators rely on it to find where the payload starts in a
     * block.
     */
    int iso14443_4_CcCalcHeaderLen(byte pcb) {
        int headerLen;

        headerLen = 1;
        if (Iso14443_4_Macro.iso14443_4_CcUseCid(pcb)) headerLen += 1;
        if (Iso14443_4_Macro.iso14443_4_CcUseNad(pcb)) headerLen += 1;

        return headerLen;
    }

    /**
     * Wraps the device's transceive hook. It passes the wait time, overall timeout and frame delay
     * straight through. When this class owns the CRC, it checks and removes the last two reply
     * bytes, so every caller sees replies without a CRC.
     */
    int iso14443_4_CcTransceive(Iso14443_4_CcConnection connection, byte[] cmd, int cmdLen, int maxResLen, byte[] res, int[] resLen, long fwt, long timeout, long fdt) {
        int errorNo;
        short crc;

        /* parameter check */
        if (connection.devf == null) return 6;
        if (!connection.devf.transceiveImpl) return 6;

        /* call transceive */
        errorNo = connection.devf.transceive(cmd, cmdLen, maxResLen, res, resLen, fwt, timeout, fdt);
        // Device errors, including the 13 and 14 that the dispatch loop turns into error events,
        // pass through unchanged.
        if (errorNo != 0) return errorNo;

        /* check crc */
        if (connection.devf.calcCrcImpl) {
            /* check response size */
            if (resLen[0] < 3 ) return 15;  /* less than PCB + CRC */

            /* check response CRC */
            crc = connection.devf.calcCrc(res, resLen[0] - 2);
            // The comparison expects the CRC low byte first, the same order the block builders
            // write. A mismatch returns 14, which the state machine handles like a transmit error
            // and answers with R(NAK).
            if (
                (res[resLen[0] - 2] != (byte)(crc & 0x00FF)) || 
                (res[resLen[0] - 1] != (byte)((crc >> 8) & 0x00FF))
                ) 
                return 14;
            // Removing the CRC here is what lets iso14443_4_CcValidateBlockRAck and the S-block
            // validators require an exact header length.
            resLen[0] -= 2;
        }
 
        return 0;
    }

    /**
     * Reads a Type A card's ATS into the connection config. It checks that the TL byte equals the
     * stored length, then reads T0 and whichever of TA, TB and TC T0 flags. TC can only switch CID
     * or NAD off, never on, and TA sets the bit rates only when its bit 0x08 is clear. FSCI, FSDI,
     * SFGI and FWI are then passed through the setarg macro with a limit and fallback, and the FWT
     * margin, FDT and advanced-feature flag are reset.
     */
    int iso14443_4_CcStubTypeaSetup(Object setupData, Iso14443_4_CcConfig conf){
        Iso14443_4_Card.Iso14443_4_Ats ats;
        byte t0, ta, tb, tc;
        int length;
        byte index;

        /* parameter check */
        if (setupData == null) return 6;
        if (conf == null) return 6;

        /* prepare to setup parameter */
        ats = ((TypeaCard)setupData).ats;
        if (ats == null) return 6;  /* no ATS */
        // Valid lengths are 1 to 254. An ATS with only a TL byte keeps all the defaults below.
        length = ats.len[0];
        if ((length < 1) || (length > 254)) return 6;  /* invalid ATS */

        /* check ATS-buffer length with TL */
        index = 1;
        // These are the values used for fields the ATS leaves out. T0 0x02 gives FSCI 2, and TB
        // 0x40 gives FWI 4 and SFGI 0. TA 0 and TC 0 leave the rates unchanged and turn off CID
        // and NAD.
        t0 = 0x02;
        ta = 0;
        tb = 0x40;
        tc = 0;

        /* check TL */
        if (length != (int)ats.data[0]) return 32;  /* TL error */

        /* get T0 */
        if (length >= 2) {
            // index becomes the count of bytes read so far. Each optional field adds 1 and must
            // still lie within length, so a T0 that flags missing bytes returns 32.
            t0 = ats.data[1];
            index = 2;
        }

        /* get TA */
        if ((t0 & 0x10) != 0) {  /* TA flag check */
            // Example ATS 05 78 80 70 02: T0 0x78 flags TA, TB and TC and gives FSCI 8. TA 0x80
            // gives dr 0, ds 0 and sameD true. TB 0x70 gives FWI 7 and SFGI 0. TC 0x02 keeps CID
            // and turns NAD off.
            index += 1;
            if (length < index) return 32;  /* TA error */
            ta = ats.data[index - 1];
        }

        /* get TB */
        if ((t0 & 0x20) != 0) {  /* TB flag check */
            index += 1;
            if (length < index) return 32;  /* TB error */
            tb = ats.data[index - 1];
        }

        /* get TC */
        if ((t0 & 0x40) != 0) {  /* TC flag check */
            index += 1;
            if (length < index) return 32;  /* TC error */
            tc = ats.data[index - 1];
        }
        // These lines only clear flags. A card that offers CID or NAD leaves the caller's earlier
        // choice in place.
        if ((tc & 0x02) == 0) conf.useCid = false;
        if ((tc & 0x01) == 0) conf.useNad = false;

        /* get FSCI */
        conf.fsci = (byte)(t0 & 0x0F);

        /* get DRI,DSI,DS_EQ_DR */
        if ((ta & 0x08) == 0) {
            // dr and ds take the low and high 3-bit fields of TA, and sameD follows bit 0x80. When
            // TA bit 0x08 is set, all three keep their previous values.
            conf.dr = (byte)(ta & 0x07);
            conf.ds = (byte)((ta >> 4) & 0x07);
            if ((ta & 0x80) != 0) conf.sameD = true;
            else conf.sameD = false;
        }

        /* get SFGI(,FWI,SFGT) */
        conf.sfgi = (byte)(tb & 0x0F);
        /* get FWI(,FWT) */
        conf.fwi = (byte)((tb >> 4) & 0x0F);

        /* adjust parameter - default option */
        conf.fsci = Iso14443_4_Macro.ISO14443_4_CC_STUB_TYPEA_SETARG_BT(conf.fsci, (byte)8, (byte)8);  /* fsci 0-8 */
        conf.fsdi = Iso14443_4_Macro.ISO14443_4_CC_STUB_TYPEA_SETARG_BT(conf.fsdi, (byte)8, (byte)8);  /* fsdi 0-8 */
        conf.sfgi = Iso14443_4_Macro.ISO14443_4_CC_STUB_TYPEA_SETARG_BT(conf.sfgi, (byte)14, (byte)0);  /* extend sfgi 0-14 */
        conf.fwi = Iso14443_4_Macro.ISO14443_4_CC_STUB_TYPEA_SETARG_BT(conf.fwi, (byte)14, (byte)4);  /* extend fwi 0-14 */
        // Type A uses no FWT margin and the default FDT, and it turns advancedFeature off. This
        // differs from iso14443_4_CcStubTypebSetup, which keeps advancedFeature.
        conf.fwtExtra = 0;
        conf.fdt = Iso14443_4_Macro.iso14443_4_CcDefaultFdt();
        conf.advancedFeature = false;

        return 0;
    }

    /**
     * Computes the Type A CRC one byte at a time with a lookup table, starting from 0x6363 with no
     * final inversion. Each step XORs the data byte with the CRC's low byte to index the table,
     * then XORs the entry with the CRC shifted right by 8. Callers store the result low byte
     * first.
     */
    short iso14443_4_CcStubTypeaCalcCrc(byte[] data, int dataLen){
        short crc = 0x6363;
        int d;
        int i;

        if (data == null) return 6;

        /* calculate CRC */
        for (i = 0; i < dataLen; i++) {
            // Java bytes are signed, so the mask after the XOR is what keeps the table index
            // within 0..255.
            d = data[i];
            d = (d ^ crc) & 0x0FF;
            crc = (short)(((crc & 0xFFFF) >> 8) ^ IPNFCLibConstants.sIso14443_4_CcStubTypeaCrcTable[d]);
        }
        return crc;
    }

    /**
     * Fills info.devf with the NFC100 Type A hooks and the base class's device. calcCrcImpl is
     * false, so the device adds and checks CRCs itself. As a result, iso14443_4_CcCommand takes 2
     * bytes out of both block sizes, and iso14443_4_CcTransceive skips its CRC check.
     */
    int iso14443_4_CcStubTypeaNfc100Initialize(Iso14443_4_Info info) {
            /* create nfc100 dev function block */
            info.devf = new Iso14443_4_CcStubTypeaNfc100();

            /* set impl flag */
            info.devf.setupImpl = true;
            info.devf.transceiveImpl = true;
            info.devf.setRfConfigImpl = true;
            info.devf.calcCrcImpl = false;
            info.devf.dev = dev;

            return 0;
        }

    int iso14443_4_CcStubTypeaNfc100Transceive(byte[] cmd, int cmdLen, int maxResLen, byte[] res, int[] resLen, long fwt, long timeout, long fdt) {
        int errorNo;

        /* parameter check */
        if (cmd == null) return 6;
        if (res == null) return 6;

        /* transceive */
        utlMsleep(fdt);
        // The thread first sleeps for the frame delay time, so the card gets at least that gap
        // before the next block. The FWT and overall timeout then go to nfc100RfCommand unchanged,
        // and its error code is returned as is.
        errorNo = nfc100RfCommand(cmd, cmdLen, maxResLen, res, resLen, null, null, false, fwt, timeout);
        if (errorNo != 0) return errorNo;

        return 0;
    }

    /**
     * Copies the shared default Type A protocol settings into a local 38-byte buffer and zeroes
     * entries 3 and 5 there, which leaves the constant array unchanged. It then applies the
     * settings through nfc100SetProtocol. iso14443_4_CcCommand calls this through the device hook
     * once after initialisation.
     */
    int iso14443_4_CcStubTypeaNfc100SetRfConfig(int timeout){
       byte[] protocol = new byte[38];
       int length;
       int errorNo;

       length = IPNFCLibConstants.nfc100TypeaDefaultProtocol.length;
        System.arraycopy(IPNFCLibConstants.nfc100TypeaDefaultProtocol, 0, protocol, 0, length);
       /* edit protocol */
       protocol[3] = 0x00;
       protocol[5] = 0x00;
       /* set protocol */
       errorNo = nfc100SetProtocol(protocol, length, timeout);
       if (errorNo != 0) return errorNo;

       return 0;
    }

    /**
     * Reads a Type B card's 3- or 4-byte protocol info into the config. Byte 2 bits 0x01 and 0x02
     * can only clear CID and NAD. FSCI and the FDT choice come from byte 1, bit rates from byte 0,
     * FWI from byte 2's high nibble, and SFGI from byte 3 when present. The values are then passed
     * through the Type B setarg macro, and the FWT margin is fixed at 20.
     */
    int iso14443_4_CcStubTypebSetup(Object setupData, Iso14443_4_CcConfig conf){
        byte[] protocolInfo;
        byte protocolInfoLen;
        byte b;

        /* parameter check */
        if (setupData == null) return 6;
        if (conf == null) return 6;

        /* prepare setup parameter */
        protocolInfo = ((TypebCard)setupData).protocolInfo;
        protocolInfoLen = ((TypebCard)setupData).protocolInfoLen;
        if (protocolInfo == null) return 6;  /* no protocolInfo */
        // Lengths outside 3..4 return 6 before any array access, so protocolInfo[2] is always read
        // within its declared length.
        if ((protocolInfoLen < 3) || (protocolInfoLen > 4)) return 6;  /* invalid protocolInfo */

        /* get PCB parameter : attribute response */
        /* get cid */
        if ((protocolInfo[2] & 0x01) == 0) {
            conf.useCid = false;
        }
        /* get nad */
        if ((protocolInfo[2] & 0x02) == 0) conf.useNad = false;

        /* get fsci */
        b = (byte)((protocolInfo[1] >> 4) & 0x0F);
        // Example: protocolInfo[1] = 0x81 gives FSCI 8, which iso14443_4_CcCommand maps to a
        // 256-byte frame, 254 after removing the CRC space.
        conf.fsci = b;

        /* get dr */
        if ((protocolInfo[0] & 0x08) == 0) {
            /* get dr,ds */
            conf.dr = (byte)(protocolInfo[0] & 0x07); 
            conf.ds = (byte)((protocolInfo[0] >> 4) & 0x07);
            /* get d equal or not */
            if ((protocolInfo[0] & 0x80) != 0) conf.sameD = true;
            else conf.sameD = false;
        }

        /* get fwi */
        b = (byte)((protocolInfo[2] >> 4) & 0x0F);
        conf.fwi = b;
        /* get sfgi */
        if (protocolInfoLen >= 4) {
            // The 0x0F mask after the shift drops sign-extension bits, so a byte such as 0xE0
            // gives 14 rather than a negative value.
            b = (byte)((protocolInfo[3] >> 4) & 0x0F);
            conf.sfgi = b;
        } else {
            conf.sfgi = 0x00;
        }

        /* adjust parameter - default option */
        conf.fsci = Iso14443_4_Macro.iso14443_4_CcStubTypebSetargBt(conf.fsci, (byte)8, (byte)8);  /* extend fsci 0-8 */
        conf.fsdi = Iso14443_4_Macro.iso14443_4_CcStubTypebSetargBt(conf.fsdi, (byte)8, (byte)8);  /* extend fsdi 0-8 */
        conf.sfgi = Iso14443_4_Macro.iso14443_4_CcStubTypebSetargBt(conf.sfgi, (byte)14, (byte)0);  /* extend sfgi 0-14 */
        conf.fwi = Iso14443_4_Macro.iso14443_4_CcStubTypebSetargBt(conf.fwi, (byte)14, (byte)4);  /* extend fwi 0-14 */
        conf.fwtExtra = 20;
        /* fdt calc */
        b = (byte)((protocolInfo[1] & 0x06) >> 1);
        // FDT depends on the card only when conf.advancedFeature was already true before setup. In
        // that case the two-bit field from byte 1 selects one of four fixed values. For example,
        // bits 0x06 of 0x04 give b = 2.
        if (!conf.advancedFeature) {
            conf.fdt = Iso14443_4_Macro.iso14443_4_CcDefaultFdt();   

        } else {
            if (b == 0x00) conf.fdt = Iso14443_4_Macro.iso14443_4_CcUnitMs(1720); 
            else if (b == 0x01) conf.fdt = Iso14443_4_Macro.iso14443_4_CcUnitMs(3328);
            else if (b == 0x02) conf.fdt = Iso14443_4_Macro.iso14443_4_CcUnitMs(5376);
            else if (b == 0x03) conf.fdt = Iso14443_4_Macro.iso14443_4_CcUnitMs(9472);
        }

        return 0;
    }

    /**
     * Computes the Type B CRC like the Type A routine, but it starts from 0xFFFF, uses its own
     * table and inverts every bit of the result. Callers store it low byte first.
     */
    short iso14443_4_CcStubTypebCalcCrc(byte[] data, int dataLen){
        short crc = (short)0xFFFF;
        int d;
        int i;

        if (data == null) return 6;

        /* calculate CRC */
        for (i = 0; i < dataLen; i++) {
            d = data[i];
            d = (d ^ crc) & 0x0FF;
            crc = (short)(((crc & 0xFFFF) >> 8) ^ IPNFCLibConstants.sIso14443_4_CcStubTypebCrcTable[d]);
        }

        /* negate */
        crc = (short)~crc;
        return crc;
    }

    /**
     * Binds the NFC100 Type B hooks. Like the Type A version, it leaves CRC handling to the
     * device, so block sizes are reduced by 2 and iso14443_4_CcTransceive skips its CRC check.
     */
    int iso14443_4_CcStubTypebNfc100Initialize(Iso14443_4_Info info){ 
        /* create nfc100 dev function block */
        info.devf = new Iso14443_4_CcStubTypebNfc100();

        /* set impl flag */
        info.devf.setupImpl = true;
        info.devf.transceiveImpl = true;
        info.devf.setRfConfigImpl = true;
        info.devf.calcCrcImpl = false;
        info.devf.dev = dev;

        return 0;
    }

    int iso14443_4_CcStubTypebNfc100Transceive(HardwareDevice dev, byte[] cmd, int cmdLen, int maxResLen, byte[] res, int[] resLen, long fwt, long timeout, long fdt) {
        int errorNo;

        /* parameter check */
        if (dev == null) return 6;
        if (cmd == null) return 6;
        if (res == null) return 6;

        /* transceive */
        utlMsleep(fdt);
        // The dev parameter is checked for null only. The command itself goes through the base
        // class's nfc100RfCommand, after the frame delay sleep, as in the Type A path.
        errorNo = nfc100RfCommand(cmd, cmdLen, maxResLen, res, resLen, null, null, false, fwt, timeout);
        if (errorNo != 0) return errorNo;

        return 0;
    }

    /**
     * Works like the Type A RF configuration. It copies the shared Type B default settings into a
     * local buffer, zeroes entries 3 and 5 and applies them. The dev parameter is not read.
     */
    int iso14443_4_CcStubTypebNfc100SetRfConfig(HardwareDevice dev, int timeout) {
        byte[] protocol = new byte[38];
        int length;
        int errorNo;

        /* setup default protocol */
        length = IPNFCLibConstants.nfc100TypebDefaultProtocol.length;
        System.arraycopy(IPNFCLibConstants.nfc100TypebDefaultProtocol, 0, protocol, 0, length);
        /* edit protocol */
        protocol[3] = 0x00;
        protocol[5] = 0x00;
        /* set protocol */
        errorNo = nfc100SetProtocol(protocol, length, timeout);
        if (errorNo != 0) return errorNo;

        return 0;
    }
}
