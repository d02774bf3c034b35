/*
 * Parses a camera's parameter reply, text made of JavaScript-style named values, into alarm, FTP,
 * mail, date and head settings models plus two firmware flags. The HttpResponse constructor checks
 * for status 200 and an accepted content type, decodes the body as US-ASCII, then runs the five
 * extractors in order. Status becomes 2 only when all of them finish, and any exception from them
 * sets 5. A missing required key fails the whole parse, since its null value throws in equals or
 * Integer.parseInt, while some alarm and date keys are optional and fall back to defaults.
 */
package com.zentaro.ipcviewer.common.communications;

import com.zentaro.ipcviewer.common.compat.HttpResponse;
import com.zentaro.ipcviewer.common.model.AlarmSettings;
import com.zentaro.ipcviewer.common.model.DateSettings;
import com.zentaro.ipcviewer.common.model.FtpSettings;
import com.zentaro.ipcviewer.common.model.HeadSettings;
import com.zentaro.ipcviewer.common.model.MailSettings;
import com.zentaro.ipcviewer.common.model.MotionSections;
import com.zentaro.ipcviewer.common.model.Schedule;
import com.zentaro.ipcviewer.common.model.ScheduleDay;

import java.io.UnsupportedEncodingException;

public class ConnectionParamsResponse extends ConnectionBaseResponse {
	private AlarmSettings _alarmSettings;
	private FtpSettings _ftpSettings;
	private MailSettings _mailSettings;
	private DateSettings _dateSettings;
	private HeadSettings _headSettings;
	/**
	 * Set only by the presence of alarm_inhibition, whatever its value; _fw168 is set the same way
	 * by alarm_pir_armed.
	 */
	private boolean _fw167;
	private boolean _fw168;


	public ConnectionParamsResponse() {
		super();
		_alarmSettings = null;
		_ftpSettings = null;
		_mailSettings = null;
		_dateSettings = null;
		_headSettings = null;
		_fw167 = false;
		_fw168 = false;
	}

	/**
	 * Carries only a status; every model stays null and both flags stay false.
	 */
	public ConnectionParamsResponse(int status) {
		this();

		_status = status;
	}

	public ConnectionParamsResponse(HttpResponse response) {
		this();

		// A status code other than 200 gives status 5 without reading the body.
		if (!ConnectionSupport.validateStatusCode(response, 200)) {
			_status = 5;
		}
		else if (!ConnectionSupport.validateContentType(response, "text/plain") &&
				!ConnectionSupport.validateContentType(response, "text/javascript") &&
				!ConnectionSupport.validateContentType(response, "application/x-packed")) {
			// Any one of the three content types is accepted; any other gives status 5.
			_status = 5;
		}
		else {
			// US-ASCII is a charset every Java platform must support, so the empty-text fallback
			// is never expected to be used.
			String text = "";
			try {
				text = new String(response.getBody(), "us-ascii");
			}
			catch (UnsupportedEncodingException ex) {
				// intentionally empty
			}

			// Extractors run in this order, and the first exception stops the rest. Models
			// assigned before it stay set even though the status becomes 5, so callers should
			// check the status before reading them.
			try {
				// Extract parameters
				_alarmSettings = extractAlarmSettings(text);
				_ftpSettings = extractFtpSettings(text);
				_mailSettings = extractMailSettings(text);
				_dateSettings = extractDateSettings(text);
				_headSettings = extractHeadSettings(text);

				// Tested only after every extractor has succeeded, so a reply that fails to parse
				// leaves both flags false.
				if (ConnectionSupport.extractJavascriptValue(text, "alarm_inhibition") != null) {
					_fw167 = true;
				}
				if (ConnectionSupport.extractJavascriptValue(text, "alarm_pir_armed") != null) {
					_fw168 = true;
				}

				// Status 2 is reached only when all five extractors return without throwing.
				_status = 2;
			}
			catch (Exception ex) {
				_status = 5;
			}
		}
	}


