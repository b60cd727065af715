/*
 * Builds reader frames that start with 0xD4 and passes them to the inherited
 * rcs956ExecuteCommandInternal. A reply is accepted only when it starts with 0xD5 followed by the
 * command code plus one, such as 0xA0 to 0xA1, 0x40 to 0x41, 0x4A to 0x4B or 0x32 to 0x33.
 * polling, typea_polling and typeb_polling first call reset and a setup method, then list one
 * target and store what it returns: polling fills the inherited idm, pmm and syscode,
 * typea_polling fills atqa, sak, uid_len and uid, and typeb_polling fills a caller's Card.
 * request_service, request_response, read_without_encryption, write_without_encryption and
 * request_system_code put the stored idm in their frame, send it through rcs956CommunicateThru and
 * reject any reply whose bytes 1 to 8 differ from idm, so a successful polling must come first.
 * Results are int codes: 0 for success, 6 for bad arguments, 15 for a malformed reply, 17 when
 * data was cut to fit the caller's buffer and 0x26 when dev.mDeviceType is not 2.
 */
package jp.evnolia.nfc;

import java.util.Arrays;

public class Rcs956CardCommand extends Rcs956CardInternal {
    private static final String TAG = Rcs956CardCommand.class.getSimpleName();
  
    /**
     * Wraps a payload in a 0xA0 frame for the card and unwraps the card's reply into recv_buff.
     * recv_buff must be large enough for the whole reply payload, because the copy is sized by the
     * reply and not by the array.
     */
    public int rcs956CommunicateThru(byte[] send_buff, int length, byte[] recv_buff, int[] recv_len, int to){
        // Every public method starts with this check and returns 0x26 for any device type other
        // than 2, before looking at its arguments.
        if(dev.mDeviceType != 2){
            return 0x26;
        }
        
        int ret;
        short pol_timeout;
        byte[] cmd_buff =  new byte[RCS956_BUFF_LEN];
        byte[] res_buff =  new byte[RCS956_BUFF_LEN];
        int[] out_len = new int[1];


        if(send_buff == null) return 6;
        if(recv_buff == null) return 6;
        if(recv_len == null) return 6;

        if((length < 0x01) || (length > 0x109))
        return 6;

        // The timeout is sent doubled, so to = 100 becomes 200 (bytes 0xC8, 0x00). From 0x8000
        // upward the doubled value would not fit in 16 bits, so 0xFFFF is used instead.
        if(to >= 0x8000)
            pol_timeout = (short)0xFFFF;
        else
            pol_timeout = (short)(to << 1);

        cmd_buff[0] = (byte)0xD4;
        cmd_buff[1] = (byte)0xA0;
        cmd_buff[2] = (byte)(pol_timeout & 0x00FF);
        cmd_buff[3] = (byte)((pol_timeout & 0xFF00) >> 8);
        // The length byte counts itself plus the payload, so a 3-byte payload is announced as 4.
        cmd_buff[4] = (byte)(length + 1);
        System.arraycopy(send_buff, 0, cmd_buff, 5, length);

        ret = rcs956ExecuteCommandInternal(cmd_buff, 5 + length, res_buff, out_len, to);

        if(ret != 0) return ret;

        // The reply must be D5 A1 00 followed by a length byte that also counts itself. With
        // res_buff[3] = 0x0B the reply must be exactly 14 bytes, and it yields 10 payload bytes
        // from offset 4.
        if((out_len[0] >= 4) && (res_buff[0] == -43 /* 0xD5 */) && (res_buff[1] == -95 /* 0xA1 */) && (res_buff[2] == 0x00)
                && (out_len[0] == (3 + ((short)(res_buff[3] & 0xFF))))){
            recv_len[0] = ((short)(res_buff[3] & 0xFF) - 0x01);
            System.arraycopy(res_buff, 4, recv_buff, 0, recv_len[0]);
            ret = 0;
        }else
            ret = 15;

        return ret;
    }
    
