/*
 * Stand-in for the licence a licence server hands out. The stand-in server never hands one out.
 */
package com.velvedex.common.license;

public class NetcoolLicense {
}