	/**
	 * Every key read here is required. An absent key yields null, which throws
	 * NullPointerException on equals or NumberFormatException in Integer.parseInt, and the
	 * constructor turns either into status 5.
	 */
	private FtpSettings extractFtpSettings(String text) throws Exception {
		// Extract all FTP settings from the response
		String server = ConnectionSupport.extractJavascriptValue(text, "ftp_server");
		String username = ConnectionSupport.extractJavascriptValue(text, "ftp_username");
		String password = ConnectionSupport.extractJavascriptValue(text, "ftp_password");
		String directory = ConnectionSupport.extractJavascriptValue(text, "ftp_dir");
		String filename = ConnectionSupport.extractJavascriptValue(text, "ftp_filename");
		int[][] schTimes = new int[Schedule.NUMBEROFDAYS][Schedule.NUMBEROFINTSPERDAY];
		// Only the exact text "1" gives true; "0", "true" or any other value gives false.
		boolean enabled = ConnectionSupport.extractJavascriptValue(text, "ftp_enabled").equals("1") ? true : false;
		int port = Integer.parseInt(ConnectionSupport.extractJavascriptValue(text, "ftp_port"));
		int transferMode = Integer.parseInt(ConnectionSupport.extractJavascriptValue(text, "ftp_mode"));
		boolean timedEnabled = ConnectionSupport.extractJavascriptValue(text, "ftp_periodic_enabled").equals("1") ? true : false;
		int interval = Integer.parseInt(ConnectionSupport.extractJavascriptValue(text, "ftp_periodic_interval"));
		boolean timeControlEnabled =
				ConnectionSupport.extractJavascriptValue(text, "ftp_scheduler_enabled").equals("1") ? true : false;

		// For each slot i, reads one key per weekday into that day's row, e.g. i = 0 reads
		// ftp_scheduler_sun_0 into schTimes[ScheduleDay.SUN][0]; every one of the NUMBEROFDAYS ×
		// NUMBEROFINTSPERDAY keys must parse as an int.
		for (int i = 0; i < Schedule.NUMBEROFINTSPERDAY; i++) {
			schTimes[ScheduleDay.SUN][i] = Integer.parseInt(
					ConnectionSupport.extractJavascriptValue(text, "ftp_scheduler_sun_" + i));
			schTimes[ScheduleDay.MON][i] = Integer.parseInt(
					ConnectionSupport.extractJavascriptValue(text, "ftp_scheduler_mon_" + i));
			schTimes[ScheduleDay.TUE][i] = Integer.parseInt(
					ConnectionSupport.extractJavascriptValue(text, "ftp_scheduler_tue_" + i));
			schTimes[ScheduleDay.WED][i] = Integer.parseInt(
					ConnectionSupport.extractJavascriptValue(text, "ftp_scheduler_wed_" + i));
			schTimes[ScheduleDay.THU][i] = Integer.parseInt(
					ConnectionSupport.extractJavascriptValue(text, "ftp_scheduler_thu_" + i));
			schTimes[ScheduleDay.FRI][i] = Integer.parseInt(
					ConnectionSupport.extractJavascriptValue(text, "ftp_scheduler_fri_" + i));
			schTimes[ScheduleDay.SAT][i] = Integer.parseInt(
					ConnectionSupport.extractJavascriptValue(text, "ftp_scheduler_sat_" + i));
		}

		// The filename-enabled flag passed below is derived, not read: it is true only for a
		// non-empty filename.
		Schedule sch = new Schedule(schTimes);

		// Pack them into a model
		return new FtpSettings(enabled, server, port, directory, username, password, transferMode, timedEnabled,
				interval, !filename.equals("") ? true : false, filename, timeControlEnabled, sch);
	}

