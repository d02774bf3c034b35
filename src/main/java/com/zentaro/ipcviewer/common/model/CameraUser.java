/*
 * Holds a camera login: a name, a password and a permission level. Each value is checked once in
 * the constructor and cannot be changed afterwards.
 */
package com.zentaro.ipcviewer.common.model;

import java.io.Serializable;
import java.security.InvalidParameterException;

public class CameraUser implements Serializable {
    private String _name;
    private String _password;
    private int _permission;

    /**
     * Throws NullPointerException for a null name or password before it looks at the permission.
     * It throws InvalidParameterException if the permission is not one of the accepted
     * UserPermission constants.
     */
    public CameraUser(String name, String password, int permission) {
        if (name == null || password == null) {
            throw new NullPointerException();
        } else if (!checkPermission(permission)) {
            throw new InvalidParameterException();
        }

        // Assign raw data.
        _name = name;
        _password = password;
        _permission = permission;
    }

    public String get_name() {
        return _name;
    }

    public String get_password() {
        return _password;
    }

    public int get_permission() {
        return _permission;
    }

    /**
     * Accepts exactly three values: VISITOR, OPERATOR and ADMINISTRATOR.
     */
    private static boolean checkPermission(int permission) {
        // Available permissions.
        if (permission == UserPermission.VISITOR
                || permission == UserPermission.OPERATOR
                || permission == UserPermission.ADMINISTRATOR) {
            return true;
        }
        // Wrong/unknown permission.
        return false;
    }
}