    /**
     * Both public type commands hand their arguments unchanged to rcs956NfcCommand. max_len caps
     * how much of the card's reply is copied into recv_buff.
     */
    public int rcs956TypeaCommand(byte[] send_buff, int length, int max_len, byte[] recv_buff, int[] recv_len, int to){
        return rcs956NfcCommand(send_buff, length, max_len, recv_buff, recv_len, to);
    }
    
    public int rcs956TypebCommand(byte[] send_buff, int length, int max_len, byte[] recv_buff, int[] recv_len, int to){
        return rcs956NfcCommand(send_buff, length, max_len, recv_buff, recv_len, to);
    }
    
    /**
     * Sends the payload in a 0x40 frame addressed to target 1 and maps the status byte of the 0x41
     * reply to this class's return codes.
     */
    private int rcs956NfcCommand(byte[] send_buff, int length, int max_len, byte[] recv_buff, int[] recv_len, int to){
        if(dev.mDeviceType != 2){
            return 0x26;
        }

        int ret;
        byte[] cmd_buff = new byte[RCS956_MAX_COMMAND_LEN];
        byte[] res_buff = new byte[RCS956_MAX_RESPONSE_LEN];
        int[] out_len = new int[1];

        if((send_buff == null) && (length > 0)) return 6;
        // Keeps the payload plus the 3 header bytes within RCS956_MAX_COMMAND_LEN.
        if(length > (RCS956_MAX_COMMAND_LEN - 3)) return 6;
        if(recv_buff == null) return 6;
        if(recv_len == null) return 6;

        cmd_buff[0] = (byte)0xD4;
        cmd_buff[1] = (byte)0x40;
        cmd_buff[2] = (byte)1;
        System.arraycopy(send_buff, 0, cmd_buff, 3, length);

        ret = rcs956ExecuteCommandInternal(cmd_buff, 3 + length, res_buff, out_len, to);

        // Only executor errors 13 and 15 trigger cancel() before returning; any other error is
        // returned without a cancel.
        if(ret != 0){
            if((ret == 13) || (ret == 15)){
                cancel();
                return ret;
            }
            return ret;
        }

        // The reply needs at least D5 41 and a status byte. A shorter reply, or one with a
        // different header, is cancelled and reported as 15.
        if((out_len[0] >= 3) && (res_buff[0] == -43) /* 0xD5 */ && (res_buff[1] == 0x41)){
            switch(res_buff[2]){
                case 0: {
                    // On status 0 the payload is everything after the 3 header bytes. If it is
                    // longer than max_len, only max_len bytes are copied and 17 is returned, while
                    // recv_len still reports the full length: out_len 20 and max_len 16 give
                    // recv_len 17 with 16 bytes copied.
                    recv_len[0] = (out_len[0] - 3);

                    if(recv_len[0] > max_len){
                        System.arraycopy(res_buff,3, recv_buff, 0, max_len);

                        ret = 17;
                        break;
                    }
                    System.arraycopy(res_buff, 3, recv_buff, 0, recv_len[0]);
                    ret = 0;
                    break;
                }
                // Status 1 maps to 13, status 2 and 3 map to 14, status 7, 11 and 19 map to 15,
                // and any other value maps to 38. In these cases recv_len and recv_buff are left
                // untouched.
                case 1:{
                    ret = 13;
                    break;
                }
                case 2: {
                    ret = 14;
                    break;
                }
                case 3: {
                    ret = 14;
                    break;
                }
                case 7:
                case 11:
                case 19:{
                    ret = 15;
                    break;
                }
                default: {
                    ret = 38;
                    break;
                }
            }
        }else{
            /*cancel command*/
            cancel();
            ret = 15;
        }
        return ret;
    }
    
