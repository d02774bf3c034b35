package com.zentaro.ipcviewer.common.model;

/**
 * Permission of a camera user, sent unchanged as pri1 to set_users.cgi.
 */
public class UserPermission {
    public static final int VISITOR = 0;
    public static final int OPERATOR = 1;
    public static final int ADMINISTRATOR = 2;
}
