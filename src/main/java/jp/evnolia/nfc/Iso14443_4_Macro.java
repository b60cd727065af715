/*
 * Static helpers that turn 13.56 MHz carrier-cycle counts into whole milliseconds for protocol
 * timing values. They also clamp a byte against a limit and test single bits of a protocol control
 * byte or a CID byte. The TYPEA and Typeb clamp pairs compute the same thing.
 */
package jp.evnolia.nfc;

class Iso14443_4_Macro {
    // Converts a count of 13.56 MHz carrier cycles to milliseconds, rounding up
    public static int iso14443_4_CcUnitMs(int cycles) {
        // Ceiling division by 13560 cycles per millisecond. 16 cycles gives 1 and 71680 gives 6.
        return (13559 + (cycles)) / 13560;
    }

    /**
     * Uses 4096·2^fwi cycles. fwi 14 gives 2^26 = 67108864 cycles, which is 4950 ms.
     */
    public static int iso14443_4_CcFwt(int fwi) {
        return iso14443_4_CcUnitMs((1 << fwi) << 12);
    }

    /**
     * Same cycle count as iso14443_4_CcFwt, multiplied before the conversion.
     */
    public static int iso14443_4_CcFwtTemp(int fwi, int multiplier) {
        return iso14443_4_CcUnitMs(((1 << fwi) << 12) * multiplier);
    }

    public static int iso14443_4_CcSfgt(int sfgi) {
        return iso14443_4_CcUnitMs((1 << sfgi) << 12);
    }

    public static int iso14443_4_CcMaxFwt() {
        return iso14443_4_CcFwt(14);
    }

    public static int iso14443_4_CcMaxSfgt() {
        return iso14443_4_CcSfgt(14);
    }

    public static int iso14443_4_CcFwtDelta() {
        return iso14443_4_CcUnitMs(16);
    }

    /**
     * Uses 384·2^sfgi cycles. sfgi 0 gives 384 cycles, which is 1 ms.
     */
    public static int iso14443_4_CcSfgtDelta(int sfgi) {
        return iso14443_4_CcUnitMs((1 << sfgi) * 384);
    }

    public static int iso14443_4_CcDefaultFwtDeactivation() {
        return iso14443_4_CcUnitMs(71680);
    }

    public static int iso14443_4_CcDefaultFdt() {
        return iso14443_4_CcUnitMs(6780);
    }

    /**
     * Returns fallback when value exceeds limit in signed byte comparison, otherwise value. The LT
     * form below replaces values under the limit instead.
     */
    public static byte ISO14443_4_CC_STUB_TYPEA_SETARG_BT(byte value, byte limit, byte fallback) {
        return ((value) > (limit) ? fallback : value);
    }

    public static byte ISO14443_4_CC_STUB_TYPEA_SETARG_LT(byte value, byte limit, byte fallback) {
        return ((value) < (limit) ? fallback : value);
    }

    /**
     * The block number is bit 0 of the PCB, and the CID is the low nibble of its byte.
     */
    public static byte iso14443_4_CcGetBlocknum(byte pcb) {
        return (byte) ((pcb) & 1);
    }

    public static byte iso14443_4_CcGetCid(byte cidByte) {
        return (byte) ((cidByte) & 15);
    }

    public static byte iso14443_4_CcStubTypebSetargBt(byte value, byte limit, byte fallback) {
        return ((value) > (limit) ? fallback : value);
    }

    public static byte iso14443_4_CcStubTypebSetargLt(byte value, byte limit, byte fallback) {
        return ((value) < (limit) ? fallback : value);
    }

    /**
     * Bit 4 flags chaining, bit 3 a CID and bit 2 a NAD.
     */
    public static boolean iso14443_4_CcUseChaining(byte pcb) {
        return ((pcb) & 16) != 0;
    }

    public static boolean iso14443_4_CcUseCid(byte pcb) {
        return ((pcb) & 8) != 0;
    }

    public static boolean iso14443_4_CcUseNad(byte pcb) {
        return ((pcb) & 4) != 0;
    }
}
