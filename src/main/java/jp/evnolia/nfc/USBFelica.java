/*
 * Finds a supported USB NFC reader by vendor and product ID through the Android USB host API,
 * opens it, and forwards card commands to the command set for its model. onCreate registers a
 * receiver and scans the attached devices. A matching reader either gets a permission request,
 * answered through the receiver, or is opened at once by setDevice, which claims the interface,
 * stores the connection and endpoints in the TargetDevice singleton and initializes the reader.
 * Each card command then branches on mDeviceType: 2 goes to Rcs956CardCommand and any other value
 * goes to the NFC100 classes. Polling results stay in this object, and the FeliCa commands reuse
 * the stored IDm, so a successful polling must come first.
 */
package jp.evnolia.nfc;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;

public class USBFelica {

    /**
     * Compared against the "%04X:%04X" string built in enumerate, so every ID here must be
     * uppercase hex with four digits on each side of the colon.
     */
    private static final String RCS956_VID_PID = "054C:02E1";
    /**
     * A match with any of these IDs marks an NFC100 series reader, type 1.
     */
    private static final String[] NFC100_VID_PID = {
        "054C:06C1", "054C:06C2", "054C:06C3", "054C:06C4", "054C:06C5",
        "054C:0839", "054C:083A", "054C:083B", "054C:083C", "054C:083D"
    };
    private static final String TAG = "USBFelica";

    private UsbManager mUsbManager = null;
    
    /**
     * Set only by the first onCreate call and never cleared; while it is non-null, later onCreate
     * calls skip the listener lookup and receiver registration.
     */
    private Context mContext = null;
    private UsbDevice mDevice = null;
    private UsbDeviceConnection mConnection = null;
    // 0 = none, 1 = NFC100 series, 2 = RC-S956
    private int mDeviceType = 0;

    /**
     * These hold the results of the last successful polling and are overwritten in place. The
     * getters return these same arrays, so a caller's reference changes with the next polling.
     */
    private byte[] idm = new byte[8];
    private byte[] pmm = new byte[8];
    private byte[] syscode = new byte[2];
    /**
     * These hold the type A polling results. uid has room for 10 bytes, and only its first uid_len
     * bytes come from the last card.
     */
    private byte[] atqa = new byte[2];
    private byte sak;
    private int uid_len;
    private byte[] uid = new byte[10];
    /**
     * These are passed to the NFC100 type A and type B polling and command calls; the RC-S956 path
     * does not use them.
     */
    TypeaCard mTypeaCard;
    TypebCard mTypebCard;
    private UsbEndpoint mEndpointOut;
    private UsbEndpoint mEndpointIn;
    /**
     * This fixed timeout is used by reader initialization, the polling methods on NFC100 and
     * NFC100 rfOff. The other commands take their own millis argument instead.
     */
    private long timeout = 1000;

    /**
     * One instance of each is created in the constructor and reused for every call.
     */
    public FelicaCardCommand mFcc = null;
    public TypeaCardCommand mAcc = null;
    public TypebCardCommand mBcc = null;
    Nfc100Core mNfc100Core = null;
    Rcs956CardCommand mRcscc = null;

    /**
     * Used both as the action of the permission-result broadcast and as the filter action that
     * routes it to mUsbReceiver.
     */
    protected static final String ACTION_USB_PERMISSION = "jp.evnolia.nfc.USBFelica";
    
    /**
     * Null when the context given to onCreate does not implement USBFelicaListener, and then every
     * event notification is skipped.
     */
    private USBFelicaListener callback;
    
    public String getVersion() {
    	return "2.0.0 - Rev" + Svn.getSvnRevision();
    }
    /**
     * @return the device type: 1 = NFC100 series, 2 = RC-S956
     */
    public int getDeviceType() {
    	// Reads the type that a successful open in setDevice published to the TargetDevice
    	// singleton. It does not read mDeviceType, which enumerate sets as soon as a reader
    	// matches.
    	return TargetDevice.getInstance().mDeviceType;
    }
    
    /**
     * The constructor only creates the command helpers; no USB work happens until onCreate.
     */
    public USBFelica() {
        mFcc = new FelicaCardCommand();
        mAcc = new TypeaCardCommand();
        mBcc = new TypebCardCommand();
        mRcscc = new Rcs956CardCommand();
        mNfc100Core = new Nfc100Core();
        mTypeaCard = new TypeaCard();
        mTypebCard = new TypebCard();
    }

