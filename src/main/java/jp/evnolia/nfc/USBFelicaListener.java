package jp.evnolia.nfc;

/**
 * Callbacks of USBFelica, used when the context passed to USBFelica.onCreate implements this.
 */
public interface USBFelicaListener {

	/** USB permission was granted; the reader is connected first (see USBFelica.opened()). */
	void allowedPermission();

	/** USB permission was denied. */
	void deniedPermission();

	/** A USB device was attached. */
	void inserted();

	/** A USB device was detached. */
	void removed();

}
