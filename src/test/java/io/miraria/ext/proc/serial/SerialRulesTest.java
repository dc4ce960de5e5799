package io.miraria.ext.proc.serial;

import static org.junit.jupiter.api.Assertions.*;

import io.miraria.app.process.ShellControl;
import io.miraria.core.OsType;
import io.miraria.ext.proc.Host;
import io.miraria.ext.proc.serial.impl.MinicomImplementation;
import io.miraria.ext.proc.serial.impl.PuttyImplementation;
import io.miraria.ext.proc.serial.impl.ScreenImplementation;
import io.miraria.ext.proc.serial.impl.SerialImplementation;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class SerialRulesTest {

    private static SerialStore store(SerialImplementation implementation, int baud, int dataBits, int stopBits,
            Parity parity, FlowControl flowControl) {
        return SerialStore.builder()
                .serialPort("ttyUSB0")
                .baudRate(baud)
                .dataBits(dataBits)
                .stopBits(stopBits)
                .parity(parity)
                .flowControlWindow(flowControl)
                .implementation(implementation)
                .build();
    }

    private static String command(SerialStore store) {
        var sc = Host.get().shell("local");
        // The full command line as the local shell would run it.
        return store.getImplementation().toCommand(store, sc).getTerminalCommand().buildFull(sc);
    }

    @Test
    void portNamesAreFormattedForTheSystem() {
        var linux = Host.get().shell("local");
        // A bare number becomes /dev/ttyS<n>, a name gets /dev/ in front, and an absolute path is
        // kept.
        assertEquals("/dev/ttyS3", SerialPortNames.formatPortName(linux, "3"));
        assertEquals("/dev/ttyUSB0", SerialPortNames.formatPortName(linux, "ttyUSB0"));
        assertEquals("/dev/serial/by-id/x", SerialPortNames.formatPortName(linux, "/dev/serial/by-id/x"));
        // This shell answers only getOsType; every other call returns null.
        var windows = (ShellControl) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ShellControl.class},
                (p, m, a) -> m.getName().equals("getOsType") ? OsType.WINDOWS : null);
        assertEquals("COM3", SerialPortNames.formatPortName(windows, "3"));
        assertEquals("COM4", SerialPortNames.formatPortName(windows, "COM4"));
        // With no shell the name is left as given.
        assertEquals("3", SerialPortNames.formatPortName(null, "3"));
    }

    @Test
    void launchersGetTheStoresOptions() {
        var screen = command(store(new ScreenImplementation(), 9600, 7, 2, Parity.EVEN, FlowControl.XON_XOFF));
        // stty comes first, joined with &&, so the launcher does not start when stty fails.
        assertTrue(screen.contains("stty -F \"/dev/ttyUSB0\" 9600 cs7 cstopb ixon ixoff parenb -parodd -parmrk && "), screen);
        assertTrue(screen.endsWith("screen \"/dev/ttyUSB0\" 9600"), screen);
        var minicom = command(store(new MinicomImplementation(), 9600, 8, 1, Parity.ODD, FlowControl.RTS_CTS));
        assertTrue(minicom.endsWith("stty -F \"/dev/ttyUSB0\" 9600 cs8 -cstopb crtscts parenb parodd -parmrk && minicom -b 9600 -D \"/dev/ttyUSB0\""), minicom);
        var plink = command(store(new PuttyImplementation(), 19200, 8, 1, Parity.SPACE, FlowControl.DSR_DTR));
        // plink takes its settings in -sercfg instead of stty, so space parity and DSR/DTR reach
        // it as s and D.
        assertTrue(plink.endsWith("plink -serial \"/dev/ttyUSB0\" -sercfg 19200,8,s,1,D"), plink);
    }

    @Test
    void sttySetsMarkParity() {
        var screen = command(store(new ScreenImplementation(), 9600, 8, 1, Parity.MARK, FlowControl.NONE));
        // Mark parity is parenb plus parodd plus cmspar.
        assertTrue(screen.contains("stty -F \"/dev/ttyUSB0\" 9600 cs8 -cstopb -ixon -ixoff -crtscts parenb parodd cmspar -parmrk && "), screen);
    }

    @Test
    void sttyRefusesSpaceParity() {
        var store = store(new MinicomImplementation(), 9600, 8, 1, Parity.SPACE, FlowControl.NONE);
        // The refusal comes when the command is built, not when the store is built.
        var e = assertThrows(UnsupportedSerialOptionException.class, () -> command(store));
        assertEquals("The option space parity is not supported by stty", e.getMessage());
    }
}
