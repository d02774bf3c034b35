/*
 * Holds a camera alarm configuration and converts it to and from an object stream as a flat run of
 * name/value pairs. The configuration covers motion and sound detection, schedule, external alarm
 * levels, mail/FTP/HTTP sending, recording, motion sections, push, login failure, inhibition and
 * PIR. encode writes one pair per field in a fixed order. The nested Schedule and MotionSections
 * objects are written right after a marker pair whose value is null, and an empty pair closes the
 * run. The stream constructor starts from defaults, reads pairs until one has no data, and assigns
 * each by name. Every instance field carries Gson's @Expose, so Gson set to honour only exposed
 * fields still serialises all of them.
 */
package com.zentaro.ipcviewer.common.model;

import com.google.gson.annotations.Expose;
import com.zentaro.ipcviewer.common.compat.NameValuePair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Plain mutable holder with no synchronisation, so an instance shared between threads needs
 * outside locking.
 */
public class AlarmSettings {

    /**
     * Each KEY_ string is the name encode writes beside its field and the stream constructor
     * matches in its switch; both sides use the same constant, so renaming one makes pairs from
     * older streams fall into the default branch and leaves that field at its default.
     */
    private static final String KEY_USEMOTION = "alarmUseMotion";
    @Expose
    private boolean _useMotion;
    private static final String KEY_MOTIONSENSITIVITY = "alarmSensitivity";
    /**
     * Stored and streamed as given; nothing in this class limits its range, so 0 (the default) and
     * negative values pass through unchanged.
     */
    @Expose
    private int _motionSensitivity;
    private static final String KEY_USESCHEDULE = "alarmUseSchedule";
    @Expose
    private boolean _useSchedule;
    private static final String KEY_SCHEDULE = "alarmSchedule";
    /**
     * Kept non-null by both object constructors and setSchedule, which encode depends on when it
     * calls _schedule.encode.
     */
    @Expose
    private Schedule _schedule;
    private static final String KEY_USEEXTERNALARM = "alarmExternAlarm";
    @Expose
    private boolean _useExternAlarm;
    private static final String KEY_EXTERNLEVEL = "alarmExternLevel";
    @Expose
    private boolean _externLevel;
    private static final String KEY_USESIGNALEXTERNALARM = "alarmSignalExternAlarm";
    @Expose
    private boolean _useSignalExternAlarm;
    private static final String KEY_SIGNALEXTERNLEVEL = "alarmSignalExternLevel";
    @Expose
    private boolean _signalExternLevel;
    private static final String KEY_USESENDINGTOMAIL = "alarmUseSendingToMail";
    @Expose
    private boolean _useSendingToMail;
    private static final String KEY_USESENDINGTOFTP = "alarmUseSendingToFtp";
    @Expose
    private boolean _useSendingToFtp;
    private static final String KEY_SENDINGFTPINTERVAL = "alarmSendingFtpInterval";
    @Expose
    private int _sendingFtpInterval;
    private static final String KEY_USESENDINGTOHTTP = "alarmUseSendingToHttp";
    @Expose
    private boolean _useSendingToHttp;
    private static final String KEY_HTTPURL = "alarmHttpUrl";
    /**
     * Defaults to the empty string rather than null because encode passes it straight into a pair,
     * and the full constructor and setHttpUrl both reject null.
     */
    @Expose
    private String _httpUrl;
    private static final String KEY_USERECORDER = "alarmUseRecorder";
    @Expose
    private boolean _useRecorder;
    private static final String KEY_RECORDERDURATION = "alarmRecorderDuration";
    @Expose
    private int _recorderDuration;
    private static final String KEY_USEMOTIONSECTION = "alarmUseMotionSection";
    @Expose
    private boolean _useMotionSection;
    private static final String KEY_MOTIONSECTIONFLAGS = "alarmMotionSectionFlags";
    /**
     * Written as a nested block after the KEY_MOTIONSECTIONFLAGS marker pair, not as a pair value.
     */
    @Expose
    private MotionSections _motionSections;
    private static final String KEY_USESOUND = "alarmSound";
    @Expose
    private boolean _useSound;
    private static final String KEY_SOUNDSENSITIVITY = "alarmSoundSensitivity";
    @Expose
    private int _soundSensitivity;
    private static final String KEY_PUSHSUPPORTED = "alarmPushSupported";
    /**
     * Streamed under the key alarmPushSupported and reached through getFw164Supported and
     * setFw164Supported.
     */
    @Expose
    private boolean _fw164;
    private static final String KEY_PUSHLINKAGE = "alarmPush";
    @Expose
    private boolean _usePush;
    private static final String KEY_FW166 = "FirmWare166Supported";
    /**
     * Its key, FirmWare166Supported, is the one name without the alarm prefix, so it must stay
     * exactly as is to match streams already written.
     */
    @Expose
    private boolean _fw166;
    private static final String KEY_MOTIONCOMPENSATION = "alarmMotionCompensation";
    @Expose
    private boolean _useMotionCompensation;
    private static final String KEY_LOGINFAILURE = "alarmLoginFailure";
    @Expose
    private boolean _useLoginFailure;
    private static final String KEY_INHIBITION = "alarmInhibition";
    /**
     * Streamed as a decimal string; the reader parses it with Integer.parseInt.
     */
    @Expose
    private int _inhibition;