    /**
     * Lists one target for the given system code. On success it stores idm, pmm and syscode for
     * the idm-based commands below. A failed reset returns 13, and the wait is bounded by the
     * inherited timeout rather than by a caller value.
     */
    public int polling(int systemcode){
        if(dev.mDeviceType != 2){
            return 0x26;
        }
        byte[] res_buff = new byte[RCS956_BUFF_LEN];
        int[] res_len = new int[1];
        int ret;
        byte[] cmd_buff = new byte[9];

        if (!reset()) return 13;

        ret = setup_initiator();
        if(ret != 0) return ret;

        cmd_buff[0] = (byte)0xD4;
        cmd_buff[1] = (byte)0x4A;
        cmd_buff[2] = (byte)0x01;
        cmd_buff[3] = (byte)0x01;
        cmd_buff[4] = (byte)0x00;
        cmd_buff[5] = (byte)255; /* 0xFF */
        cmd_buff[6] = (byte)255; /* 0xFF */
        cmd_buff[7] = (byte)0x01;
        cmd_buff[8] = (byte)0x00;

        // The 0xFF placeholders are overwritten with the system code, high byte first, so 0x12FC
        // is sent as 0x12, 0xFC.
        cmd_buff[5] = (byte)((systemcode >> 8) & 0xFF);
        cmd_buff[6] = (byte)(systemcode & 0xFF);

        ret = rcs956ExecuteCommandInternal(cmd_buff, 9, res_buff, res_len, (int)timeout);
        if(ret != 0) return ret;

        byte[] expected_header = new byte[]{(byte)0xD5, (byte)0x4B, 0x01, 0x01, 0x14, 0x01};
        // The 24 bytes split into a 6-byte header, 8 bytes of idm, 8 of pmm and 2 of syscode. Any
        // other length or header gives 15 and leaves the stored values as they were.
        if((res_len[0] == 24) && Arrays.equals(Arrays.copyOf(res_buff, 6), expected_header)){
            System.arraycopy(res_buff, 6, idm, 0, 8);
            System.arraycopy(res_buff, 14, pmm, 0, 8);
            System.arraycopy(res_buff, (6+ 8 + 8), syscode, 0, 2);
            ret = 0;
        }else
            ret = 15;

        return ret;
    }
    
    /**
     * param holds a UID of 4, 7 or 10 bytes to send with the list command. With len 0 or less no
     * UID is sent and param may be null. On success it fills atqa, sak, uid_len and uid, and no
     * answering card gives 13.
     */
    public int typea_polling(byte[] param, int len){
        if (dev.mDeviceType != 2) {
            return 0x26;
        }

        int ret;
        int res_len[] = new int[1];
        byte[] res_buff = new byte[RCS956_BUFF_LEN];
        byte[] cmd_buff;

        if(len > 0){
            if((len < 4) || (len > 10))
                return 6;
            // len/3 is already integer division, so this computes len mod 3. Within the 4 to 10
            // range only 4, 7 and 10 give 1: 7 - 2*3 = 1 passes and 5 - 1*3 = 2 fails.
            double mod = len - Math.floor(len/3) * 3;
            if(mod != 1)
                return 6;
            if(param == null)
                return 6;
        }

        if (!reset()) return 13;

        ret = typea_setup_initiator();
        if(ret != 0) return ret;

        // SetParameters: no automatic RATS, so typea_command exchanges raw frames
        cmd_buff = new byte[]{(byte)0xD4, (byte)0x12, 0x00};
        ret = rcs956ExecuteCommandInternal(cmd_buff, 3, res_buff, res_len, (int)timeout);
        if(ret != 0) return ret;

        // Only the second reply byte is checked, against 0x13. The list command is sent only after
        // this check succeeds.
        if((res_len[0] == 2) && (res_buff[1] == 0x13)){
            cmd_buff = new byte[16];
            cmd_buff[0] = (byte)0xD4;
            cmd_buff[1] = (byte)0x4A;
            cmd_buff[2] = (byte)0x01;
            cmd_buff[3] = (byte)0x00;
            // append the UID, with cascade tags for 7 and 10 byte UIDs
            int cmd_len = 4;
            // A 7-byte UID is sent as 0x88 plus its 7 bytes, 12 bytes in all with the header. A
            // 10-byte UID is sent as 0x88, bytes 0 to 2, 0x88, bytes 3 to 9, 16 bytes in all.
            if(len == 4){
                System.arraycopy(param, 0, cmd_buff, 4, 4);
                cmd_len = (4 + 4);
            }else if(len == 7){
                cmd_buff[4] = (byte)0x88;
                System.arraycopy(param, 0, cmd_buff, 5, 7);
                cmd_len = (5 + 7);
            }else if(len == 10){
                cmd_buff[4] = (byte)0x88;
                System.arraycopy(param, 0, cmd_buff, 5, 3);
                cmd_buff[8] = (byte)0x88;
                System.arraycopy(param, 3, cmd_buff, 9, 7);
                cmd_len = (9 + 7);
            }else{
                // With no UID only the 4 header bytes are sent.
                cmd_len = 4;
            }

            ret = rcs956ExecuteCommandInternal(cmd_buff, (byte)cmd_len, res_buff, res_len, (int)timeout);
            if(ret != 0) return ret;

            // A target count above 1 counts as malformed because one target was requested. A count
            // of 0 means no card answered and gives 13.
            if((res_len[0] < 3) || (res_buff[0] != -43) /*0xD5*/
                    || ((res_buff[1] != 75) /* 0x4B */)
                    || (res_buff[2] > 1)){
                return 15;
            }
            if(res_buff[2] == 0)
                return 13;
            // The reply holds the target number at 3, two ATQA bytes at 4, SAK at 6, the UID
            // length at 7 and the UID from 8. The UID length must fit both uid and the reply, so a
            // 4-byte UID needs a reply of at least 12 bytes.
            if((res_len[0] < 8) || (res_buff[3] != 1)
                    || (res_buff[7] < 0) || (res_buff[7] > uid.length)
                    || ((res_len[0]) < (8 + res_buff[7]))){
                return 15;
            }
            System.arraycopy(res_buff, 4, atqa, 0,2);
            sak = res_buff[6];
            uid_len = res_buff[7];
            System.arraycopy(res_buff, 8, uid, 0, uid_len);
            ret = 0;
        }else
            ret = 15;
        return ret;
    }

