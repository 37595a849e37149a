/*
 * Stand-in for the licence server client's heartbeat listener: LicenseManager only constructs it.
 */
package com.velvedex.common.license;

public class DefaultHeartBeatListener {
}