    @Expose
    private boolean _usePir;

    /**
     * Declared after its field but used the same way as the other keys, by both encode and the
     * stream reader.
     */
    private static final String KEY_USEPIR = "alarmPir";

    /**
     * Every flag false, every number 0, URL empty, and fresh Schedule and MotionSections objects,
     * so no reference field starts null; the stream constructor runs this first so keys absent
     * from a stream keep these values.
     */
    public AlarmSettings() {
        this._useMotion = false;
        this._motionSensitivity = 0;
        this._useSchedule = false;
        this._schedule = new Schedule();
        this._useExternAlarm = false;
        this._externLevel = false;
        this._useSignalExternAlarm = false;
        this._signalExternLevel = false;
        this._useSendingToMail = false;
        this._useSendingToFtp = false;
        this._sendingFtpInterval = 0;
        this._useSendingToHttp = false;
        this._httpUrl = "";
        this._useRecorder = false;
        this._recorderDuration = 0;
        this._useMotionSection = false;
        this._motionSections = new MotionSections();
        this._fw164 = false;
        this._useSound = false;
        this._soundSensitivity = 0;
        this._usePush = false;
        this._fw166 = false;
        this._useMotionCompensation = false;
        this._useLoginFailure = false;
        this._inhibition = 0;
        this._usePir = false;
    }

    public AlarmSettings(final boolean useMotion,
                         final int motionSensitivity,
                         final boolean useSchedule,
                         final Schedule schedule,
                         final boolean useExternAlarm,
                         final boolean externLevel,
                         final boolean useSignalExternAlarm,
                         final boolean signalExternLevel,
                         final boolean useSendingToMail,
                         final boolean useSendingToFtp,
                         final int sendingFtpInterval,
                         final boolean useSendingToHttp,
                         final String httpUrl,
                         final boolean useRecorder,
                         final int recorderDuration,
                         final boolean useMotionSection,
                         final MotionSections motionSections,
                         final boolean fw164,
                         final boolean useSound,
                         final int soundSensitivity,
                         final boolean usePush,
                         final boolean fw166,
                         final boolean useMotionCompensation,
                         final boolean useLoginFailure,
                         final int inhibition,
                         final boolean usePir) {
        super();
        // All three reference arguments are checked before any field is assigned, so a rejected
        // call leaves no half-built object behind; the objects passed in are stored by reference,
        // not copied.
        if (schedule == null || httpUrl == null || motionSections == null) {
            throw new NullPointerException();
        }
        this._useMotion = useMotion;
        this._motionSensitivity = motionSensitivity;
        this._useSchedule = useSchedule;
        this._schedule = schedule;
        this._useExternAlarm = useExternAlarm;
        this._externLevel = externLevel;
        this._useSignalExternAlarm = useSignalExternAlarm;
        this._signalExternLevel = signalExternLevel;
        this._useSendingToMail = useSendingToMail;
        this._useSendingToFtp = useSendingToFtp;
        this._sendingFtpInterval = sendingFtpInterval;
        this._useSendingToHttp = useSendingToHttp;
        this._httpUrl = httpUrl;
        this._useRecorder = useRecorder;
        this._recorderDuration = recorderDuration;
        this._useMotionSection = useMotionSection;
        this._motionSections = motionSections;
        this._useSound = useSound;
        this._soundSensitivity = soundSensitivity;
        this._fw164 = fw164;
        this._usePush = usePush;
        this._fw166 = fw166;
        this._useMotionCompensation = useMotionCompensation;
        this._useLoginFailure = useLoginFailure;
        this._inhibition = inhibition;
        this._usePir = usePir;
    }