    /**
     * Lists one card filtered by afi and copies its PUPI, application data and protocol
     * information into card. card_attrib may be null, and when it is not it receives the attribute
     * bytes. A null card gives 6 and no answering card gives 13.
     */
    public int typeb_polling(byte afi, Card card, Card_attrib_t card_attrib){
        if(dev.mDeviceType != 2){
            return 0x26;
        }

        int ret;
        int res_len[] = new int[1];
        byte[] res_buff = new byte[RCS956_BUFF_LEN];
        byte[] cmd_buff;

        if(card == null){
            return 6;
        }
        if (!reset()) return 13;

        ret = typeb_setup_initiator();
        if(ret != 0){
            return ret;
        }

        // InListPassiveTarget: 1 target, 106 kbps Type B, AFI
        cmd_buff = new byte[]{(byte)0xD4, (byte)0x4A, 0x01, 0x03, afi};
        ret = rcs956ExecuteCommandInternal(cmd_buff, 5, res_buff, res_len, (int)timeout);
        if(ret != 0) return ret;

        if((res_len[0] < 3) || (res_buff[0] != (byte)0xD5) || (res_buff[1] != (byte)0x4B) || (res_buff[2] > 1)){
            return 15;
        }
        if(res_buff[2] == 0){
            return 13;
        }
        // Byte 16 is the attribute length, and the reply must end exactly after the attributes, so
        // a value of 3 requires a 20-byte reply. Bytes 5 to 15 hold the fixed fields copied below.
        if((res_len[0] < 17) || (res_buff[3] != 1 ) || (res_len[0] != (17 + res_buff[16]))){
            return 15;
        }
        /* Copy PUPI to card structure */
        System.arraycopy(res_buff, 5, card.pupi, 0, 4);
        /* Copy Application Data to card structure */
        System.arraycopy(res_buff, 9, card.application_data, 0, 4);
        /* Copy Protocol Information to card structure */
        System.arraycopy(res_buff, 13, card.protocol_info, 0, 3);

        // card keeps a reference to card_attrib even when it is null, replacing any earlier one.
        card.card_attrib_t = card_attrib;
        if(card_attrib != null){
            card_attrib.len = res_buff[16];
            if(card_attrib.len > 256){
                System.arraycopy(res_buff, 17, card_attrib.data, 0, 256);
                return 17;
            }
            System.arraycopy(res_buff, 17, card_attrib.data, 0, card_attrib.len );
        }

        ret = 0;
        return ret;
    }

