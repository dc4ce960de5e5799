/*
 * Turns an entered serial port name into the device name the target shell uses, based on that
 * shell's OS type.
 */
package io.miraria.ext.proc.serial;

import io.miraria.app.process.ShellControl;
import io.miraria.core.OsType;

public final class SerialPortNames {

    // Plain numbers become COM ports on Windows and ttyS devices elsewhere
    public static String formatPortName(ShellControl shellControl, String name) {
        if (shellControl == null) {
            return name;
        }

        try {
            var i = Integer.parseInt(name);
            if (shellControl.getOsType() == OsType.WINDOWS) {
                return "COM" + i;
            } else {
                return "/dev/ttyS" + i;
            }
        } catch (NumberFormatException ex) {
            // Non-numeric names on non-Windows hosts get /dev/ prefixed unless already absolute,
            // so ttyUSB0 becomes /dev/ttyUSB0.
            if (shellControl.getOsType() != OsType.WINDOWS && !name.startsWith("/")) {
                return "/dev/" + name;
            } else {
                return name;
            }
        }
    }
}