    /**
     * Keys may arrive in any order and a repeated key overwrites the earlier value. A non-numeric
     * value for an int field makes Integer.parseInt throw NumberFormatException, which escapes
     * unchecked rather than as IOException.
     */
    public AlarmSettings(final ObjectInputStream is) throws IOException {
        // Must come first so that any field whose key is missing from the stream still holds a
        // default value.
        this();
        if (is == null) {
            throw new NullPointerException();
        }
        // Starts true so the loop reads at least one pair; an empty stream section therefore still
        // consumes the terminator.
        boolean hasData = true;
        while (hasData) {
            // Each iteration reads exactly one pair from the stream; nested objects are read
            // inside the switch from the same stream, so the stream position stays in step with
            // encode.
            NameValuePair nv = new NameValuePair(is);
            hasData = nv.hasData();
            // The terminating pair reports no data and is not dispatched, which ends the loop
            // after this pass.
            if (hasData) {
                switch (nv.getName()) {
                    case KEY_USEMOTION:
                        // Boolean.parseBoolean gives true only for "true" in any letter case;
                        // "TRUE" reads as true, while "1", "yes" or an empty value read as false.
                        this._useMotion = Boolean.parseBoolean(nv.getValue());
                        break;
                    case KEY_MOTIONSENSITIVITY:
                        // Example: a stored value of "15" sets 15, while "" or "fifteen" throws
                        // NumberFormatException.
                        this._motionSensitivity = Integer.parseInt(nv.getValue());
                        break;
                    case KEY_USESCHEDULE:
                        this._useSchedule = Boolean.parseBoolean(nv.getValue());
                        break;
                    case KEY_SCHEDULE:
                        // The marker pair's own value is ignored; the Schedule's contents follow
                        // it directly in the stream and are read here before the next pair.
                        this._schedule = new Schedule(is);
                        break;
                    case KEY_USEEXTERNALARM:
                        this._useExternAlarm = Boolean.parseBoolean(nv.getValue());
                        break;
                    case KEY_EXTERNLEVEL:
                        this._externLevel = Boolean.parseBoolean(nv.getValue());
                        break;
                    case KEY_USESIGNALEXTERNALARM:
                        this._useSignalExternAlarm = Boolean.parseBoolean(nv.getValue());
                        break;
                    case KEY_SIGNALEXTERNLEVEL:
                        this._signalExternLevel = Boolean.parseBoolean(nv.getValue());
                        break;
                    case KEY_USESENDINGTOMAIL:
                        this._useSendingToMail = Boolean.parseBoolean(nv.getValue());
                        break;
                    case KEY_USESENDINGTOFTP:
                        this._useSendingToFtp = Boolean.parseBoolean(nv.getValue());
                        break;
                    case KEY_SENDINGFTPINTERVAL:
                        this._sendingFtpInterval = Integer.parseInt(nv.getValue());
                        break;
                    case KEY_USESENDINGTOHTTP:
                        this._useSendingToHttp = Boolean.parseBoolean(nv.getValue());
                        break;
                    case KEY_HTTPURL:
                        this._httpUrl = nv.getValue();
                        break;
                    case KEY_USERECORDER:
                        this._useRecorder = Boolean.parseBoolean(nv.getValue());
                        break;
                    case KEY_RECORDERDURATION:
                        this._recorderDuration = Integer.parseInt(nv.getValue());
                        break;
                    case KEY_USEMOTIONSECTION:
                        this._useMotionSection = Boolean.parseBoolean(nv.getValue());
                        break;
                    case KEY_MOTIONSECTIONFLAGS:
                        // Same marker pattern as the schedule: the MotionSections data is read
                        // from the stream immediately after this pair.
                        this._motionSections = new MotionSections(is);
                        break;
                    case KEY_USESOUND:
                        this._useSound = Boolean.parseBoolean(nv.getValue());
                        break;
                    case KEY_SOUNDSENSITIVITY:
                        this._soundSensitivity = Integer.parseInt(nv.getValue());
                        break;
                    case KEY_PUSHSUPPORTED:
                        this._fw164 = Boolean.parseBoolean(nv.getValue());
                        break;
                    case KEY_PUSHLINKAGE:
                        this._usePush = Boolean.parseBoolean(nv.getValue());
                        break;
                    case KEY_FW166:
                        this._fw166 = Boolean.parseBoolean(nv.getValue());
                        break;
                    case KEY_MOTIONCOMPENSATION:
                        this._useMotionCompensation = Boolean.parseBoolean(nv.getValue());
                        break;
                    case KEY_LOGINFAILURE:
                        this._useLoginFailure = Boolean.parseBoolean(nv.getValue());
                        break;
                    case KEY_INHIBITION:
                        this._inhibition = Integer.parseInt(nv.getValue());
                        break;
                    case KEY_USEPIR:
                        this._usePir = Boolean.parseBoolean(nv.getValue());
                        break;
                    // Unknown names are skipped with their value already consumed, so newer keys
                    // do not stop older readers.
                    default:
                }
            }
        }
    }

