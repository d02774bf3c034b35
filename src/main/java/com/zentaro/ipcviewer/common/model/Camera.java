/*
 * Holds one camera's connection, login, contact, push and settings data, and writes it to or
 * rebuilds it from an ObjectOutputStream/ObjectInputStream as a flat run of name/value pairs.
 * encode writes the simple fields as pairs, writes each nested object as a header pair followed by
 * that object's own pair record, and ends with an empty pair. The stream constructor reads pairs
 * until one reports no data. On a nested header it hands the same stream to that type's stream
 * constructor, which reads the nested record up to its own end marker before this loop goes on. A
 * last-taken snapshot bitmap and its time are kept only in memory.
 */
package com.zentaro.ipcviewer.common.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.gson.annotations.Expose;
import com.zentaro.ipcviewer.common.compat.NameValuePair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class Camera {

    /**
     * These strings are the names written to and matched in the stream, so renaming one makes
     * records written under the old name fall through the reading switch and be skipped.
     * KEY_LASTCHECK carries the _pushLastCheck field.
     */
    @Expose
    private static final String KEY_NAME = "name";
    @Expose
    private static final String KEY_AUTHUSERNAME = "authUsername";
    @Expose
    private static final String KEY_AUTHPASSWORD = "authPassword";
    @Expose
    private static final String KEY_MODE = "mode";
    @Expose
    private static final String KEY_MANUALHOST = "manualHost";
    @Expose
    private static final String KEY_MANUALPORT = "manualPort";
    @Expose
    private static final String KEY_DYNAMICDOMAIN = "dynamicDomain";
    @Expose
    private static final String KEY_MEGRACLOUDENDPOINT = "megraCloudEndpoint";
    @Expose
    private static final String KEY_MEGRACLOUDCLASS = "megraCloudClass";
    @Expose
    private static final String KEY_RESOLUTION = "resolution";
    @Expose
    private static final String KEY_CONTACT = "contact";
    @Expose
    private static final String KEY_IMAGESETTINGS = "imageSettings";
    @Expose
    private static final String KEY_ALARMSETTINGS = "alarmSettings";
    @Expose
    private static final String KEY_FTPSETTINGS = "ftpSettings";
    @Expose
    private static final String KEY_MAILSETTINGS = "mailSettings";
    @Expose
    private static final String KEY_DATESETTINGS = "dateSettings";
    @Expose
    private static final String KEY_HEADSETTINGS = "headSettings";
    @Expose
    private static final String KEY_CACHEIDENTIFIER = "cacheIdentifier";
    @Expose
    private static final String KEY_PUSHDEVICEID = "pushDeviceId";
    @Expose
    private static final String KEY_PUSHTOPIC = "pushTopic";
    @Expose
    private static final String KEY_PUSHAUTHENTICATORSUBSCRIPTION = "pushAuthenticatorSubscription";
    @Expose
    private static final String KEY_LASTCHECK = "lastCheck";
    @Expose
    private static final String KEY_MISSINGCONTROLHEAD = "missingControlHead";

    /**
     * Defaults stay in place whenever a stored record lacks the matching key: null strings and
     * zero numbers.
     */
    @Expose
    private String _name = null;
    @Expose
    private String _authUsername = null;
    @Expose
    private String _authPassword = null;
    @Expose
    private int _mode = 0;
    @Expose
    private String _manualHost = null;
    @Expose
    private int _manualPort = 0;
    @Expose
    private String _dynamicDomain = null;
    @Expose
    private String _megraCloudEndpoint = null;
    @Expose
    private String _megraCloudClass = null;
    @Expose
    private int _resolution = 0;

    /**
     * Each entry is written as its own nested record under a repeated KEY_CONTACT header, and
     * reading appends one entry per header, so order and duplicates survive a round trip.
     */
    @Expose
    private ArrayList<Contact> _contacts = new ArrayList<>();

    private Bitmap _snapshot = null;
    private long _snapshotDate = 0;

    /**
     * The settings objects start out constructed, so encode can call encode on each of them even
     * when a record read from a stream never named them. The setters below reject null to keep
     * that true.
     */
    @Expose
    private ImageSettings _imageSettings = new ImageSettings();
    @Expose
    private AlarmSettings _alarmSettings = new AlarmSettings();
    @Expose
    private FtpSettings _ftpSettings = new FtpSettings();
    @Expose
    private MailSettings _mailSettings = new MailSettings();
    @Expose
    private DateSettings _dateSettings = new DateSettings();
    @Expose
    private HeadSettings _headSettings = new HeadSettings();

    @Expose
    private String _cacheIdentifier = null;

    @Expose
    private String _pushDeviceId = null;
    @Expose
    private String _pushTopic = null;
    @Expose
    private String _pushAuthenticatorSubscription = null;
    @Expose
    private long _pushLastCheck = 0L;
    @Expose
    private boolean _isWidgetCamera = false;
    @Expose
    private boolean _isOffline = false;
    @Expose
    private int _snapshotCount = 0;

    @Expose
    private int _missingControlHead = 0;

    public Camera()
    {

    }

    /**
     * Pairs may come in any order. A name that matches no case is ignored, and only that one pair
     * is consumed.
     */
    public Camera(ObjectInputStream inputStream) throws IOException
    {
        this();

        if (inputStream == null) throw new NullPointerException();

        while (true) {
            NameValuePair nameValuePair = new NameValuePair(inputStream);

            // An empty pair ends this record, like the one encode writes last. Without this check
            // the loop would read into whatever follows in the stream.
            if (!nameValuePair.hasData()) break;

            switch (nameValuePair.getName()) {
                case KEY_NAME:
                    _name = nameValuePair.getValue();
                    break;
                case KEY_AUTHUSERNAME:
                    _authUsername = nameValuePair.getValue();
                    break;
                case KEY_AUTHPASSWORD:
                    _authPassword = nameValuePair.getValue();
                    break;
                case KEY_MODE:
                    // Integer.parseInt throws NumberFormatException for a non-numeric or null
                    // value. That exception is unchecked and leaves the constructor, just as an
                    // IOException would.
                    _mode = Integer.parseInt(nameValuePair.getValue());
                    break;
                case KEY_MANUALHOST:
                    _manualHost = nameValuePair.getValue();
                    break;
                case KEY_MANUALPORT:
                    _manualPort = Integer.parseInt(nameValuePair.getValue());
                    break;
                case KEY_DYNAMICDOMAIN:
                    _dynamicDomain = nameValuePair.getValue();
                    break;
                case KEY_MEGRACLOUDENDPOINT:
                    _megraCloudEndpoint = nameValuePair.getValue();
                    break;
                case KEY_MEGRACLOUDCLASS:
                    _megraCloudClass = nameValuePair.getValue();
                    break;
                case KEY_RESOLUTION:
                    _resolution = Integer.parseInt(nameValuePair.getValue());
                    break;
                case KEY_CONTACT:
                    // The Contact constructor reads the following pairs up to the contact's own
                    // end marker, so when it returns, the next pair read here belongs to the
                    // camera again.
                    _contacts.add(new Contact(inputStream));
                    break;
                case KEY_IMAGESETTINGS:
                    // A repeated settings header replaces the earlier object, so the last one in
                    // the stream wins.
                    _imageSettings = new ImageSettings(inputStream);
                    break;
                case KEY_ALARMSETTINGS:
                    _alarmSettings = new AlarmSettings(inputStream);
                    break;
                case KEY_FTPSETTINGS:
                    _ftpSettings = new FtpSettings(inputStream);
                    break;
                case KEY_MAILSETTINGS:
                    _mailSettings = new MailSettings(inputStream);
                    break;
                case KEY_DATESETTINGS:
                    _dateSettings = new DateSettings(inputStream);
                    break;
                case KEY_HEADSETTINGS:
                    _headSettings = new HeadSettings(inputStream);
                    break;
                case KEY_CACHEIDENTIFIER:
                    _cacheIdentifier = nameValuePair.getValue();
                    break;
                case KEY_PUSHDEVICEID:
                    _pushDeviceId = nameValuePair.getValue();
                    break;
                case KEY_PUSHTOPIC:
                    _pushTopic = nameValuePair.getValue();
                    break;
                case KEY_PUSHAUTHENTICATORSUBSCRIPTION:
                    _pushAuthenticatorSubscription = nameValuePair.getValue();
                    break;
                case KEY_LASTCHECK:
                    // A value that is not a valid long, such as "12.5", throws
                    // NumberFormatException here.
                    _pushLastCheck = Long.parseLong(nameValuePair.getValue());
                    break;
                case KEY_MISSINGCONTROLHEAD:
                    _missingControlHead = Integer.parseInt(nameValuePair.getValue());
            }
        }
    }

    /**
     * Pairs are written in a fixed order. The reader does not depend on that order, except that
     * each nested header must be followed directly by its sub-record.
     */
    public void encode(ObjectOutputStream outputStream) throws IOException
    {
        if (outputStream == null) throw new NullPointerException();

        new NameValuePair(KEY_NAME, _name).encode(outputStream);
        new NameValuePair(KEY_AUTHUSERNAME, _authUsername).encode(outputStream);
        new NameValuePair(KEY_AUTHPASSWORD, _authPassword).encode(outputStream);
        new NameValuePair(KEY_MODE, Integer.toString(_mode)).encode(outputStream);
        new NameValuePair(KEY_MANUALHOST, _manualHost).encode(outputStream);
        new NameValuePair(KEY_MANUALPORT, Integer.toString(_manualPort)).encode(outputStream);
        new NameValuePair(KEY_DYNAMICDOMAIN, _dynamicDomain).encode(outputStream);
        new NameValuePair(KEY_MEGRACLOUDENDPOINT, _megraCloudEndpoint).encode(outputStream);
        new NameValuePair(KEY_MEGRACLOUDCLASS, _megraCloudClass).encode(outputStream);
        new NameValuePair(KEY_RESOLUTION, Integer.toString(_resolution)).encode(outputStream);

        // With no contacts, no KEY_CONTACT pair is written, and a reader leaves its list empty.
        for (Contact contact : _contacts) {
            // The header carries no value: it only tells the reader to parse a Contact record that
            // starts right after it.
            new NameValuePair(KEY_CONTACT, null).encode(outputStream);

            contact.encode(outputStream);
        }

        new NameValuePair(KEY_IMAGESETTINGS, null).encode(outputStream);
        _imageSettings.encode(outputStream);
        new NameValuePair(KEY_ALARMSETTINGS, null).encode(outputStream);
        _alarmSettings.encode(outputStream);
        new NameValuePair(KEY_FTPSETTINGS, null).encode(outputStream);
        _ftpSettings.encode(outputStream);
        new NameValuePair(KEY_MAILSETTINGS, null).encode(outputStream);
        _mailSettings.encode(outputStream);
        new NameValuePair(KEY_DATESETTINGS, null).encode(outputStream);
        _dateSettings.encode(outputStream);
        new NameValuePair(KEY_HEADSETTINGS, null).encode(outputStream);
        _headSettings.encode(outputStream);
        new NameValuePair(KEY_CACHEIDENTIFIER, _cacheIdentifier).encode(outputStream);

        new NameValuePair(KEY_PUSHDEVICEID, _pushDeviceId).encode(outputStream);
        new NameValuePair(KEY_PUSHTOPIC, _pushTopic).encode(outputStream);
        new NameValuePair(KEY_PUSHAUTHENTICATORSUBSCRIPTION, _pushAuthenticatorSubscription).encode(outputStream);
        new NameValuePair(KEY_LASTCHECK, Long.toString(_pushLastCheck)).encode(outputStream);
        new NameValuePair(KEY_MISSINGCONTROLHEAD, String.valueOf(_missingControlHead)).encode(outputStream);

        // Ends the camera record. A camera nested in a larger stream depends on this pair for the
        // reader to stop in the right place.
        new NameValuePair().encode(outputStream);
    }

    public String getName() { return _name; }
    public void setName(String name) { _name = name; }

    public String getAuthUsername() { return _authUsername; }
    public void setAuthUsername(String authUsername) { _authUsername = authUsername; }

    public String getAuthPassword() { return _authPassword; }
    public void setAuthPassword(String authPassword) { _authPassword = authPassword; }

    public int getMode() { return _mode; }
    public void setMode(int mode) { _mode = mode; }

    public String getManualHost() { return _manualHost; }
    public void setManualHost(String manualHost) { _manualHost = manualHost; }

    public int getManualPort() { return _manualPort; }
    public void setManualPort(int manualPort) { _manualPort = manualPort; }

    public String getDynamicDomain() { return _dynamicDomain; }
    public void setDynamicDomain(String dynamicDomain) { _dynamicDomain = dynamicDomain; }

    public String getMegraCloudEndpoint() { return _megraCloudEndpoint; }
    public void setMegraCloudEndpoint(String megraCloudEndpoint) { _megraCloudEndpoint = megraCloudEndpoint; }

    public String getMegraCloudClass() { return _megraCloudClass; }
    public int getResolution() { return _resolution; }
    public void setResolution(int resolution) { _resolution = resolution; }
    public void setMegraCloudClass(String megraCloudClass) { _megraCloudClass = megraCloudClass; }

    /**
     * Returns the internal list itself, so adding to or removing from it changes what encode
     * writes next.
     */
    public ArrayList<Contact> getContacts() { return _contacts; }

    /**
     * Draws the caller's bitmap into a new bitmap, so the stored snapshot has its own pixels.
     * Exceptions are swallowed, for example a null argument. If the copy fails, both the
     * previous snapshot and its date stay unchanged.
     */
    public void setSnapshot(Bitmap snapshot) {
        try {
            Bitmap copy = Bitmap.createBitmap(snapshot.getWidth(), snapshot.getHeight(), snapshot.getConfig());
            Canvas canvas = new Canvas(copy);
            canvas.drawBitmap(snapshot, 0, 0, null);
            _snapshot = copy;

            // The time is taken only after the copy succeeded, so a failed copy leaves an earlier
            // date in place.
            _snapshotDate =  Calendar.getInstance().getTimeInMillis();
        } catch (Exception e) {
        }
    }

    public Bitmap getSnapshot()
    {
        return _snapshot;
    }

    /**
     * Returns 0 until setSnapshot has succeeded once. The primitive field is boxed into a Long.
     */
    public Long getSnapshotDate()
    {
        return _snapshotDate;
    }

    public ImageSettings getImageSettings() { return _imageSettings; }
    public AlarmSettings getAlarmSettings() { return _alarmSettings; }
    public FtpSettings getFtpSettings() { return _ftpSettings; }
    public MailSettings getMailSettings() { return _mailSettings; }
    public DateSettings getDateSettings() { return _dateSettings; }
    public HeadSettings getHeadSettings() { return _headSettings; }

    public void setImageSettings(ImageSettings value) throws NullPointerException {
        // A null is rejected, because encode calls _imageSettings.encode without checking.
        if (value == null) throw new NullPointerException();

        _imageSettings = value;
    }

    public void setSettings( AlarmSettings alarmSettings, FtpSettings ftpSettings, MailSettings mailSettings, DateSettings dateSettings, HeadSettings headSettings) throws NullPointerException {
        // All five are checked before any is assigned, so one null argument leaves all five old
        // objects in place.
        if (alarmSettings == null || ftpSettings == null || mailSettings == null || dateSettings == null || headSettings == null) throw new NullPointerException();

        _alarmSettings = alarmSettings;
        _ftpSettings = ftpSettings;
        _mailSettings = mailSettings;
        _dateSettings = dateSettings;
        _headSettings = headSettings;
    }

    public void setCacheIdentifier(String cacheIdentifier) { _cacheIdentifier = cacheIdentifier; }
    public String getCacheIdentifier() { return _cacheIdentifier; }

    public String getPushDeviceId() { return _pushDeviceId; }
    public void setPushDeviceId(String pushDeviceId) { _pushDeviceId = pushDeviceId; }

    public String getPushTopic() { return _pushTopic; }
    public void setPushTopic(String pushTopic) { _pushTopic = pushTopic; }

    public String getPushAuthenticatorSubscription() { return _pushAuthenticatorSubscription; }
    public void setPushAuthenticatorSubscription(String pushAuthenticatorSubscription) { _pushAuthenticatorSubscription = pushAuthenticatorSubscription; }

    public long getPushLastCheck() { return _pushLastCheck; }
    public void setPushLastCheck(long pushLastCheck) { _pushLastCheck = pushLastCheck; }

    public boolean getIsWidgetCamera() { return _isWidgetCamera; }
    public void setIsWidgetCamera(boolean isWidgetCamera) { _isWidgetCamera = isWidgetCamera; }

    public boolean getIsOffline() { return _isOffline; }
    public void setIsOffline(boolean isOffline) { _isOffline = isOffline; }

    public int getSnapshotCount() { return _snapshotCount; }
    public void setSnapshotCount(int snapshotCount) { _snapshotCount = snapshotCount; }
    /**
     * Adds one per call. The count is not part of the encoded stream.
     */
    public void addSnapshotCount(){_snapshotCount++;}
    public void setMissingControlHead(int value){_missingControlHead = value;}
    public int getMissingControlHead(){return _missingControlHead;}
}
