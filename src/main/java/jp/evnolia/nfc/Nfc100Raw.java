/*
 * Moves data to and from an NFC device over USB bulk endpoints and keeps its link settings packed
 * into the shared integer status word of the TargetDevice instance. Write and read each hold this
 * object's monitor. They claim the endpoint's interface before every transfer and recompute the
 * remaining time from a caller-supplied start time, so a multi-chunk operation shares one timeout
 * budget. Results are small integer codes, zero meaning success.
 */
package jp.evnolia.nfc;

import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Arrays;

/**
 * Raw USB bulk access to the NFC device.
 */
class Nfc100Raw {
    private static final String TAG = Nfc100Raw.class.getSimpleName();
    /**
     * Its status word packs several fields: bits 0-7 hold speed/9600, bits 8-11 the last mode,
     * 12-16 tx rbt, 17-21 tx speed, 22-26 rx rbt and 27-31 rx speed.
     */
    protected TargetDevice dev = null;
        
    Nfc100Raw() {
        dev = TargetDevice.getInstance();
    }

    /**
     * get the speed of nfc100 device.
     */
    protected int getNfc100Speed() {
        // A low byte of 12 gives 9600 * 12 = 115200.
        return 9600 * (dev.status & 0x000000ff);
    }
    protected void setNfc100Speed(int speed) {
        // The quotient is truncated and only its low eight bits are kept, so 115200 stores 12. The
        // other 24 bits are left untouched.
        dev.status = (dev.status & 0xffffff00) | (speed/9600 & 0x000000ff);
    }

    /**
     * check the speed input for this is valid or not.
     */
    protected boolean isNfc100ValidSpeed(int speed) {
        // Zero and negative multiples of 9600 also pass this check.
        return (speed % 9600 == 0);
    }

    /**
     * last mode setting.
     */
    protected int getNfc100LastMode() {
        return ((dev.status >> 8) & 0x0000000f);
    }
    protected void setNfc100LastMode(int mode) {
        // The mask clears only bits 8-11 before the new four-bit mode is or-ed in.
        dev.status = (dev.status & 0xfffff0ff) | ((mode & 0x0000000f) << 8);
    }

    /**
     * rf parameter for tx.
     */
    protected int getNfc100TxRbt() {
        return ((dev.status >> 12) & 0x0000001f);
    }
    protected void setNfc100TxRbt(int rbt) {
        // 0xfffe0fff clears exactly bits 12-16, the five bits this field occupies.
        dev.status = (dev.status & 0xfffe0fff) | ((rbt & 0x0000001f) << 12);
    }
    protected int getNfc100TxSpeed() {
        return ((dev.status >> 17) & 0x0000001f);
    }
    protected void setNfc100TxSpeed(int speed) {
        // 0xffc1ffff clears bits 17-21.
        dev.status = (dev.status & 0xffc1ffff) | ((speed & 0x0000001f) << 17);
    }

    /**
     * rf parameter for rx.
     */
    protected int getNfc100RxRbt() {
        return ((dev.status >> 22) & 0x0000001f);
    }
    protected void setNfc100RxRbt(int rbt) {
        // 0xf83fffff clears bits 22-26.
        dev.status = (dev.status & 0xf83fffff) | ((rbt & 0x0000001f) << 22);
    }
    protected int getNfc100RxSpeed() {
        // The shift is arithmetic, but the 0x1f mask still limits the result to 0..31 when bit 31
        // is set.
        return ((dev.status >> 27) & 0x0000001f);
    }
    protected void setNfc100RxSpeed(int speed) {
        // 0x07ffffff clears bits 27-31.
        dev.status = (dev.status & 0x07ffffff) | ((speed & 0x0000001f) << 27);
    }

    /** raw commands.
     */
    protected int nfc100RawWrite(byte[] buf, int wlen, long startmsec, long timeout) {
        long[] nowmsec = new long[1];
        long rest = 0;
        int olen = 0;
        int sent = 0;
        int ocnt = 0;
        
        // Device state is checked before the arguments, so a missing connection reports a device
        // error even when buf is null.
        if (dev == null || dev.mEndpointOut == null || dev.mConnection == null) return RESULT_DEVICE_ACCESS;
        int maxpacketsize = dev.mEndpointOut.getMaxPacketSize();
        if (buf == null) return RESULT_INVALID_PARAM;
        if (wlen > 1013) return RESULT_INVALID_PARAM;
	
        /* lock between request/response sessions. */
        synchronized (this) {

            if (dev.mConnection!= null) {
                // claimInterface(interface, force)
                //   true ... force claim by this connection. detach existing connection forcedly.
                //   false ... do not force claim. when the interface was claimed by other connection, this call will fail.
                
                // send write data
                do {
                    // The remaining time is recomputed for each chunk, so the timeout covers the
                    // whole write rather than each packet.
                    rest = utlGetRestTimeout(startmsec, timeout, nowmsec);
                    if (rest == 0) return RESULT_TIMEOUT; 
                    // With a 64-byte packet size and wlen 128, the chunks are 64, 64 and then 0.
                    // The last full chunk forces a zero-length transfer.
                    olen = wlen - ocnt;
                    if (olen > maxpacketsize) olen = maxpacketsize;
                    try {
                        // If the claim returns false, nothing is sent and ocnt stays the same, so
                        // the loop repeats until the timeout expires.
                        if (dev.mConnection.claimInterface(getUsbInterface(dev.mEndpointOut), true)) {
                            
                            byte[] copyOfRange = Arrays.copyOfRange(buf, ocnt, ocnt+olen);
                            sent = dev.mConnection.bulkTransfer(dev.mEndpointOut, copyOfRange, olen, (int)rest);
                            
                            if (sent < 0) return RESULT_DEVICE_ACCESS;
                            // Only the bytes actually accepted are counted, so a short send makes
                            // the next chunk start at the first unsent byte.
                            ocnt += sent;
                        }
                    }
                    catch (Exception excp) {
                        return RESULT_DEVICE_ACCESS;
                    }
                    // a full-size chunk is followed by another (possibly empty) one
                } while ((ocnt < wlen) || (olen == maxpacketsize));
            }
        }
    
        return RESULT_SUCCESS;
    }
    