    /**
     * Asks the card at the stored idm for the key version of each listed service. service_code and
     * key_ver must each hold at least service_num entries.
     */
    public int request_service(byte service_num, short[] service_code, short[] key_ver, int to){
        if(dev.mDeviceType != 2){
            return 0x26;
        }

        int ret;
        byte[] cmd_buff = new byte[RCS956_BUFF_LEN];
        byte[] res_buff = new byte[RCS956_BUFF_LEN];
        int[] out_len = new int[1];

        if(service_code == null)
            return 6;
        if(key_ver == null)
            return 6;
        if((service_num < 1) || (service_num > 32))
            return 6;

        cmd_buff[0] = (byte)0x02;
        System.arraycopy(idm, 0, cmd_buff, 1, 8);
        cmd_buff[9] = service_num;

        // Service codes are sent low byte first, so 0x1234 goes out as 0x34, 0x12. At the
        // 32-service limit the frame is 10 + 64 = 74 bytes.
        for(int i = 0; i < service_num; i++){
            cmd_buff[10 + (2 * i)] =
                    (byte)( service_code[ i ] & 0x00FF );
            cmd_buff[10 + (2 * i) + 1] =
                    (byte)((service_code[ i ] & 0xFF00) >> 8);
        }

        ret = rcs956CommunicateThru(cmd_buff, 10 + (2 * service_num),
                res_buff, out_len, to);
        if(ret != 0){
            return ret;
        }

         if((out_len[0] < 10) || (res_buff[0] != (byte)0x03)
            || !Arrays.equals(Arrays.copyOfRange(res_buff, 1, 9), idm)){
            return 15;
        }

        // Key versions come back in the same low-byte-first order from offset 10. The short cast
        // drops the sign extension of the high byte, so 0x34, 0xF2 gives 0xF234.
        for(int i = 0; i < service_num; i++){
            key_ver[i] = (short)((res_buff[10 + (2 * i)] & 0xFF) |
                                (res_buff[10 + (2 * i) + 1] << 8));
        }

        return 0;
    }

    /**
     * Sends code 0x04 with the stored idm. On a 0x05 reply that echoes idm, it stores byte 9 in
     * mode[0].
     */
    public int request_response(byte[] mode, int to){
        if(dev.mDeviceType != 2){
            return 0x26;
        }

        int ret;
        byte[] cmd_buff = new byte[RCS956_BUFF_LEN];
        byte[] res_buff = new byte[RCS956_BUFF_LEN];
        int[] out_len = new int[1];

        if(mode == null)
            return 6;

        cmd_buff[0] = (byte)0x04;
        System.arraycopy(idm, 0, cmd_buff, 1, 8);

        ret = rcs956CommunicateThru(cmd_buff, 9,
                res_buff, out_len, to);
        if(ret != 0){
            return ret;
        }

         if((out_len[0] < 10) || (res_buff[0] != (byte)0x05)
            || !Arrays.equals(Arrays.copyOfRange(res_buff, 1, 9), idm)){
            return 15;
        }

        mode[0] = res_buff[9];

        return 0;
    }