	/**
	 * The base alarm keys and schedule are required, while three later groups are optional and are
	 * gated by presence checks, each falling back to the defaults set before it.
	 */
	private AlarmSettings extractAlarmSettings(String text) throws Exception {
		// Extract all alarm settings from the response
		String httpURL = ConnectionSupport.extractJavascriptValue(text, "alarm_http_url");
		boolean md = ConnectionSupport.extractJavascriptValue(text, "alarm_motion_armed").equals("1") ? true : false;
		int mdSensitivity = Integer.parseInt(ConnectionSupport.extractJavascriptValue(text, "alarm_motion_sensitivity"));
		boolean xternal = ConnectionSupport.extractJavascriptValue(text, "alarm_input_armed").equals("1") ? true : false;
		boolean xternalLogic = ConnectionSupport.extractJavascriptValue(text, "alarm_input_level").equals("1") ? true : false;
		boolean externalOutput = ConnectionSupport.extractJavascriptValue(text, "alarm_output_linkage").equals("1") ? true : false;
		boolean externalOutputLogic = ConnectionSupport.extractJavascriptValue(text, "alarm_output_level").equals("1") ? true : false;
		boolean mail = ConnectionSupport.extractJavascriptValue(text, "alarm_mail_linkage").equals("1") ? true : false;
		boolean ftp = ConnectionSupport.extractJavascriptValue(text, "alarm_ftp_linkage").equals("1") ? true : false;
		int ftpDuration = Integer.parseInt(ConnectionSupport.extractJavascriptValue(text, "alarm_ftp_duration"));
		boolean http = ConnectionSupport.extractJavascriptValue(text, "alarm_http_linkage").equals("1") ? true : false;
		boolean sdcard = ConnectionSupport.extractJavascriptValue(text, "alarm_recorder_linkage").equals("1") ? true : false;
		int sdcardDuration = Integer.parseInt(ConnectionSupport.extractJavascriptValue(text, "alarm_recorder_duration"));
		boolean timeControlEnabled =
				ConnectionSupport.extractJavascriptValue(text, "alarm_scheduler_enabled").equals("1") ? true : false;

		// Same schedule layout as FTP, read from alarm_scheduler_<day>_<i> keys.
		int[][] schTimes = new int[Schedule.NUMBEROFDAYS][Schedule.NUMBEROFINTSPERDAY];
		for (int i = 0; i < Schedule.NUMBEROFINTSPERDAY; i++) {
			schTimes[ScheduleDay.SUN][i] = Integer.parseInt(
					ConnectionSupport.extractJavascriptValue(text, "alarm_scheduler_sun_" + i));
			schTimes[ScheduleDay.MON][i] = Integer.parseInt(
					ConnectionSupport.extractJavascriptValue(text, "alarm_scheduler_mon_" + i));
			schTimes[ScheduleDay.TUE][i] = Integer.parseInt(
					ConnectionSupport.extractJavascriptValue(text, "alarm_scheduler_tue_" + i));
			schTimes[ScheduleDay.WED][i] = Integer.parseInt(
					ConnectionSupport.extractJavascriptValue(text, "alarm_scheduler_wed_" + i));
			schTimes[ScheduleDay.THU][i] = Integer.parseInt(
					ConnectionSupport.extractJavascriptValue(text, "alarm_scheduler_thu_" + i));
			schTimes[ScheduleDay.FRI][i] = Integer.parseInt(
					ConnectionSupport.extractJavascriptValue(text, "alarm_scheduler_fri_" + i));
			schTimes[ScheduleDay.SAT][i] = Integer.parseInt(
					ConnectionSupport.extractJavascriptValue(text, "alarm_scheduler_sat_" + i));
		}

		Schedule timeControl = new Schedule(schTimes);

		// Defaults used when the optional groups are absent: all section rows 0, every flag false
		// and sensitivity 0.
		int[] sectionRows = new int[MotionSections.MOTIONSECTION_ROWS];
		boolean areaMotionEnabled = false;
		boolean soundPresent = false;
		boolean sound = false;
		int soundSensitivity = 0;
		boolean push = false;

		// alarm_push_linkage marks the whole sound, push and motion-section group; once it is
		// present every key in the group is required, so a reply with push linkage but no
		// alarm_sound_armed fails the parse.
		if (ConnectionSupport.extractJavascriptValue(text, "alarm_push_linkage") != null) {
			soundPresent = true;
			sound = ConnectionSupport.extractJavascriptValue(text, "alarm_sound_armed").equals("1") ? true : false;
			soundSensitivity = Integer.parseInt(ConnectionSupport.extractJavascriptValue(text, "alarm_sound_sensitivity"));
			push = ConnectionSupport.extractJavascriptValue(text, "alarm_push_linkage").equals("1") ? true : false;

			areaMotionEnabled = ConnectionSupport.extractJavascriptValue(text, "alarm_motion_section_enabled").equals("1") ? true : false;

			// Each of the MOTIONSECTION_ROWS rows is parsed as one int from
			// alarm_motion_section_row_<i>.
			for (int i = 0; i < MotionSections.MOTIONSECTION_ROWS; i++) {
				sectionRows[i] = Integer.parseInt(
						ConnectionSupport.extractJavascriptValue(text, "alarm_motion_section_row_" + i));
			}
		}

		boolean motionCompensationPresent = false;
		boolean motionCompensation = false;
		boolean loginFailure = false;

		// Both keys must be present; if only one is, the group is skipped and both values stay
		// false.
		if (ConnectionSupport.extractJavascriptValue(text, "alarm_motion_compensation") != null &&
				ConnectionSupport.extractJavascriptValue(text, "alarm_loginfailure_armed") != null) {
			motionCompensationPresent = true;
			motionCompensation = ConnectionSupport.extractJavascriptValue(text, "alarm_motion_compensation").equals("1") ? true : false;
			loginFailure = ConnectionSupport.extractJavascriptValue(text, "alarm_loginfailure_armed").equals("1") ? true : false;
		}

		// Built even when the section group is absent, in which case every row is 0.
		MotionSections areaMotion = new MotionSections(sectionRows);

		// Optional: 0 when the key is absent, but a present non-numeric value throws and fails the
		// parse.
		int inhibition = 0;
		String inhibitionStr = ConnectionSupport.extractJavascriptValue(text, "alarm_inhibition");
		if (inhibitionStr != null) {
			inhibition = Integer.parseInt(inhibitionStr);
		}

		// Optional: false when absent, otherwise true only for "1".
		boolean pir = false;
		if (ConnectionSupport.extractJavascriptValue(text, "alarm_pir_armed") != null) {
			pir = ConnectionSupport.extractJavascriptValue(text, "alarm_pir_armed").equals("1") ? true : false;
		}

		// Pack them into a model
		return new AlarmSettings(md, mdSensitivity, timeControlEnabled, timeControl, xternal, xternalLogic,
				externalOutput, externalOutputLogic, mail, ftp, ftpDuration, http, httpURL, sdcard, sdcardDuration,
				areaMotionEnabled, areaMotion, soundPresent, sound, soundSensitivity, push,
				motionCompensationPresent, motionCompensation, loginFailure, inhibition, pir);
	}

