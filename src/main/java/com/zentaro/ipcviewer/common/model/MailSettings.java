/*
 * Holds the outgoing mail configuration (SMTP use, server, port, encryption type, authentication,
 * credentials, sender, four receiver slots and an IP-sending flag) and converts it to and from a
 * stream of NameValuePair records. encode writes one pair per field, one keyed pair per receiver
 * slot and then an empty pair. The stream constructor reads pairs until it meets one without data,
 * so both sides must agree on every key. Values travel as text, so booleans and integers are
 * written with toString and parsed back on read.
 */
package com.zentaro.ipcviewer.common.model;

import com.google.gson.annotations.Expose;
import com.zentaro.ipcviewer.common.compat.NameValuePair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidParameterException;

public class MailSettings {

    @Expose private static final String KEY_USESMTP = "mailUseSmtp";
    @Expose private static final String KEY_SERVER = "mailServer";
    @Expose private static final String KEY_PORT = "mailPort";
    @Expose private static final String KEY_ENCRYPTIONTYPE = "mailEncryptionType";
    @Expose private static final String KEY_USEAUTH = "mailUseAuth";
    @Expose private static final String KEY_USERNAME = "mailUsername";
    @Expose private static final String KEY_PASSWORD = "mailPassword";
    @Expose private static final String KEY_SENDER = "mailSender";
    @Expose private static final String KEY_RECEIVERHEADER = "mailReceiver";
    @Expose private static final String KEY_SENDIP = "mailSendIp";
    /**
     * Joins the receiver key and the slot number, as in "mailReceiver_2", and is used again when
     * splitting that key on read.
     */
    @Expose private static final String RECEIVERSEPERATOR = "_";
    /**
     * Fixed number of receiver slots; the array sizes, the copy and encode loops and the index
     * bounds checks all depend on it.
     */
    @Expose private static final int NUMBEROFRECEIVERS = 4;

    @Expose private boolean _useSmtp;
    @Expose private String _server;
    @Expose private int _port;
    @Expose private int _encType;
    @Expose private boolean _useAuth;
    @Expose private String _username;
    @Expose private String _password;
    @Expose private String _sender;
    @Expose private String[] _receivers;
    @Expose private boolean _sendIp;

    /**
     * Defaults are empty strings, zeros and false, while the four receiver slots start as null
     * entries.
     */
    public MailSettings() {
        _useSmtp = false;
        _server = "";
        _port = 0;
        _encType = 0;
        _useAuth = false;
        _username = "";
        _password = "";
        _sender = "";
        _receivers = new String[NUMBEROFRECEIVERS];
        _sendIp = false;
    }

    /**
     * Rejects a null string argument or a null array, then copies the first four receivers into a
     * new array so that later changes to the caller's array do not reach this object. An array
     * shorter than four throws ArrayIndexOutOfBoundsException during the copy.
     */
    public MailSettings(boolean useSmtp, String server, int port, int encType, boolean useAuth, String username,
                        String password, String sender, String[] receivers, boolean sendIp) {

        if (server == null || username == null || password == null || sender == null || receivers == null) {
            throw new NullPointerException();
        }
        _useSmtp = useSmtp;
        _server = server;
        _port = port;
        _encType = encType;
        _useAuth = useAuth;
        _username = username;
        _password = password;
        _sender = sender;
        _receivers = new String[NUMBEROFRECEIVERS];
        for (int i = 0; i < NUMBEROFRECEIVERS; i++) {
            _receivers[i] = receivers[i];
        }
        _sendIp = sendIp;
    }

    /**
     * Starts from the defaults through this(), so any key absent from the stream keeps its default
     * value, and names it does not recognise are skipped. Reading consumes pairs up to and
     * including the empty terminator, which leaves the stream just past this object's data.
     */
    public MailSettings(ObjectInputStream in) throws IOException {
        this();

        if (in == null) {
            throw new NullPointerException();
        }

        _receivers = new String[NUMBEROFRECEIVERS];

        for (;;) {
            NameValuePair pair = new NameValuePair(in);
            if (!pair.hasData()) {
                break;
            }
            if (pair.getName().equals(KEY_USESMTP)) {
                _useSmtp = Boolean.parseBoolean(pair.getValue());
            } else if (pair.getName().equals(KEY_SERVER)) {
                _server = pair.getValue();
            } else if (pair.getName().equals(KEY_PORT)) {
                // Integer.parseInt throws NumberFormatException on non-numeric text, which ends
                // the whole read.
                _port = Integer.parseInt(pair.getValue());
            } else if (pair.getName().equals(KEY_ENCRYPTIONTYPE)) {
                _encType = Integer.parseInt(pair.getValue());
            } else if (pair.getName().equals(KEY_USEAUTH)) {
                _useAuth = Boolean.parseBoolean(pair.getValue());
            } else if (pair.getName().equals(KEY_USERNAME)) {
                _username = pair.getValue();
            } else if (pair.getName().equals(KEY_PASSWORD)) {
                _password = pair.getValue();
            } else if (pair.getName().equals(KEY_SENDER)) {
                _sender = pair.getValue();
            } else if (pair.getName().startsWith(KEY_RECEIVERHEADER)) {
                _receivers[getIndexOfReceiver(pair.getName())] = pair.getValue();
            } else if (pair.getName().equals(KEY_SENDIP)) {
                _sendIp = Boolean.parseBoolean(pair.getValue());
            }
        }
    }

