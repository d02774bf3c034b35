/*
 * Describes a device model: its name, setup mode, two update codes, a base name, a type, a
 * setup-access level and a 0/1 missing-control-head flag. The constructor and the range setters
 * all go through the same private check methods, so mode, setup access and the flag can only hold
 * values those checks accept. getResourceFilename derives a lowercase, underscore-separated name
 * from the base name.
 */
package com.zentaro.ipcviewer.common.model;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.Locale;

public class DeviceModel implements Serializable {

    /**
     * A fixed version id, so Java serialization accepts streams written while this class still has
     * the same id.
     */
    private static final long serialVersionUID = 1L;

    private String _name;
    private int        _mode;
    private String _updateCodeSystem;
    private String _updateCodeUserInterface;
    private String _baseName;
    private String _type;
    private int _setupAccess;
    private int _missingControlHead;

    /**
     * All null checks come before the range checks, so a null argument gives NullPointerException
     * even when an int argument is also out of range. No field is assigned unless every check
     * passes.
     */
    public DeviceModel(String name, int mode, String updateCodeSystem, String updateCodeUserInterface, String baseName, String type, int setupAccess, int missingControlHead) {
        if (name == null || updateCodeSystem == null || updateCodeUserInterface == null || baseName == null || type == null) {
            throw new NullPointerException();
        } else if (!checkMode(mode) || !checkSetupAccess(setupAccess) || !checkMissingControlHead(missingControlHead)) {
            throw new InvalidParameterException();
        }

        _name = name;
        _mode = mode;
        _updateCodeSystem = updateCodeSystem;
        _updateCodeUserInterface = updateCodeUserInterface;
        _baseName = baseName;
        _type = type;
        _setupAccess = setupAccess;
        _missingControlHead = missingControlHead;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        if (name == null) {
            throw new NullPointerException();
        }
        _name = name;
    }

    public int getMode() {
        return _mode;
    }

    public String getUpdateCodeSystem() {
        return _updateCodeSystem;
    }

    public void setUpdateCodeSystem(String updateCodeSystem) {
        _updateCodeSystem = updateCodeSystem;
    }

    public String getUpdateCodeUserInterface() {
        return _updateCodeUserInterface;
    }

    public void setUpdateCodeUserInterface(String updateCodeUserInterface) {
        _updateCodeUserInterface = updateCodeUserInterface;
    }

    public String getBaseName() {
        return _baseName;
    }

    /**
     * Rejects null, as setName and setType do.
     */
    public void setBasName(String baseName) {
        if (baseName == null) {
            throw new NullPointerException();
        }
        _baseName = baseName;
    }

    public String getType() {
        return _type;
    }

    public void setType(String type) {
        if (type == null) {
            throw new NullPointerException();
        }
        _type = type;
    }

    public int getSetupAccess() {
        return _setupAccess;
    }

    public void setSetupAccess(int setupAccess) {
        if (checkSetupAccess(setupAccess) == false) {
            throw new InvalidParameterException();
        }

        _setupAccess = setupAccess;
    }

    public void setMode(int mode) {
        if (checkMode(mode) == false) {
            throw new InvalidParameterException();
        }

        _mode = mode;
    }

    public void setMissingControlHead(int missingControlHead) {
        if (checkMissingControlHead(missingControlHead) == false) {
            throw new InvalidParameterException();
        }

        _missingControlHead = missingControlHead;
    }

    public int getMissingControlHead() {
        return _missingControlHead;
    }

    /**
     * Accepts only the six SetupMode constants listed, and returns false for any other int.
     */
    private static boolean checkMode(int mode) {
        // Available modes.
        if (mode == SetupMode.MANUALLY
                || mode == SetupMode.LAN_AND_WLAN
                || mode == SetupMode.LAN
                || mode == SetupMode.LAN_WITH_PASSWORD
                || mode == SetupMode.WLAN
                || mode == SetupMode.WLAN_WITH_PASSWORD) {
            return true;
        }
        // Wrong/unknown mode.
        return false;
    }

    /**
     * Accepts only the three SetupAccess constants listed.
     */
    private static boolean checkSetupAccess(int setupAccess) {
        // Available setup access.
        if (setupAccess == SetupAccess.SET_BY_SYSTEM
                || setupAccess == SetupAccess.SET_BY_SYSTEM_WITH_ALERT
                || setupAccess == SetupAccess.SET_BY_USER) {
            return true;
        }
        // Wrong/unknown setup access.
        return false;
    }

    /**
     * Returns its argument unchanged once checkMode accepts it. Any other value throws
     * InvalidParameterException.
     */
    public static int getModeByIndex(int mode) {
        if (checkMode(mode) == false) {
            throw new InvalidParameterException();
        }
        return mode;
    }

    /**
     * Lowercases the name and turns spaces and hyphens into underscores, e.g. "Cam Pro-2" gives
     * "cam_pro_2". Lowercasing ignores the device locale, so "I" gives "i" everywhere.
     */
    public String getResourceFilename() {
        // The character class replaces each space or hyphen one by one, so "a  b" with two spaces
        // gives "a__b".
        return _baseName.toLowerCase(Locale.ROOT).replaceAll("[ -]", "_");
    }

    /**
     * Only 0 and 1 are accepted. Any other value, such as 2 or -1, is rejected.
     */
    private static boolean checkMissingControlHead(int missingControlHead) {
        // Available missing control head.
        if (missingControlHead == 0
                || missingControlHead == 1) {
            return true;}
        // Wrong/unknown value.
        return false;
    }
}