    /**
     * The write order matches the field order, but the reader does not depend on it apart from
     * each nested block following its marker; the final empty pair must stay last because it is
     * what ends the reading loop.
     */
    public void encode(final ObjectOutputStream os) throws IOException {
        if (os == null) {
            throw new NullPointerException();
        }
        new NameValuePair(KEY_USEMOTION, Boolean.toString(this._useMotion)).encode(os);
        new NameValuePair(KEY_MOTIONSENSITIVITY, Integer.toString(this._motionSensitivity)).encode(os);
        new NameValuePair(KEY_USESCHEDULE, Boolean.toString(this._useSchedule)).encode(os);
        // A null value marks that the Schedule's own encoding comes next, so these two calls must
        // stay together and in this order.
        new NameValuePair(KEY_SCHEDULE, null).encode(os);
        this._schedule.encode(os);
        new NameValuePair(KEY_USEEXTERNALARM, Boolean.toString(this._useExternAlarm)).encode(os);
        new NameValuePair(KEY_EXTERNLEVEL, Boolean.toString(this._externLevel)).encode(os);
        new NameValuePair(KEY_USESIGNALEXTERNALARM, Boolean.toString(this._useSignalExternAlarm)).encode(os);
        new NameValuePair(KEY_SIGNALEXTERNLEVEL, Boolean.toString(this._signalExternLevel)).encode(os);
        new NameValuePair(KEY_USESENDINGTOMAIL, Boolean.toString(this._useSendingToMail)).encode(os);
        new NameValuePair(KEY_USESENDINGTOFTP, Boolean.toString(this._useSendingToFtp)).encode(os);
        new NameValuePair(KEY_SENDINGFTPINTERVAL, Integer.toString(this._sendingFtpInterval)).encode(os);
        new NameValuePair(KEY_USESENDINGTOHTTP, Boolean.toString(this._useSendingToHttp)).encode(os);
        // Written raw; it is the only string field and needs no conversion.
        new NameValuePair(KEY_HTTPURL, this._httpUrl).encode(os);
        new NameValuePair(KEY_USERECORDER, Boolean.toString(this._useRecorder)).encode(os);
        new NameValuePair(KEY_RECORDERDURATION, Integer.toString(this._recorderDuration)).encode(os);
        new NameValuePair(KEY_USEMOTIONSECTION, Boolean.toString(this._useMotionSection)).encode(os);
        // Marker for the nested MotionSections block written on the next line, paired the same way
        // as the schedule.
        new NameValuePair(KEY_MOTIONSECTIONFLAGS, null).encode(os);
        this._motionSections.encode(os);
        new NameValuePair(KEY_USESOUND, Boolean.toString(this._useSound)).encode(os);
        new NameValuePair(KEY_SOUNDSENSITIVITY, Integer.toString(this._soundSensitivity)).encode(os);
        // _fw164 is written under the alarmPushSupported name, matching the reader's
        // KEY_PUSHSUPPORTED case.
        new NameValuePair(KEY_PUSHSUPPORTED, Boolean.toString(this._fw164)).encode(os);
        new NameValuePair(KEY_PUSHLINKAGE, Boolean.toString(this._usePush)).encode(os);
        new NameValuePair(KEY_FW166, Boolean.toString(this._fw166)).encode(os);
        new NameValuePair(KEY_MOTIONCOMPENSATION, Boolean.toString(this._useMotionCompensation)).encode(os);
        new NameValuePair(KEY_LOGINFAILURE, Boolean.toString(this._useLoginFailure)).encode(os);
        new NameValuePair(KEY_INHIBITION, Integer.toString(this._inhibition)).encode(os);
        new NameValuePair(KEY_USEPIR, Boolean.toString(this._usePir)).encode(os);
        // The no-argument pair is the terminator; without it the stream constructor would keep
        // reading past this object's data.
        new NameValuePair().encode(os);
    }