    /**
     * @return the idm
     */
    public byte[] getIdm() {
		return idm;
	}

	/**
     * @return the pmm
     */
    public byte[] getPmm() {
		return pmm;
	}

	/**
     * @return the syscode
     */
    public byte[] getSyscode() {
		return syscode;
	}

	public byte[] getAtqa() {
		return atqa;
	}

	public byte getSak() {
		return sak;
	}

	public int getUid_len() {
		return uid_len;
	}

	public byte[] getUid() {
		return uid;
	}

	public TypeaCard getTypeaCard() {
		return mTypeaCard;
	}
	public TypebCard getTypebCard() {
		return mTypebCard;
	}
    
    /**
     * Returns true only for a concrete class, meaning not an interface and not abstract, that is
     * parent itself or a subtype of it. onCreate uses it to decide whether the context can be cast
     * to the listener.
     */
    private static boolean isImplemented(Class<?> child, Class<?> parent) {

    	if (child == null || parent == null) {
    		return false;
    	} else if (child.isInterface() || !parent.isAssignableFrom(child) || Modifier.isAbstract(child.getModifiers())) {
    		return false;
    	} else {
    		return true;
    	}
    }

    /**
     * A second call with the context already set skips registration and only scans again; the
     * return value is the one from enumerate.
     */
    public boolean onCreate(Context context) {
    	if (mContext == null) {
    		mContext = context;
    		
    		if (isImplemented(mContext.getClass(), USBFelicaListener.class)) {
    			callback = (USBFelicaListener) mContext;
    		} else {
    			callback = null;
    		}
    	    mUsbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
    	    IntentFilter intentFilter = new IntentFilter();
    	    intentFilter.setPriority(1000);
    	    intentFilter.addAction(ACTION_USB_PERMISSION); 
    	    intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED); 
    	    intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED); 
    	    // Android 13 and later require an export flag for receivers registered at runtime.
    	    // RECEIVER_NOT_EXPORTED limits this receiver to the system and this app.
    	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    	    	mContext.registerReceiver(mUsbReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    	    } else {
    	    	mContext.registerReceiver(mUsbReceiver, intentFilter);
    	    }
    	}
    	return enumerate();
    }
    
    // パーミッション結果とUSBデバイスの着脱を受け取る
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // This locks on the receiver instance, not on USBFelica.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(
                            UsbManager.EXTRA_DEVICE);
                    // A denied request leaves no connection; enumerate asks again on the next
                    // attach or onCreate.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // パーミッションがあるので接続する
                        setDevice(device);
                        if (callback != null) {
                            callback.allowedPermission();
                        }
                    } else {
                        if (callback != null) {
                        	callback.deniedPermission();
                        }
                    }
                    
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            	// Scans again, so a reader attached after onCreate is found and asked for permission
            	// or connected.
            	enumerate();
                if (callback != null) {
                    callback.inserted();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Only the reader's own detach releases the connection; mDevice and the endpoints
                // stay set.
                if (mDevice != null && mDevice.equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))) close();
                if (callback != null) {
                    callback.removed();
                }
            }
        }             
    };

    /**
     * Closes the connection and unregisters the receiver, swallowing the exception thrown when the
     * receiver is not registered, as on a second call. mContext stays set, so a later onCreate
     * will not register the receiver again.
     */
    public void onDestroy(Context context) {
    	close();
    	try {
    		context.unregisterReceiver(mUsbReceiver);
    	} catch (Exception e) {
    		// NOP
    	}
    }

    /**
     * Releases only the connection; TargetDevice keeps the values setDevice gave it.
     */
    private void close() {
    	if (mConnection != null) {
    		mConnection.close();
    		mConnection = null;
    	}
    }

    /**
     * 接続中のUSBデバイスから対応リーダーを探し、パーミッションの要求または接続を行う
     */
    private boolean enumerate() {
        // パーミッション結果を受け取るインテント
        boolean result = false;
        // Setting the package aims the permission broadcast at this app alone.
        Intent permissionResult = new Intent(ACTION_USB_PERMISSION);
        permissionResult.setPackage(mContext.getPackageName());
        // The request code is 0 and the intent is FLAG_MUTABLE, so the system can add
        // EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED; the result arrives as
        // ACTION_USB_PERMISSION in mUsbReceiver.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, 0, permissionResult, PendingIntent.FLAG_MUTABLE);
        // USBデバイスを検索する
        HashMap<String, UsbDevice> devlist = mUsbManager.getDeviceList();
        Iterator<UsbDevice> it = devlist.values().iterator();
        while(it.hasNext()) {
            UsbDevice d = it.next();
        	// Builds the ID key from zero-padded uppercase hex; for example, vendor 0x054C and
        	// product 0x06C1 give "054C:06C1".
        	String vid_pid = String.format("%04X:%04X", d.getVendorId(), d.getProductId());
        	// An RC-S956 match ends the scan and makes the result true, whatever setDevice
        	// returns.
        	if (vid_pid.equals(RCS956_VID_PID)) {
        		mDeviceType = 2;
                if(!mUsbManager.hasPermission(d)) mUsbManager.requestPermission(d, permissionIntent);
                else setDevice(d);
                result = true;
                break;
        	} else {
        		// The break below leaves only this ID loop, so the scan goes on and a later NFC100
        		// device can overwrite mDeviceType and result.
        		for (String pid: NFC100_VID_PID) {
                	if (vid_pid.equals(pid)) {
                		mDeviceType = 1;
                        if(!mUsbManager.hasPermission(d)) {
                        	mUsbManager.requestPermission(d, permissionIntent);
                        	result = true;
                        } else {
                        	result = setDevice(d);
                        }
                        break;
                	}
                }
        	}
        }
        // False when no listed reader is present or an NFC100 reader that already has permission
        // fails to open. True does not always mean a connection is open, because permission may
        // still be pending.
        return result;
    }

    /**
     * デバイスに接続し、初期化を行う
     * 
     * @param device
     *            デバイスのハンドラ
     * @throws IllegalArgumentException
     *             エンドポイントの見つけれなかったとき
     */
	private boolean setDevice(UsbDevice device) throws IllegalArgumentException {
		
	    // Returns false when the device does not have exactly one interface, or when it cannot be
	    // opened, claimed or initialized. A missing bulk endpoint throws instead, and that
	    // exception passes out through enumerate, onCreate or the receiver.
	    Log.d(TAG, "setDevice " + device);
	    if (device.getInterfaceCount() != 1) {
	        Log.e(TAG, "could not find interface");
	        return false;
	    }
	    UsbInterface intf = device.getInterface(0);
	    // device must contain one of each endpoint
	    if (intf.getEndpointCount()<1) {
	        Log.e(TAG, "could not find endpoint");
	        return false;
	    }
	
	    // locate endpoints
	    UsbEndpoint epOut = null;
	    UsbEndpoint epIn = null;
	    // Only bulk endpoints count, and when several share a direction the last one found wins.
	    // For example, an interface with an interrupt endpoint plus one bulk IN and one bulk OUT
	    // yields the two bulk endpoints.
	    for (int i = 0; i < intf.getEndpointCount(); i++) {
	        if (intf.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
	            if (intf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
	                epIn = intf.getEndpoint(i);
	            } else {
	                epOut = intf.getEndpoint(i);
	            }
	        }
	    }
	
	    // make sure endpoints were found
	    if (epOut == null || epIn == null ) {
	        throw new IllegalArgumentException("not all endpoints found");
	    }
	    // ひとまずデバイスとエンドポイントをふっくしておく
	    mDevice = device;
	    mEndpointOut = epOut;
	    mEndpointIn = epIn;


        if (mDevice != null) {
            // a connection still open from an earlier setDevice is released first
            close();
            UsbDeviceConnection connection = mUsbManager.openDevice(mDevice);
            // Passing true as the force flag to claimInterface detaches any kernel driver that
            // holds the interface.
            if(connection!=null && connection.claimInterface(intf, true)){
                Log.d(TAG, "open SUCCESS");
                mConnection = connection;
                // The open connection is published in the TargetDevice singleton, and
                // getDeviceType reads the type from there.
                TargetDevice targetDevice = TargetDevice.getInstance();
                targetDevice.mDeviceType = mDeviceType;
                targetDevice.mDevice = mDevice;
                targetDevice.mConnection = mConnection;
                targetDevice.mEndpointOut = mEndpointOut;
                targetDevice.mEndpointIn = mEndpointIn;
                
                
                // Type 2 is initialized as an RC-S956; anything else goes through the NFC100
                // initializer, which returns 0 on success.
                if(mDeviceType == 2) {
            		
                	if(!mRcscc.rcs956InitializeDevice()){
                		Log.d(TAG,"Initialize ERROR");
                		// onDestroy closes the connection and also unregisters the receiver, so
                		// after a failed initialization no attach, detach or permission broadcast
                		// reaches this object.
                		onDestroy(mContext);
                		return false;
                	}
            	}else {
            		
	                if(mNfc100Core.nfc100InitializeDevice(timeout) != 0) {
	                	Log.d(TAG,"Initialize ERROR");
	                	onDestroy(mContext);
	                	return false;
	                }
            	}
            	    
                
                
            }else{
                Log.d(TAG, "open FAIL");
                // Closes a connection that opened but could not claim the interface.
                if (connection != null) connection.close();
                mConnection = null;
                return false;
            }
       }
       return true;
    }

	/**
	 * On NFC100 readers, the full length of the receive buffer is passed as the maximum reply
	 * size.
	 */
	public int communicateThru(byte[] send, int send_len, byte[] recv, int[] recv_len, int millis) {
        int ret = 0;
    
	    if (mDeviceType == 2) {
	    	ret = mRcscc.rcs956CommunicateThru(send, send_len, recv, recv_len, millis);
	    }
	    else {
	        ret = mFcc.felicaCommunicateThru(send, send_len, recv.length, recv, recv_len, millis);
	    }
	    return ret;
	}

	public int typea_command(byte[] send, int send_len, int max_len, byte[] receive, int[] receive_len, int millis) {
	    int ret = 0;
 
	    if (mDeviceType == 2) {

	    	ret = mRcscc.rcs956TypeaCommand(send, send_len, max_len, receive, receive_len, millis);
	    }
	    else {
	        // The NFC100 path passes mTypeaCard, which nfc100TypeaPolling filled.
	        ret = mAcc.nfc100TypeaCommand(mTypeaCard, send, send_len, max_len, receive, receive_len, null, 100, millis);
	    }

	    return ret;
	}

	public int typeb_command(byte[] send, int send_len, int max_len, byte[] receive, int[] receive_len, int millis) {
        int ret = 0;
    
	    if (mDeviceType == 2) {
	    	ret = mRcscc.rcs956TypebCommand(send, send_len, max_len, receive, receive_len, millis);
	    }
	    else {
        	ret = mBcc.nfc100TypebCommand(mTypebCard, send, send_len, max_len, receive, receive_len, null, 100, millis);
	    }
	    return ret;
	}
	
	/**
	 * On failure, this returns the command's code and leaves idm, pmm and syscode at their
	 * previous values.
	 */
	public int polling(int system_code) {
        int ret = 0;

    	if (mDeviceType == 2) {
    		ret = mRcscc.polling(system_code);
            if (ret != 0) {
                return ret;
            }

            System.arraycopy(mRcscc.idm, 0, this.idm, 0, 8);
            System.arraycopy(mRcscc.pmm, 0, this.pmm, 0, 8);
            System.arraycopy(mRcscc.syscode, 0, this.syscode, 0, 2);
    	}
    	else {
    		// Bytes 0 and 1 take the system code in big-endian order, so 0x12FC gives 0x12 then
    		// 0xFC; bytes 2 and 3 keep their initial values.
    		byte[] req = new byte[] { (byte)0xff, (byte)0xff, (byte)0x01, 0x00 };

            req[0] = (byte) (system_code>>8 & 0xff);
            req[1] = (byte) (system_code & 0xff);

            // The one-element arrays receive the polled card's IDm, PMm and option bytes; the
            // first two option bytes become syscode.
            FelicaCard[] cards = {  new FelicaCard() };
            FelicaCardOption[] opts = { new FelicaCardOption() };
            ret = mFcc.felicaPolling(req, cards, opts, timeout);
            if(ret != 0) return ret;

            System.arraycopy(cards[0].idm, 0, this.idm, 0, 8);
            System.arraycopy(cards[0].pmm, 0, this.pmm, 0, 8);
            System.arraycopy(opts[0].option, 0, this.syscode, 0, 2);
    	}
    	return 0;
	}
	
	/**
	 * new_card and uid_length are used only by the RC-S956 path. uid holds 10 bytes, so a reported
	 * UID length above 10 makes the arraycopy throw.
	 */
	public int typea_polling(byte[] new_card, int uid_length) {
        int ret = 0;
	    
	    if (mDeviceType == 2) {
	    	ret = mRcscc.typea_polling(new_card, uid_length);
	    	if (ret != 0) {
		        return ret;
		    }
		    System.arraycopy(mRcscc.atqa, 0, this.atqa, 0, 2);
		    this.sak = mRcscc.sak;
		    this.uid_len = mRcscc.uid_len;
		    System.arraycopy(mRcscc.uid, 0, this.uid, 0, mRcscc.uid_len);
	    }
	    else {
	        ret = mAcc.nfc100TypeaPolling(null, 0, null, mTypeaCard, null, null, timeout);
	        if(ret != 0) return ret;
	
	        System.arraycopy(mTypeaCard.atqa, 0, this.atqa, 0, 2);
	        this.sak = mTypeaCard.sak;
	        this.uid_len = mTypeaCard.uidLen;
	        System.arraycopy(mTypeaCard.uid, 0, this.uid, 0, mTypeaCard.uidLen);
	    }
	    return 0;
	}

	public int typeb_polling(byte afi, Card newCard, Card_attrib_t retAttrib) {
        int ret = 0;
	    
	    if (mDeviceType == 2) {
	    	ret = mRcscc.typeb_polling(afi, newCard, retAttrib);
	    	if (ret != 0) {
		        return ret;
		    }
	    }
	    else {
	    	// Returns 6 without polling when there is no card object to fill.
	    	if (newCard == null) {
	    		return 6;
	    	}
	    	TypebCardAttrib retAttribTmp = new TypebCardAttrib();
	    	TypebCardReqbParam reqbParam = new TypebCardReqbParam();
	    	reqbParam.afi = afi;
	    	reqbParam.extendedAtqb = false;
	    	reqbParam.advancedProtocol = false;
	    	Iso14443_4_Card.Iso14443_4_Param param = new Iso14443_4_Card.Iso14443_4_Param();
	    	param.useCid = true;
	    	param.cid = 0;
	    	param.useNad = false;
	    	param.fsdi = 8;
	    	param.drCapability = 3;
	    	param.dsCapability = 3;

	    	Iso14443_4_Info infoTypeB = new Iso14443_4_Info();
	    	
	    	ret = mBcc.nfc100TypebPolling(reqbParam, null, 0, param, mTypebCard, retAttribTmp, infoTypeB, timeout);
	        if (ret != 0) {
	           return ret;
	        }
	        // Copies fixed sizes: 4 PUPI bytes, 4 application data bytes and 3 protocol info
	        // bytes.
	        System.arraycopy(mTypebCard.pupi, 0, newCard.pupi, 0, 4);
	        System.arraycopy(mTypebCard.applicationData, 0, newCard.application_data, 0, 4);
	        System.arraycopy(mTypebCard.protocolInfo, 0, newCard.protocol_info, 0, 3);
	        // retAttrib is optional. When given, it receives retAttribTmp.len response bytes and
	        // becomes newCard.card_attrib_t.
	        if (retAttrib != null) {
	        	retAttrib.len = retAttribTmp.len;
	        	System.arraycopy(retAttribTmp.data, 0, retAttrib.data, 0, retAttribTmp.len);
	        	newCard.card_attrib_t = retAttrib;
	        }
	    }
	    return 0;
	}

	/**
	 * A nonzero code from the model's command is returned unchanged; otherwise the result is 0.
	 */
	public int request_service(byte node_number, short[] node_code_list, short[] key_version_list, int millis) {
        int ret = 0;

    	if (mDeviceType == 2) {
    		ret = mRcscc.request_service(node_number, node_code_list, key_version_list, millis);
    	}
    	else {
	        // The target card is the IDm kept by the last successful polling, copied into a fresh
	        // FelicaCard, so polling must succeed first for the right card to be addressed.
	        FelicaCard cards = new FelicaCard();

	        System.arraycopy(this.idm, 0, cards.idm, 0, cards.idm.length);

	        ret = mFcc.felicaRequestService(cards, node_number, node_code_list, key_version_list, millis);
    	}

        if(ret != 0) return ret;
	
	    return 0;
	}

	/**
	 * Addresses the card the same way as request_service, by the stored IDm.
	 */
	public int request_response(byte[] mode, int millis) {
        int ret = 0;

    	if (mDeviceType == 2) {
    		ret = mRcscc.request_response(mode, millis);
    	}
    	else {
	        // The stored IDm is copied in here as well.
	        FelicaCard cards = new FelicaCard();

	        System.arraycopy(this.idm, 0, cards.idm, 0, cards.idm.length);

	        ret = mFcc.felicaRequestResponse(cards, mode, millis);
    	}

        if (ret != 0) return ret;

        return 0;
	}

	/**
	 * The buffers go straight to the model's read command, and its code is returned, with 0
	 * meaning success.
	 */
	public int read_without_encryption(byte service_number, short[] node_code_list, byte block_number,
									   byte[] block_list, byte[] block_data, byte[] status, byte[] outStatus, int millis) {
        int ret = 0;
	        
    	if (mDeviceType == 2) {
    		ret = mRcscc.read_without_encryption(service_number, node_code_list, block_number, block_list, block_data, status, outStatus, millis);
    	}
    	else {
	    	// Again, the card is addressed by the IDm from the last polling.
	    	FelicaCard cards = new FelicaCard();

	        System.arraycopy(this.idm, 0, cards.idm, 0, cards.idm.length);

	        ret = mFcc.felicaReadWithoutEncryption(cards, service_number, node_code_list, block_number, block_list, block_data, status, outStatus, millis);
    	}

	    if (ret != 0) return ret;
	
	    return 0;
	}

	public int write_without_encryption(byte service_number, short[] node_code_list, byte block_number,
										byte[] block_list, byte[] block_data, byte[] status, byte[] outStatus, int millis) {
        int ret = 0;

    	if (mDeviceType == 2) {
    		ret = mRcscc.write_without_encryption(service_number, node_code_list, block_number, block_list, block_data, status, outStatus, millis);
    	}
    	else {
	        // Like the read, the write goes to the card whose IDm the last polling stored.
	        FelicaCard cards = new FelicaCard();

	        System.arraycopy(this.idm, 0, cards.idm, 0, cards.idm.length);

	        ret = mFcc.felicaWriteWithoutEncryption(cards, service_number, node_code_list, block_number, block_list, block_data, status, outStatus, millis);
    	}
	    if (ret != 0) return ret;
	
	    return 0;
	}

	/**
	 * outCodes and numSys are filled by the model's command; a nonzero code comes back unchanged.
	 */
	public int request_system_code(byte maxNumSys, byte[] numSys, byte[] outCodes, int millis) {
        int ret = 0;
    	
	    if (mDeviceType == 2) {
	        ret = mRcscc.request_system_code(maxNumSys, numSys, outCodes, millis);
	    }
	    else {
	        // The stored IDm again selects the target card.
	        FelicaCard cards = new FelicaCard();
	
	        System.arraycopy(this.idm, 0, cards.idm, 0, cards.idm.length);
	
	        ret = mFcc.felicaRequestSystemCode(cards, maxNumSys, numSys, outCodes, millis);
	    }
	    if (ret != 0) return ret;
	
	    return 0;
    }

    /**
     * The NFC100 path uses the fixed timeout; the RC-S956 call takes no timeout argument.
     */
    public int rfOff() {
        int ret = 0;
	    if (mDeviceType == 2) {
	    	ret = mRcscc.rfOff();
	    }
	    else {
	        ret = mNfc100Core.nfc100RfOff(timeout);
	    }

	    if (ret != 0) {
	        return ret;
	    }
	    return 0;
	}
	
	/**
	 * True from a successful open until close; a detach of the reader, onDestroy or a failed
	 * initialization makes it false.
	 */
	public boolean opened() {
		if(mConnection != null) return true;
        return false;
	}
}
