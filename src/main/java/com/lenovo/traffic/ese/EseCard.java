/*
 * Wraps the Open Mobile API to talk to an embedded secure element through one shared session,
 * sending hex-encoded APDU commands and parsing hex responses. The static init queues callbacks
 * and builds a single instance. Its SEService connection, reported through serviceConnected, opens
 * the session and then notifies every queued callback, and the card methods throw until that
 * session exists. The card-management methods each open their own logical channel, send commands
 * through SendAPDU, parse TLV responses and close the channel. The SecureElementListener methods
 * instead keep one long-lived channel in mChannel, which open must create before exchangeAPDU can
 * use it.
 */
package com.lenovo.traffic.ese;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.traffic.TrafficApplication;
import com.lenovo.utils.TrafficUtils;
import com.brilavio.otdeviceagent.SecureElementListener;
import com.brilavio.otdeviceagent.exception.AppNotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

/**
 * Serves both as the SEService connection callback and as a SecureElementListener; the constructor
 * is private, so instances come only from init.
 */
public class EseCard implements SEService.CallBack, SecureElementListener {
    
    final String TAG = "LenovoEseCard";

    private SEService seService = null;
    /**
     * Static and shared by all instances; it is assigned only in serviceConnected and stays null
     * until then, which is what every "session is null" check tests.
     */
    private static Session session;
    private String strLog;
    Reader[] readers;
    
    /**
     * Both buffers are replaced on each SendAPDU call, so their initial sizes never limit what is
     * sent or received.
     */
    static byte[] APDUBuffer = new byte[260];
    static byte[] ResBuffer = new byte[100];
    
    /**
     * Used only by open, exchangeAPDU and close; the card-management methods never touch it.
     */
    Channel mChannel;
    
    /**
     * Holds the most recent response returned by exchangeAPDU.
     */
    private byte[] rApdu;
    