    public void setUseMotion(final boolean useMotion) {
        this._useMotion = useMotion;
    }

    public void setMotionSensitivity(final int motionSensitivity) {
        this._motionSensitivity = motionSensitivity;
    }

    public void setUseSchedule(final boolean useSchedule) {
        this._useSchedule = useSchedule;
    }

    /**
     * Rejects null so that _schedule stays non-null for encode.
     */
    public void setSchedule(final Schedule schedule) {
        if (schedule == null) {
            throw new NullPointerException();
        }
        this._schedule = schedule;
    }

    public void setUseExternAlarm(final boolean useExternAlarm) {
        this._useExternAlarm = useExternAlarm;
    }

    public void setExternLevel(final boolean externLevel) {
        this._externLevel = externLevel;
    }

    public void setUseSignalExternAlarm(final boolean useSignalExternAlarm) {
        this._useSignalExternAlarm = useSignalExternAlarm;
    }

    public void setSignalExternLevel(final boolean signalExternLevel) {
        this._signalExternLevel = signalExternLevel;
    }

    public void setUseSendingToMail(final boolean useSendingToMail) {
        this._useSendingToMail = useSendingToMail;
    }

    public void setUseSendingToFtp(final boolean useSendingToFtp) {
        this._useSendingToFtp = useSendingToFtp;
    }

    public void setSendingFtpInterval(final int sendingFtpInterval) {
        this._sendingFtpInterval = sendingFtpInterval;
    }

    /**
     * Sets the HTTP sending flag that getUseSendingToHttp returns, despite the shorter method
     * name.
     */
    public void setUseSendingHttp(final boolean useSendingToHttp) {
        this._useSendingToHttp = useSendingToHttp;
    }