    /**
     * Reads block_num 16-byte blocks through service_num services. block_list holds block_num
     * elements packed back to back, data needs room for 16 * block_num bytes, and status1 and
     * status2 receive the card's two status flags.
     */
    public int read_without_encryption(byte service_num, short[] service_code, byte block_num,
                                       byte[] block_list, byte[] data, byte[] status1,
                                       byte[] status2, int to){
        if(dev.mDeviceType != 2){
            return 0x26;
        }

        int ret;
        byte[] cmd_buff = new byte[RCS956_BUFF_LEN];
        byte[] res_buff = new byte[RCS956_BUFF_LEN];
        int[] out_len = new int[1];
        int blist_len = 0;
        int cmd_len = 0;
        /* check parameter.*/
        if ((service_num < 1) || (service_num > 16)) return 6;
        if (service_code == null) return 6;
        if ((block_num < 1) || (block_num > 15))return 6;
        if(block_list == null) return 6;
        if(data == null) return 6;
        if(status1 == null) return 6;
        if(status2 == null) return 6;

        /*set cmd as fallowings*/
        cmd_buff[0] = (byte)0x06;
        /*IDM*/
        System.arraycopy(idm, 0, cmd_buff, 1, 8);
        /*service code list*/
        cmd_buff[9] = service_num;
        for(int i = 0; i < service_num; i++){
            cmd_buff[10 + (2 * i)] =
                    (byte)( service_code[ i ] & 0x00FF );
            cmd_buff[10 + (2 * i) + 1] =
                    (byte)((service_code[ i ] & 0xFF00) >> 8);
        }
        /*block list*/
        cmd_buff[10 + (service_num * 2)] = block_num;
        cmd_len = 11 + (service_num * 2);

        // Each element takes 2 bytes when its first byte has 0x80 set and 3 bytes otherwise, so
        // this loop finds the list's byte length. For example, {0x80, 0x00, 0x00, 0x05, 0x00} with
        // block_num 2 is 2 + 3 = 5 bytes.
        for(int i = 0; i < block_num; i++){
            if((block_list[blist_len] & (byte)0x80) !=0 ){
                blist_len += 2;
            }else{
                blist_len += 3;
            }
        }
        System.arraycopy(block_list, 0, cmd_buff, cmd_len, blist_len);
        cmd_len += blist_len;

        ret = rcs956CommunicateThru(cmd_buff, cmd_len,
                res_buff, out_len, to);
        if(ret != 0){
            return ret;
        }

        /*analyze response as fallowings*/
        if ((out_len[0] < 11) || (res_buff[0] != (byte)0x07)
                || !Arrays.equals(Arrays.copyOfRange(res_buff, 1, 9), idm)){
            return 15;
        }
        status1[0] = res_buff[9];
        status2[0] = res_buff[10];

        // Both flags are stored before this check, so the caller can read them after a 29. data is
        // left unchanged in that case.
        if(status1[0] != 0){
            return 29;
        }
        /*status flag is OK*/
        if((out_len[0] < (12 + (16 * block_num))) || res_buff[11] != block_num){
            return 15;
        }
        System.arraycopy(res_buff, 12, data, 0, (16 * block_num));

        return 0;
    }

    /**
     * Builds the same frame as read_without_encryption with code 0x08 and appends 16 * block_num
     * bytes from data. Success means only that the card returned status1 0.
     */
    public int write_without_encryption(byte service_num, short[] service_code, byte block_num,
                                        byte[] block_list, byte[] data,
                                        byte[] status1 , byte[] status2, int to){
        if(dev.mDeviceType != 2){
            return 0x26;
        }

        int ret;
        byte[] cmd_buff = new byte[RCS956_BUFF_LEN];
        byte[] res_buff = new byte[RCS956_BUFF_LEN];
        int[] out_len = new int[1];
        int blist_len = 0;
        int cmd_len = 0;
        /* check parameter.*/
        if ((service_num < 1) || (service_num > 16)) return 6;
        if (service_code == null) return 6;
        if ((block_num < 1) || (block_num > 15))return 6;
        if(block_list == null) return 6;
        if(data == null) return 6;
        if(status1 == null) return 6;
        if(status2 == null) return 6;

        /*set cmd as fallowings*/
        cmd_buff[0] = (byte)0x08;
        /*IDM*/
        System.arraycopy(idm, 0, cmd_buff, 1, 8);
        /*service code list*/
        cmd_buff[9] = service_num;
        for(int i = 0; i < service_num; i++){
            cmd_buff[10 + (2 * i)] =
                    (byte)( service_code[ i ] & 0x00FF );
            cmd_buff[10 + (2 * i) + 1] =
                    (byte)((service_code[ i ] & 0xFF00) >> 8);
        }
        /*block list*/
        cmd_buff[10 + (service_num * 2)] = block_num;
        cmd_len = 11 + (service_num * 2);

        for(int i = 0; i < block_num; i++){
            if((block_list[blist_len] & (byte)0x80) != 0 ){
                blist_len += 2;
            }else{
                blist_len += 3;
            }
        }
        System.arraycopy(block_list, 0, cmd_buff, cmd_len, blist_len);
        cmd_len += blist_len;
        // 265 is the largest payload rcs956CommunicateThru accepts. One service and one 2-byte
        // element give 15 + 16 = 31 bytes, while 16 services and fifteen 3-byte elements give 88 +
        // 240 and are rejected.
        if((cmd_len + (16 * block_num)) > 265){
            return 6;
        }
        /*block data*/
        System.arraycopy(data, 0, cmd_buff, cmd_len, (16 * block_num));
        cmd_len += (16 * block_num);

        ret = rcs956CommunicateThru(cmd_buff, cmd_len,
                res_buff, out_len, to);
        if(ret != 0){
            return ret;
        }

        /*analyze response as fallowings*/
        if ((out_len[0] < 11) || (res_buff[0] != (byte)0x09)
                || !Arrays.equals(Arrays.copyOfRange(res_buff, 1, 9), idm)){
            return 15;
        }
        status1[0] = res_buff[9];
        status2[0] = res_buff[10];

        if(status1[0] != 0){
            return 29;
        }
        /*status flag is OK*/
        return 0;
    }