    /**
     * Writes the fields in a fixed order, the receivers as four keyed pairs, and finally an empty
     * pair that the stream constructor treats as the end of this object.
     */
    public void encode(ObjectOutputStream out) throws IOException {
        if (out == null) {
            throw new NullPointerException();
        }

        new NameValuePair(KEY_USESMTP, Boolean.toString(_useSmtp)).encode(out);
        new NameValuePair(KEY_SERVER, _server).encode(out);
        new NameValuePair(KEY_PORT, Integer.toString(_port)).encode(out);
        new NameValuePair(KEY_ENCRYPTIONTYPE, Integer.toString(_encType)).encode(out);
        new NameValuePair(KEY_USEAUTH, Boolean.toString(_useAuth)).encode(out);
        new NameValuePair(KEY_USERNAME, _username).encode(out);
        new NameValuePair(KEY_PASSWORD, _password).encode(out);
        new NameValuePair(KEY_SENDER, _sender).encode(out);
        for (int i = 0; i < NUMBEROFRECEIVERS; i++) {
            new NameValuePair(getReceiversString(i), _receivers[i]).encode(out);
        }
        new NameValuePair(KEY_SENDIP, Boolean.toString(_sendIp)).encode(out);
        new NameValuePair().encode(out);
    }

    /**
     * Builds the stream key for a receiver slot: num 1 gives "mailReceiver_1".
     */
    private String getReceiversString(int num) {
        String output = KEY_RECEIVERHEADER + RECEIVERSEPERATOR + num;
        return output;
    }

    /**
     * Splits the key on the separator and parses the second piece as the slot number:
     * "mailReceiver_2" becomes ["mailReceiver", "2"] and so 2. A key without the separator gives
     * -1, and a non-numeric suffix throws NumberFormatException.
     */
    private int getIndexOfReceiver(String head) {
        if (head == null) {
            return -1;
        }
        String[] outputs = head.split(RECEIVERSEPERATOR);
        if (outputs == null) {
            return -1;
        }
        if (outputs.length > 1) {
            return Integer.parseInt(outputs[1]);
        } else {
            return -1;
        }
    }

    public void setSmtpUse(boolean useSmtp) {
        _useSmtp = useSmtp;
    }

    public void setServer(String server) {
        if (server == null) {
            throw new NullPointerException();
        }
        _server = server;
    }

    public void setPort(int port) {
        _port = port;
    }

    public void setEncryptionType(int type) {
        _encType = type;
    }

    public void setAuthUse(boolean useAuth) {
        _useAuth = useAuth;
    }

    public void setUsername(String username) {
        if (username == null) {
            throw new NullPointerException();
        }
        _username = username;
    }

    public void setPassword(String password) {
        if (password == null) {
            throw new NullPointerException();
        }
        _password = password;
    }

    public void setSender(String sender) {
        if (sender == null) {
            throw new NullPointerException();
        }
        _sender = sender;
    }

    /**
     * Only indexes 0 to 3 are accepted, and the checks run before any write, so a rejected call
     * leaves the slots unchanged.
     */
    public void setReceiverByIndex(String receiver, int index) {
        if (receiver == null) {
            throw new NullPointerException();
        }
        if (index < 0 || index > NUMBEROFRECEIVERS - 1) {
            throw new InvalidParameterException();
        }
        _receivers[index] = receiver;
    }

    public void setSendIp(boolean sendIp) {
        _sendIp = sendIp;
    }


    public boolean getSmtpUse() {
        return _useSmtp;
    }

    public String getServer() {
        return _server;
    }

    public int getPort() {
        return _port;
    }

    public int getEncType() {
        return _encType;
    }

    public boolean getAuthUse() {
        return _useAuth;
    }

    public String getUsername() {
        return _username;
    }

    public String getPassword() {
        return _password;
    }

    public String getSender() {
        return _sender;
    }

    /**
     * Uses the same 0 to 3 bound as the setter, and throws InvalidParameterException outside it.
     */
    public String getReceiverByIndex(int index) {
        if (index < 0 || index > NUMBEROFRECEIVERS - 1) {
            throw new InvalidParameterException();
        }
        return _receivers[index];
    }

    public boolean getSendIp() {
        return _sendIp;
    }

}
