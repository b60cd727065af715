package jp.evnolia.nfc;

/**
 * Device handle type named by the unused Iso14443_4_CC.iso14443_4_CcStubTypebNfc100* helpers.
 * The NFC100 stubs reach the device through Nfc100Raw.dev instead.
 */
class HardwareDevice {
}
