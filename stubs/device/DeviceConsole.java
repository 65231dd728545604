/*
 * Stand-in for the device's screen and remote: starts the backend stand-in, launches the app's launcher activity under
 * Robolectric and reads commands from standard input, printing what the screen shows after each. Not part of the app.
 *
 * Commands: show | tap ID | type ID TEXT | item ID POSITION | longitem ID POSITION | key KEYCODE_NAME | back
 *           | shot FILE.png | start CLASS [key=value ...] | wait MS | quit
 * The device's clock stands still between commands: `wait MS` lets MS milliseconds pass (delayed work, timers).
 * A tablet screen: -Ddevice.qualifiers=w1280dp-h800dp-land (any Robolectric qualifiers).
 */
package device;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

import backend.StubBackend;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceConsole {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(DeviceConsole.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        String qualifiers = System.getProperty("device.qualifiers");
        if (qualifiers != null && !qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
        StubBackend.start();
        Device device = new Device();
        device.start(Class.forName("com.melvizo.tvapp.IntroActivity").asSubclass(Activity.class));
        for (String toast : device.newToasts()) System.out.println("toast: " + toast);
        System.out.print(device.show());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].isEmpty()) continue;
            try {
                switch (words[0]) {
                    case "quit":
                        return;
                    case "show":
                        break;
                    case "tap":
                        device.tap(words[1]);
                        break;
                    case "type":
                        device.type(words[1], words.length > 2 ? words[2] : "");
                        break;
                    case "item":
                        device.item(words[1], Integer.parseInt(words[2]));
                        break;
                    case "longitem":
                        device.longItem(words[1], Integer.parseInt(words[2]));
                        break;
                    case "key":
                        device.key(words[1]);
                        break;
                    case "back":
                        device.back();
                        break;
                    case "wait":
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
                        device.settle();
                        break;
                    case "shot":
                        device.shot(words[1]);
                        System.out.println("saved " + words[1]);
                        break;
                    case "start": {
                        String[] parts = line.trim().split("\\s+");
                        String name = parts[1].contains(".") ? parts[1] : "com.melvizo.tvapp." + parts[1];
                        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name));
                        for (int i = 2; i < parts.length; i++) {
                            int eq = parts[i].indexOf('=');
                            if (eq > 0) intent.putExtra(parts[i].substring(0, eq), parts[i].substring(eq + 1));
                        }
                        if (android.app.Service.class.isAssignableFrom(Class.forName(name))) {
                            RuntimeEnvironment.getApplication().startService(intent);
                            device.settle();
                            System.out.println("service started: " + device.services());
                        } else {
                            device.start(intent);
                        }
                        break;
                    }
                    default:
                        System.out.println("unknown command: " + words[0]);
                        continue;
                }
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            for (String toast : device.newToasts()) System.out.println("toast: " + toast);
            for (Intent outside : device.outsideIntents) System.out.println("intent to another app: " + outside);
            device.outsideIntents.clear();
            System.out.print(device.show());
        }
    }
}
