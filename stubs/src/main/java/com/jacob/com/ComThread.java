/*
 * Stand-in for JACOB's ComThread, used on every system but Windows, where there is no COM:
 * its calls do nothing.
 */
package com.jacob.com;

public class ComThread {

	public static void InitMTA() {
	}

	public static void InitMTA(boolean createMainSTA) {
	}

	public static void Release() {
	}
}
