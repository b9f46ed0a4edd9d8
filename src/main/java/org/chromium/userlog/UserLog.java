/*
 * Action codes for user-log records of a service client's start, normal end and crash.
 */
package org.chromium.userlog;

public class UserLog {
    public static final int USER_ACTION_TV_SERVICE_CLIENT_START = 301;
    public static final int USER_ACTION_TV_SERVICE_CLIENT_END = 302;
    public static final int USER_ACTION_TV_SERVICE_CLIENT_CRASH = 303;
}