    private EseCard(Context mContext) {
        Log.i(TAG, "EseCard constructor");
        
        try {
            // Creating the SEService starts the connection, whose result arrives later through
            // serviceConnected; an exception here is only printed, so queued callbacks are not
            // notified.
            seService = new SEService(mContext, this);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }
    
    /**
     * Callers of init implement this to receive the shared instance once the session is open.
     */
    public interface EseCallBack{
        void onEseInited(EseCard eseCard);
    }
    
    /**
     * isInitCalled means a connection was started and isInited means serviceConnected finished;
     * serviceConnected clears isInitCalled on failure so a later init starts over.
     */
    private static boolean isInited = false;
    private static boolean isInitCalled = false;
    private static EseCard eseCard = null;
    /**
     * Callbacks waiting for serviceConnected; they stay in the list after being called.
     */
    private static ArrayList<EseCallBack> sCallbacks = new ArrayList<EseCard.EseCallBack>();
    
    /**
     * Handles three cases: when already ready, the callback runs on a new thread with the shared
     * instance; while a connection is pending, it is only queued; otherwise it is queued and a new
     * instance starts the connection.
     */
    public static void init(Context context,final EseCallBack callBack) {
        if (isInited) {
            final EseCallBack callBackNow = callBack;
            // A separate thread means init returns before the callback executes, even when the
            // session is already open.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    callBackNow.onEseInited(eseCard);
                }
            }).start();
            return;
        } else {
            if (isInitCalled) {
                synchronized (sCallbacks) {
                    sCallbacks.add(callBack);
                }
                return;
            } else {
                synchronized (sCallbacks) {
                    sCallbacks.add(callBack);
                }
                eseCard = new EseCard(context);
                isInitCalled = true;
            }
        }
    }
    
    /**
     * get CPLC
     * 
     * @return CPLC
     */
    public String getCPLC() throws Exception {
        // Opens a channel, sends one command and extracts the data field whose length the response
        // declares; each failure path closes the channel and returns "", while a missing session
        // throws.
        Log.i(TAG, "");
        org.simalliance.openmobileapi.Channel channel = null;
        String SW = null;
        String CPLC_Data = null;
        String str = null;
        if (session == null) {
            throw new Exception("session is null");
        }
        str = "";
        channel = session.openLogicalChannel(str.getBytes());
        Log.i(TAG, "getCPLC openLogicalChannel success!");
        SW = SendAPDU("80CA9F7F00", channel);
        if (TextUtils.isEmpty(SW)) {
            channel.close();
            return "";
        }
        // Six hex characters or fewer leave no data after the header, so "" is returned.
        if (SW.length() <= 6) {
            channel.close();
            return "";
        }

        // The byte at characters 4 and 5 gives the data length: "2D" means 45 bytes, so characters
        // 6 up to 6 + 90 = 96 are returned; a shorter response throws and yields "".
        try {
            CPLC_Data = SW.substring(6,
                    Integer.parseInt(SW.substring(4, 6), 16) * 2 + 6);
        } catch (Exception e) {
            e.printStackTrace();
            channel.close();
            return "";
        }
        channel.close();
        Log.i(TAG, "" + CPLC_Data);
        return CPLC_Data;
    }

    /**
     * set default bank card
     * 
     * @return sw
     */
    public String setDefaultBankCard(String appAID) throws Exception {
        // The preference is committed before the command is sent, so it is stored even when
        // setDefaultCard returns null for an empty AID or throws.
        SharedPreferences shareP = PreferenceManager.getDefaultSharedPreferences(TrafficApplication.getApplication());
        shareP.edit().putInt("prefered_card_type", TrafficUtils.BANK_CARD).commit();
        return setDefaultCard(appAID);
    }

    /**
     * set default traffic card
     * 
     * @return sw
     */
    public String setDefaultTrafficCard(String appAID) throws Exception {
        // Committed first for the same reason as in setDefaultBankCard.
        SharedPreferences shareP = PreferenceManager.getDefaultSharedPreferences(TrafficApplication.getApplication());
        shareP.edit().putInt("prefered_card_type", TrafficUtils.TRAFFIC_CARD).commit();
        return setDefaultCard(appAID);
    }
    /**
     * Returns the response hex for one command carrying the AID, or null without contacting the
     * element when the AID is empty.
     */
    private String setDefaultCard(String appAID) throws Exception {
        Log.i(TAG, "setDefaultCard appAID:" + appAID);
        org.simalliance.openmobileapi.Channel channel = null;
        String SW = null;
        String S_tempAPDU;
        byte[] B_tempAPDU;

        if (TextUtils.isEmpty(appAID)) {
            SW = null;
            return SW;
        }

        if (session == null) {
            throw new Exception("session is null");
        }

        /* Open a channel and send the command. */
        channel = session.openLogicalChannel(Util.StringToByte("A00000015143525300"));
        Log.i(TAG, "setDefaultCard openLogicalChannel success!");

        S_tempAPDU = "80F00101004F00";
        S_tempAPDU += appAID;
        B_tempAPDU = Util.StringToByte(S_tempAPDU);
        // The template is seven bytes followed by the AID bytes; byte 6 gets the AID byte count
        // and byte 4 that count plus two, covering bytes 5 and 6. For a 16-character AID, byte 6
        // becomes 8 and byte 4 becomes 10.
        B_tempAPDU[6] = (byte) (appAID.length() / 2);
        B_tempAPDU[4] = (byte) (appAID.length() / 2 + 2);
        S_tempAPDU = Util.ByteArrayToString(B_tempAPDU, 0);

        SW = SendAPDU(S_tempAPDU, channel);

        Log.i(TAG, "setDefaultCard, sw= " + SW);
        channel.close();

        return SW;
    }

    /**
     * get active default bank card
     * 
     * @return appAID
     */
    public String getDefaultBankCard() throws Exception {
        // Returns the AID of the first qualifying bank record, or null when none qualifies.
        Log.i(TAG, "getDefaultBankCard");
        org.simalliance.openmobileapi.Channel channel = null;
        String SW = null;
        String response;
        String AID = null;
        List<Tlv> tlvList = null;
        boolean isBankCard =false;
        boolean isActiveCard= false;
        if (session == null) {
            throw new Exception("session is null");
        }

        /* Open a channel and send the command. */
        channel = session.openLogicalChannel(Util.StringToByte("A00000015143525300"));

        // The command is resent while the response ends in "6310"; each time those last four hex
        // characters are cut and the next response appended, so partial responses join into one
        // string.
        SW = SendAPDU("80F24000024F0000", channel);

        if (SW.endsWith("6310")) {
            do {
                SW = SW.substring(0, SW.length() - 4);
                SW += SendAPDU("80F24000024F0000", channel);
            } while (SW.endsWith("6310"));
        }
        // The trailing four hex characters are removed so only TLV data is parsed.
        response = SW.substring(0, SW.length() - 4).toUpperCase();
        Log.i(TAG, "response: " + response);
        
        tlvList = TlvUtils.builderTlvList(response);
        // Each "61" record is judged alone: "4F" gives the AID, "9F70" must equal "0701", and an
        // "80" inside "A6" must start with "02". Any other "9F70" value breaks out of the record's
        // child loop, so later children are skipped and the record fails.
        for (Tlv tlv : tlvList) {
            if (tlv.getTag().equals("61")) {
                for (Tlv tlv1 : TlvUtils.builderTlvList(tlv.getValue())) {
                    if (tlv1.getTag().equals("4F")) {
                        AID = tlv1.getValue();
                    } else if (tlv1.getTag().equals("9F70")) {
                        if (tlv1.getValue().equals("0701")) {
                            isActiveCard = true;
                        } else {
                            break;
                        }
                    } else if (tlv1.getTag().equals("A6")) {
                        for (Tlv tlv2 : TlvUtils.builderTlvList(tlv1.getValue())) {
                            if (tlv2.getTag().equals("80")) {
                                if (tlv2.getValue().substring(0, 2).equals("02")) {
                                    isBankCard = true;
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }
                // The first record meeting all three conditions wins; otherwise the AID and flags
                // reset so nothing carries into the next record.
                if (isActiveCard && isBankCard && AID != null) {
                    channel.close();
                    return AID;
                } else {
                    AID = null;
                    isActiveCard = false;
                    isBankCard = false;
                }
            }
        }
        channel.close();
        return AID;
    }

    /**
     * Runs the same scan as getDefaultBankCard, except the "80" value inside "A6" must start with
     * "01".
     */
    public String getDefaultBusCard() throws Exception {
        Log.i(TAG, "getDefaultBusCard");
        org.simalliance.openmobileapi.Channel channel = null;
        String SW = null;
        String response;
        String AID = null;
        List<Tlv> tlvList = null;
        boolean isBankCard =false;
        boolean isActiveCard= false;
        if (session == null) {
            throw new Exception("session is null");
        }

        /* Open a channel and send the command. */
        channel = session.openLogicalChannel(Util.StringToByte("A00000015143525300"));

        SW = SendAPDU("80F24000024F0000", channel);

        if (SW.endsWith("6310")) {
            do {
                SW = SW.substring(0, SW.length() - 4);
                SW += SendAPDU("80F24000024F0000", channel);
            } while (SW.endsWith("6310"));
        }
        response = SW.substring(0, SW.length() - 4).toUpperCase();
        Log.i(TAG, "response: " + response);
        
        tlvList = TlvUtils.builderTlvList(response);
        for (Tlv tlv : tlvList) {
            if (tlv.getTag().equals("61")) {
                for (Tlv tlv1 : TlvUtils.builderTlvList(tlv.getValue())) {
                    if (tlv1.getTag().equals("4F")) {
                        AID = tlv1.getValue();
                    } else if (tlv1.getTag().equals("9F70")) {
                        if (tlv1.getValue().equals("0701")) {
                            isActiveCard = true;
                        } else {
                            break;
                        }
                    } else if (tlv1.getTag().equals("A6")) {
                        for (Tlv tlv2 : TlvUtils.builderTlvList(tlv1.getValue())) {
                            if (tlv2.getTag().equals("80")) {
                                if (tlv2.getValue().substring(0, 2).equals("01")) {
                                    isBankCard = true;
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }
                if (isActiveCard && isBankCard && AID != null) {
                    channel.close();
                    return AID;
                } else {
                    AID = null;
                    isActiveCard = false;
                    isBankCard = false;
                }
            }
        }
        channel.close();
        return AID;
    }

    
    /**
     * get active prefered default card
     * 
     * @return eSE's default card info,
     *    {@link com.lenovo.traffic.ese.DefaultCard}
     */
    public DefaultCard getDefaultCard() throws Exception {
        
        Log.i(TAG, "getDefaultCard");
        
        org.simalliance.openmobileapi.Channel channel = null;
        String SW = null;
        String response;
        List<Tlv> tlvList = null;

        boolean isValidCardType = false;
        boolean isActiveCard= false;
        
        // Accepts either type, recording "BusCard" for "01" and "BankCard" for "02", and returns
        // this object whether or not a record qualifies.
        DefaultCard dCard = new DefaultCard();

        if (session == null) {
            throw new Exception("session is null");
        }

        /* Open a channel and send the command. */
        channel = session.openLogicalChannel(Util.StringToByte("A00000015143525300"));

        SW = SendAPDU("80F24000024F0000", channel);

        if (SW.endsWith("6310")) {
            do {
                SW = SW.substring(0, SW.length() - 4);
                SW += SendAPDU("80F24000024F0000", channel);
            } while (SW.endsWith("6310"));
        }
        response = SW.substring(0, SW.length() - 4).toUpperCase();
        Log.i(TAG, "response: " + response);
        
        tlvList = TlvUtils.builderTlvList(response);
        
        for (Tlv tlv : tlvList) {
            if (tlv.getTag().equals("61")) {
                for (Tlv tlv1 : TlvUtils.builderTlvList(tlv.getValue())) {
                    if (tlv1.getTag().equals("4F")) {
                        dCard.AID = tlv1.getValue();               
                    } else if (tlv1.getTag().equals("9F70")) {
                        if (tlv1.getValue().equals("0701")) {
                            isActiveCard = true;
                        } else {
                            break;
                        }
                    } else if (tlv1.getTag().equals("A6")) {
                        for (Tlv tlv2 : TlvUtils.builderTlvList(tlv1.getValue())) {
                            if (tlv2.getTag().equals("80")) {
                                if (tlv2.getValue().substring(0, 2).equals("01")) {
                                    isValidCardType = true;
                                    dCard.type = "BusCard";
                                } else if (tlv2.getValue().substring(0, 2).equals("02")) {
                                    isValidCardType = true;
                                    dCard.type = "BankCard";
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }
                // When no record qualifies, the AID is null if any "61" record was rejected, or
                // the initial empty string if none was seen; callers should test it with
                // TextUtils.isEmpty.
                if (isActiveCard && isValidCardType && !TextUtils.isEmpty(dCard.AID)) {
                    channel.close();
                    return dCard;
                } else {
                    dCard.AID = null;
                    dCard.type = "";
                    isActiveCard = false;
                    isValidCardType = false;
                }
            }
        }
        channel.close();
        return dCard;
    }
    /**
     * set the given card inactive
     * 
     * @return sw
     */
    public String setCardInactive(String appAID) throws Exception {
        Log.i(TAG, "setCardInactive");
        org.simalliance.openmobileapi.Channel channel = null;
        String SW = null;
        String S_tempAPDU;
        byte[] B_tempAPDU;

        if (session == null) {
            throw new Exception("session is null");
        }

        /* Open a channel and send the command. */
        channel = session.openLogicalChannel(Util.StringToByte("A00000015143525300"));
        Log.i(TAG, "setDefaultCard openLogicalChannel success!");

        // Built like setDefaultCard's command, differing only in template byte 3, with the length
        // bytes patched the same way; there is no empty-AID check here, so a null AID throws.
        S_tempAPDU = "80F00100004F00";
        S_tempAPDU += appAID;
        B_tempAPDU = Util.StringToByte(S_tempAPDU);
        B_tempAPDU[6] = (byte) (appAID.length() / 2);
        B_tempAPDU[4] = (byte) (appAID.length() / 2 + 2);
        S_tempAPDU = Util.ByteArrayToString(B_tempAPDU, 0);

        SW = SendAPDU(S_tempAPDU, channel);

        Log.i(TAG, "setCardInactive, sw= " + SW);
        channel.close();

        return SW;
    }
    
    
    /**
     * set the active default card inactive
     * 
     */
    public void setAllCardInactive()  throws Exception{
        Log.i(TAG, "setAllCardInactive");

        if (session == null) {
            throw new Exception("session is null");
        }
        DefaultCard dCard;
        // Reads the current default card first; nothing is sent when its AID is empty or null.
        dCard = getDefaultCard();
        if (!TextUtils.isEmpty(dCard.AID)) {
            setCardInactive(dCard.AID);
        }
    }

    @Override
    public void serviceConnected(SEService service) {
        Log.i(TAG, "serviceConnected");
        try {
            // Readers are checked in order, and the session comes from the first one the name test
            // accepts.
            readers = service.getReaders();
            String reader_name;
            for (Reader tempReader : readers) {
                Log.d(TAG, "reader: " + tempReader.getName());
                reader_name = tempReader.getName();
                if (reader_name.contains("")) {
                    session = tempReader.openSession();
                    break;
                }
            }            
            // Set before the callbacks run, so an init call arriving meanwhile gets its own thread
            // instead of being queued.
            isInited = true;
            // Queued callbacks are invoked here, in the order init added them, on the thread that
            // delivered serviceConnected.
            for (EseCallBack call : sCallbacks) {
                call.onEseInited(eseCard);
            }                
        } catch (IOException ex) {
            // Clearing isInitCalled lets the next init create a fresh instance and retry the
            // connection.
            isInitCalled = false;
            Log.i(TAG, "IOException");
            System.out.println("" + ex);
            ex.printStackTrace();
        } catch (Exception ex) {
            isInitCalled = false;
            ex.printStackTrace();
        }       
    }

    /**
     * Synchronized on the instance, so concurrent callers send commands one at a time; the hex
     * command is converted to bytes, transmitted, and the raw response returned as hex.
     */
    public synchronized String SendAPDU(String Command, Channel channel) throws Exception {
        APDUBuffer = Util.StringToByte(Command);
        Log.i(TAG, "transimit start,Command: " + Command);
        ResBuffer = channel.transmit(APDUBuffer);
        Log.i(TAG, "start transimit end");
        return Util.ByteArrayToString(ResBuffer, 0);
    }

    /**
     * Closes the listener channel if one is open, clears it and always reports success.
     */
    @Override
    public boolean close() throws IOException {
        if (mChannel != null) {
            mChannel.close();
        }
        mChannel = null;
        return true;
    }

    /**
     * Requires a prior open; any transmit error is rethrown as an IOException carrying the cause,
     * and responses shorter than two bytes are rejected.
     */
    @Override
    public byte[] exchangeAPDU(byte[] apdu) throws IOException {
        if (mChannel == null) {
            throw new IOException("Channel is not opened");
        }
        Log.d(TAG, "" + convertHexBytesToHexString(apdu));
        try {
            rApdu = mChannel.transmit(apdu);
        } catch (Exception e) {
            Log.d(TAG, "Error transmitting APDU command ");
            throw new IOException("Error transmitting APDU command", e);
        }
        Log.d(TAG, "" + convertHexBytesToHexString(rApdu));
        if (rApdu.length < 2) {
            throw new IOException(
                    "Invalid response APDU. Response length is lower then 2");
        }
        return rApdu;
    }

    /**
     * Replaces any open listener channel with a new logical channel selected by the hex AID; the
     * session must already be open.
     */
    @Override
    public void open(String aid) throws AppNotFoundException, IOException,
            SecurityException {
        Log.i(TAG, "OT case, open,aid:" + aid);
        if (mChannel != null) {
            mChannel.close();
        }
        mChannel = session.openLogicalChannel(stringToBytes(aid));
        if (mChannel == null) {
            throw new IOException("Logical channel not available");
        }

    }

    /**
     * Writes two lowercase hex digits per byte, masking the high and low nibbles so negative bytes
     * print correctly: byte 0xA5 gives "a5", and null gives "".
     */
    private String convertHexBytesToHexString(byte[] aArray) {
        StringBuffer sb = new StringBuffer();
        if (aArray != null) {
            for (int i = 0; i < aArray.length; i++) {
                int first = ((aArray[i]) & 0xF0) >> 4;
                sb.append(Integer.toHexString(first));
                int second = (aArray[i]) & 0x0F;
                sb.append(Integer.toHexString(second));
            }
        }
        return sb.toString();
    }

    /**
     * Rejects odd lengths and turns each pair of characters into one byte, so "4F08" gives {0x4F,
     * 0x08}.
     */
    private byte[] stringToBytes(String hexString) {
        int len = hexString.length();
        if ((len & 0x01) == 1) {
            throw new IllegalArgumentException(
                    "Hex string length should be even");
        }
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character
                    .digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }
}