    protected int nfc100RawRead(int minlen, int maxlen, byte[] rbuf, int[] rlen, long startmsec, long timeout) {
        return nfc100RawRead(minlen, maxlen, rbuf, 0, rlen, startmsec, timeout);
    }
    /**
     * Received bytes are stored from sbufpos onward. rlen[0] receives the end offset in rbuf,
     * which equals the byte count only when sbufpos is 0.
     */
    protected int nfc100RawRead(int minlen, int maxlen, byte[] rbuf, int sbufpos, int[] rlen, long startmsec, long timeout) {
        long[] nowmsec = new long[1];
        long rest = 0;
        long len, ilen = 0;
        int bufpos = sbufpos;
        
        if (dev == null || dev.mEndpointIn  == null || dev.mConnection == null) return RESULT_DEVICE_ACCESS;
        int maxpacketsize = dev.mEndpointIn.getMaxPacketSize();
        // A scratch buffer of one packet receives each transfer before its bytes are copied into
        // rbuf.
        byte buf[] = new byte[maxpacketsize];
        
        if (rbuf == null) return RESULT_INVALID_PARAM;
        if (minlen > maxlen) return RESULT_INVALID_PARAM;

        /* lock between request/response sessions. */
        synchronized (this) {
            if (dev.mConnection!= null) {    
                // receive data until at least minlen bytes have arrived
                do {
                    // Even with minlen 0 one transfer is made.
                    // what is left of maxlen after all the bytes read so far
                    len = maxlen - (bufpos - sbufpos);
                    // Each request asks for at most one packet and never more than the space left
                    // under maxlen.
                    if (len > maxpacketsize) len = maxpacketsize;
                    rest = utlGetRestTimeout(startmsec, timeout, nowmsec);
                    if (rest == 0) return RESULT_TIMEOUT;
                    try {
                        // read data
                        if (dev.mConnection.claimInterface(getUsbInterface(dev.mEndpointIn), true)) {
                            // A negative result from bulkTransfer adds nothing here. The loop then
                            // keeps trying until minlen is reached or time runs out.
                            Arrays.fill(buf, (byte)0);
                            ilen = (long) dev.mConnection.bulkTransfer(dev.mEndpointIn, buf, (int)len, (int)rest);
                            // A device that returns more bytes than were requested ends the read
                            // with an overflow code.
                            if (ilen > len) return RESULT_OVERFLOW;
                            if (ilen > 0 ) {
                                System.arraycopy(buf, 0, rbuf, bufpos, (int)ilen);
                                bufpos += ilen;
                            }
                        }
                    }
                    catch (Exception excp) {
                        return RESULT_DEVICE_ACCESS;
                    }
                } while (bufpos < sbufpos + minlen);

                // rlen is optional, and a null rlen simply skips the length report.
                if (rlen != null) rlen[0] = bufpos;
            }
        }
        return RESULT_SUCCESS;
    }
    
    /**
     * Both queue operations do no work and report success.
     */
    protected int nfc100RawClearRxQueue() {
        return RESULT_SUCCESS;
    }
    protected int nfc100RawDrainTxQueue() {
        return RESULT_SUCCESS;
    }
    
    /**
     * Endpoints are matched by object identity across all interfaces. The result is null when no
     * interface owns the endpoint.
     */
    private UsbInterface getUsbInterface(UsbEndpoint ep) {
        if (ep == null) return null;
        if (dev == null || dev.mDevice == null) return null;

        for (int rp = 0 ; rp < dev.mDevice.getInterfaceCount() ; rp++ ) {
            UsbInterface inf = dev.mDevice.getInterface(rp);
            for (int ip = 0; ip < inf.getEndpointCount(); ip++) {
                if (inf.getEndpoint(ip) == ep) return inf;
            }
        }
        
        return null;
    }
    
    /**
     * Every raw method returns one of these codes.
     */
    private static final int RESULT_SUCCESS = 0;
    private static final int RESULT_INVALID_PARAM = 0x06;
    private static final int RESULT_DEVICE_ACCESS = 0x09;
    private static final int RESULT_TIMEOUT = 0x0d;
    private static final int RESULT_OVERFLOW = 0x11;
    
    /**
     * The current time is stored in nowmsec[0]. A return of 0 means the timeout has expired; for
     * example, start 1000, timeout 500 and now 1300 return 200.
     */
    private long utlGetRestTimeout(long startmsec, long timeout, long[] nowmsec) {
        long ptmsec = nowmsec[0] = utlGetTimeMsec();
        if ((ptmsec -= startmsec) >= timeout) return 0;
        return timeout - ptmsec;
    }
    
    // private methods.
    private long utlGetTimeMsec() {
        // Wall-clock time is used, so a change to the system clock shifts the remaining time.
        return System.currentTimeMillis();
    }
}
