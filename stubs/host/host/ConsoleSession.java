// Runs the console inside Robolectric (the stand-in for the device); not a test of the app.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.alrora.korr", "unnamed"})
public class ConsoleSession {

    /** Installs the helpers' commands, watchers and provider stand-ins, before the launch. */
    static void installHelpers() {
        // helpers install their commands here
        SmsCommands.install();
        CarrierCommands.install();
        TelecomCommands.install();
        RelayCommands.install();
        LaunchCommands.install();
        TelephonyCommands.install();
    }

    @Test
    public void session() throws Exception {
        Console.run(new BufferedReader(new InputStreamReader(System.in)));
    }
}