    /**
     * Rejects null so that encode always has a string to write for the URL pair.
     */
    public void setHttpUrl(final String httpUrl) {
        if (httpUrl == null) {
            throw new NullPointerException();
        }
        this._httpUrl = httpUrl;
    }

    public void setUseRecorder(final boolean useRecorder) {
        this._useRecorder = useRecorder;
    }

    public void setRecorderDuration(final int recorderDuration) {
        this._recorderDuration = recorderDuration;
    }

    public boolean getUseMotion() {
        return this._useMotion;
    }

    public int getMotionSensitivity() {
        return this._motionSensitivity;
    }

    public boolean getUseSchedule() {
        return this._useSchedule;
    }

    /**
     * Returns the stored object itself, so changes made through it show up in this instance and in
     * the next encode.
     */
    public Schedule getSchedule() {
        return this._schedule;
    }

    public boolean getUseExternAlarm() {
        return this._useExternAlarm;
    }

    public boolean getExternLevel() {
        return this._externLevel;
    }

    public boolean getUseSignalExternAlarm() {
        return this._useSignalExternAlarm;
    }

    public boolean getSignalExternLevel() {
        return this._signalExternLevel;
    }

    public boolean getUseSendingToMail() {
        return this._useSendingToMail;
    }

    public boolean getUseSendingToFtp() {
        return this._useSendingToFtp;
    }

    public int getSendingFtpInterval() {
        return this._sendingFtpInterval;
    }

    public boolean getUseSendingToHttp() {
        return this._useSendingToHttp;
    }

    public String getHttpUrl() {
        return this._httpUrl;
    }

    public boolean getUseRecorder() {
        return this._useRecorder;
    }

    public int getRecorderDuration() {
        return this._recorderDuration;
    }

    public void setUseMotionSection(final boolean useMotionSection) {
        this._useMotionSection = useMotionSection;
    }

    /**
     * Stores the reference as given, without the null check that setSchedule performs.
     */
    public void setMotionSections(final MotionSections motionSections) {
        this._motionSections = motionSections;
    }

    public void setUseSound(final boolean useSound) {
        this._useSound = useSound;
    }

    public void setSoundSensitivity(final int soundSensitivity) {
        this._soundSensitivity = soundSensitivity;
    }

    /**
     * Controls the value streamed under alarmPushSupported.
     */
    public void setFw164Supported(final boolean fw164) {
        this._fw164 = fw164;
    }

    public void setUsePush(final boolean usePush) {
        this._usePush = usePush;
    }

    public boolean getUseMotionSection() {
        return this._useMotionSection;
    }

    /**
     * Returns the stored object itself; edits through it affect this instance directly.
     */
    public MotionSections getMotionSections() {
        return this._motionSections;
    }

    public boolean getUseSound() {
        return this._useSound;
    }

    public int getSoundSensitivity() {
        return this._soundSensitivity;
    }

    public boolean getFw164Supported() {
        return this._fw164;
    }

    public boolean getUsePush() {
        return this._usePush;
    }

    public boolean getFw166Supported() {
        return this._fw166;
    }

    public void setFw166Supported(final boolean fw166) {
        this._fw166 = fw166;
    }

    public boolean getUseMotionCompensation() {
        return _useMotionCompensation;
    }

    public void setUseMotionCompensation(final boolean useMotionCompensation) {
        this._useMotionCompensation = useMotionCompensation;
    }

    public boolean getUseLoginFailure() {
        return _useLoginFailure;
    }

    public void setUseLoginFailure(final boolean useLoginFailure) {
        this._useLoginFailure = useLoginFailure;
    }

    public int getInhibition() {
        return _inhibition;
    }

    /**
     * Stored as given with no range check, and streamed as a decimal string.
     */
    public void setInhibition(final int inhibition) {
        this._inhibition = inhibition;
    }

    public void setUsePir(final boolean usePir) {
        this._usePir = usePir;
    }

    public boolean getUsePir() {
        return _usePir;
    }
}
