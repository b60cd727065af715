/*
 * Reads the protocol info bytes of a TypebCard into an Iso14443_4_CcConfig, clamps the values it
 * read, and picks an frame delay time. It also loads the default Type B protocol settings into the
 * reader, sends one command frame after a pause, and computes a table-driven 16-bit CRC. Status 6
 * means a null or unusable argument and 0 means success.
 */
package jp.evnolia.nfc;

class Iso14443_4_CcStubTypebNfc100 extends Iso14443_4_CcDevf {
    Iso14443_4_CcStubTypebNfc100() {
    }

    @Override
    int setup(Object card, Iso14443_4_CcConfig config) {
        // A null card or config returns 6 before config is touched.
        if (card == null) {
            return 6;
        }
        if (config == null) {
            return 6;
        }
        // card must be a TypebCard; any other type throws ClassCastException.
        TypebCard typebCard = (TypebCard)card;
        byte[] protocolInfo = typebCard.protocolInfo;
        byte protocolInfoLen = typebCard.protocolInfoLen;
        if (protocolInfo == null) {
            return 6;
        }
        // Only lengths 3 or 4 are parsed. Any other length returns 6 and leaves config unchanged.
        if (protocolInfoLen >= 3 && protocolInfoLen <= 4) {
            // These bits can only clear useCid and useNad. A set bit keeps whatever value config
            // already held.
            if ((protocolInfo[2] & 1) == 0) {
                config.useCid = false;
            }
            if ((protocolInfo[2] & 2) == 0) {
                config.useNad = false;
            }
            // The mask drops sign extension. For example, byte 0x80 shifts to -8, and -8 & 15
            // gives 8.
            config.fsci = (byte)((protocolInfo[1] >> 4) & 15);
            // When bit 3 of the first byte is set, dr, ds and sameD keep their previous values.
            if ((protocolInfo[0] & 8) == 0) {
                config.dr = (byte)(protocolInfo[0] & 7);
                config.ds = (byte)((protocolInfo[0] >> 4) & 7);
                if ((protocolInfo[0] & 128) != 0) {
                    config.sameD = true;
                }
                else {
                    config.sameD = false;
                }
            }
            config.fwi = (byte)((protocolInfo[2] >> 4) & 15);
            // sfgi comes from the upper nibble of the fourth byte only when that byte exists.
            // Otherwise it is 0.
            if (protocolInfoLen >= 4) {
                config.sfgi = (byte)((protocolInfo[3] >> 4) & 15);
            }
            else {
                config.sfgi = 0;
            }
            // Values above the limit are replaced: fsci 9 to 15 becomes 8, sfgi 15 becomes 0, and
            // fwi 15 becomes 4. fsdi is not read from the card, so the value already in config is
            // clamped.
            config.fsci = Iso14443_4_Macro.iso14443_4_CcStubTypebSetargBt(config.fsci, (byte)8, (byte)8);
            config.fsdi = Iso14443_4_Macro.iso14443_4_CcStubTypebSetargBt(config.fsdi, (byte)8, (byte)8);
            config.sfgi = Iso14443_4_Macro.iso14443_4_CcStubTypebSetargBt(config.sfgi, (byte)14, (byte)0);
            config.fwi = Iso14443_4_Macro.iso14443_4_CcStubTypebSetargBt(config.fwi, (byte)14, (byte)4);
            config.fwtExtra = 20;
            // Two-bit selector taken from bits 1-2 of the second protocol info byte
            byte fdtSelector = (byte)((protocolInfo[1] & 6) >> 1);
            // The selector is used only when advancedFeature is set. Each cycle count is rounded
            // up to whole milliseconds, so 1720 gives (13559+1720)/13560 = 1 and 9472 also gives
            // 1.
            if (!config.advancedFeature) {
                config.fdt = Iso14443_4_Macro.iso14443_4_CcDefaultFdt();
            }
            else if (fdtSelector == 0) {
                config.fdt = Iso14443_4_Macro.iso14443_4_CcUnitMs(1720);
            }
            else if (fdtSelector == 1) {
                config.fdt = Iso14443_4_Macro.iso14443_4_CcUnitMs(3328);
            }
            else if (fdtSelector == 2) {
                config.fdt = Iso14443_4_Macro.iso14443_4_CcUnitMs(5376);
            }
            else if (fdtSelector == 3) {
                config.fdt = Iso14443_4_Macro.iso14443_4_CcUnitMs(9472);
            }
            return 0;
        }
        return 6;
    }

    @Override
    int transceive(byte[] command, int commandLen, int maxResponseLen, byte[] response, int[] responseLen, long timeout, long rxTimeout, long sleepMs) {
        if (command == null) {
            return 6;
        }
        if (response == null) {
            return 6;
        }
        // Waits sleepMs first, then returns any nonzero status from nfc100RfCommand unchanged.
        utlMsleep(sleepMs);
        int result = nfc100RfCommand(command, commandLen, maxResponseLen, response, responseLen, null, null, false, timeout, rxTimeout);
        if (result != 0) {
            return result;
        }
        return 0;
    }

    @Override
    int setRfConfig (long timeout) {
        // System.arraycopy throws if the default protocol is longer than 38 bytes. Only its own
        // length is passed on, with bytes 3 and 5 set to 1.
        byte[] typeBProtocol = new byte[38];
        int len = IPNFCLibConstants.nfc100TypebDefaultProtocol.length;
        System.arraycopy(IPNFCLibConstants.nfc100TypebDefaultProtocol, 0, typeBProtocol, 0, len);
        typeBProtocol[3] = 1;
        typeBProtocol[5] = 1;

        int ret = nfc100SetProtocol(typeBProtocol, len, timeout);
        if (ret != 0) {
            return ret;
        }

        return 0;
    }

    @Override
    short calcCrc (byte[] data, int length) {
        if (data == null) {
            return 6;
        }
        // Starts at 0xFFFF. Each step indexes the table by the data byte xor the low CRC byte,
        // then xors that entry with the CRC shifted right 8. The result is complemented, so length
        // 0 gives 0. length must not exceed data.length.
        short crc = -1;
        for (int index = 0; index < length; index++) {
            // Shift the CRC as an unsigned 16-bit value
            crc = (short) (((crc & 65535) >> 8) ^ IPNFCLibConstants.sIso14443_4_CcStubTypebCrcTable[(data[index] ^ crc) & 255]);
        }
        return (short) (((short) (~crc)) & 65535);
    }


}