	/**
	 * Every mail key is required, including all four receivers.
	 */
	private MailSettings extractMailSettings(String text) {
		// Extract all mail settings from the response
		String server = ConnectionSupport.extractJavascriptValue(text, "mail_server");
		String username = ConnectionSupport.extractJavascriptValue(text, "mail_username");
		String password = ConnectionSupport.extractJavascriptValue(text, "mail_password");
		String sender = ConnectionSupport.extractJavascriptValue(text, "mail_sender");
		String receiver1 = ConnectionSupport.extractJavascriptValue(text, "mail_receiver1");
		String receiver2 = ConnectionSupport.extractJavascriptValue(text, "mail_receiver2");
		String receiver3 = ConnectionSupport.extractJavascriptValue(text, "mail_receiver3");
		String receiver4 = ConnectionSupport.extractJavascriptValue(text, "mail_receiver4");
		boolean enabled = ConnectionSupport.extractJavascriptValue(text, "mail_enabled").equals("1") ? true : false;
		int port = Integer.parseInt(ConnectionSupport.extractJavascriptValue(text, "mail_port"));
		int protectionMode = Integer.parseInt(ConnectionSupport.extractJavascriptValue(text, "mail_tls"));
		// Same "1" test as the other flags, written without the ternary.
		boolean ipPresent = ConnectionSupport.extractJavascriptValue(text, "mail_inet_ip").equals("1");

		// Receivers keep their key order, 1 to 4. The authentication flag passed below is true
		// only for a non-empty username.
		String receivers[] = { receiver1, receiver2, receiver3, receiver4 };

		// Pack them into a model
		return new MailSettings(enabled, server, port, protectionMode, !username.equals("") ? true : false,
				username, password, sender, receivers, ipPresent);
	}

	/**
	 * Only datetime_ntp_enabled is required here; the timezone falls back to an empty string and
	 * the NTP server may stay null.
	 */
	private DateSettings extractDateSettings(String text) {
		// Extract all date settings from the response
		String timezone = ConnectionSupport.extractJavascriptValue(text, "datetime_tzname");
		String ntpServer = ConnectionSupport.extractJavascriptValue(text, "datetime_ntp_server");
		boolean ntp = ConnectionSupport.extractJavascriptValue(text, "datetime_ntp_enabled").equals("1") ? true : false;

		if (timezone == null) {
			timezone = "";
		}

		// Pack them into a model
		return new DateSettings(timezone, ntp, ntpServer);
	}

	/**
	 * All three head keys are required, and the two numeric ones must parse as ints.
	 */
	private HeadSettings extractHeadSettings(String text) {
		// Extract all head settings from the response
		int presetPosition = Integer.parseInt(ConnectionSupport.extractJavascriptValue(text, "head_preset"));
		int masterSpeed = Integer.parseInt(ConnectionSupport.extractJavascriptValue(text, "head_speed_manual"));
		boolean ledIR = ConnectionSupport.extractJavascriptValue(text, "head_led").equals("1") ? true : false;

		// Pack them into a model
		return new HeadSettings(presetPosition, masterSpeed, ledIR);
	}


	/**
	 * The getters return null for any model that was not assigned, which covers status-only
	 * objects and parses that threw before reaching it.
	 */
	public AlarmSettings getAlarmSetting() {
		return _alarmSettings;
	}

	public FtpSettings getFtpSettings() {
		return _ftpSettings;
	}

	public MailSettings getMailSettings() {
		return _mailSettings;
	}

	public DateSettings getDateSettings() {
		return _dateSettings;
	}

	public HeadSettings getHeadSettings() {
		return _headSettings;
	}

	/**
	 * Both flags are false unless the parse reached status 2 and the marker key was present.
	 */
	public boolean getFirmware167() {
		return _fw167;
	}

	public boolean getFirmware168() {
		return _fw168;
	}
}