    /**
     * Copies up to svcode_max_num of the card's system codes, 2 bytes each, into system_code.
     * num[0] receives the count the card reports.
     */
    public int request_system_code(byte svcode_max_num, byte[] num,
                                   byte[] system_code, int to){
        if ((dev.mDeviceType != 2)) {
            return 0x26;
        }

        int ret;
        byte[] cmd_buff = new byte[RCS956_BUFF_LEN];
        byte[] res_buff = new byte[RCS956_BUFF_LEN];
        int[] out_len = new int[1];

        if(num == null) return 6;
        if(system_code == null)  return 6;
        if(svcode_max_num > 32)  return 6;

        cmd_buff[0] = (byte)0x0C;
        System.arraycopy(idm, 0, cmd_buff, 1, 8);

        ret = rcs956CommunicateThru(cmd_buff, 9,
                res_buff, out_len, to);
        if(ret != 0){
            return ret;
        }
        if ((out_len[0] < 10) || (res_buff[0] != (byte)0x0D)
                || !Arrays.equals(Arrays.copyOfRange(res_buff, 1, 9), idm)){
            return 15;
        }
        num[0] = res_buff[9];

        // The count byte is signed, so counts of 0x80 and above are rejected. The reply must also
        // hold 2 bytes per reported code.
        if((num[0] < 0) || (out_len[0] < (10 + (2 * num[0])))){
            return 15;
        }
        // When the card reports more codes than allowed, only svcode_max_num codes are copied and
        // 17 is returned, while num[0] keeps the true count: 3 codes with a limit of 2 copy 4
        // bytes.
        if(num[0] > svcode_max_num){
            System.arraycopy(res_buff, 10, system_code, 0, (svcode_max_num*2));
            return 17;
        }
        System.arraycopy(res_buff, 10, system_code, 0, (num[0] * 2));

        return 0;
    }
    /**
     *
     * <p>
     * This Function is Rf Off Control.
     * RF OFF Setting.
     */
    public int rfOff() {
        if ((dev.mDeviceType != 2)) {
            return 0x26;
        }

        int ret;
        byte[] res_buff = new byte[RCS956_BUFF_LEN];
        int[] res_len = new int[1];

        byte[] cmd_buff = new byte[]{
                (byte)0xD4, (byte)0x32, 0x01, 0x00,
        };

        ret = rcs956ExecuteCommandInternal(cmd_buff, 4, res_buff, res_len, (int)timeout);
        if(ret != 0)
            return ret;
        byte[] res = new byte[res_len[0]];
        System.arraycopy(res_buff, 0, res, 0, res_len[0]);
        // Only the exact two-byte reply D5 33 counts as success. Anything else, including a longer
        // reply that starts with those bytes, gives 15.
        if(res_len[0] != 2 || !Arrays.equals(res, new byte[]{(byte)0xD5, (byte)0x33})) {
            return 15;
        }
        return 0;
    }

}
