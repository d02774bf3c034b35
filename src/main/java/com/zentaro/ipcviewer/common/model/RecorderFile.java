/*
 * Describes one recording by its file name and derives a file type, a capture type and a capture
 * date from that name. All three are recomputed inside setFilename, which the constructor also
 * calls, so they follow the current name.
 */
package com.zentaro.ipcviewer.common.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecorderFile {

    private int _captureType;
    private String _fileName;
    private int _fileType;
    private Date _captureDate;

    public RecorderFile(String filename) {
        if (filename == null) {
            throw new NullPointerException();
        }
        setFilename(filename);
    }

    public void setFilename(String filename) {
        if (filename == null) {
            throw new NullPointerException();
        }
        _fileName = filename;
        extractFileType();
        extractCaptureType();
        extractDate();
    }

    public String getFilename() {
        return _fileName;
    }

    public int getFileType() {
        return _fileType;
    }

    public int getCaptureType() {
        return _captureType;
    }

    public Date getCaptureDate() {
        return _captureDate;
    }

    public String getCaptureDateFormatted() {
        if (_captureDate != null) {
            DateFormat dateFormat = DateFormat.getInstance();
            return dateFormat.format(_captureDate);
        } else {
            return "";
        }
    }

    private void extractFileType() {
        if (_fileName.contains("asf")) {
            _fileType = 0;
        } else if (_fileName.contains("flv")) {
            _fileType = 0;
        } else {
            _fileType = 0;
        }
    }

    /**
     * Substrings are tested in a fixed order: MANUAL gives 0, EXTERNAL 2, MOTION 1, SOUND 3, and
     * anything else 4. A name containing both EXTERNAL and MOTION therefore gets 2.
     */
    private void extractCaptureType() {
        if (_fileName.contains("MANUAL")) {
            _captureType = 0;
        } else if (_fileName.contains("EXTERNAL")) {
            _captureType = 2;
        } else if (_fileName.contains("MOTION")) {
            _captureType = 1;
        } else if (_fileName.contains("SOUND")) {
            _captureType = 3;
        } else {
            _captureType = 4;
        }
    }

    /**
     * Only a name containing an underscore is parsed; the part before the first underscore is read
     * as yyyyMMddHHmmss, and on failure the current time is used. Without an underscore the date
     * is left as it was, so a new object keeps null and getCaptureDateFormatted returns an empty
     * string.
     */
    private void extractDate() {
        String arrFileName[] = _fileName.split("_");
        if (arrFileName.length > 1) {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                _captureDate = inputFormat.parse(arrFileName[0]);
            } catch (Exception e) {
                _captureDate = new Date();
            }
        }
    }

}
