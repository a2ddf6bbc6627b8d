/*
 * Builds a J2SEDevice without a window, once, and installs it in DeviceFactory so that lcdui
 * images and fonts can be created in tests. A later call returns at once if any device is already
 * set.
 */
package unnamed;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

/** A MicroEmulator device without a window, so lcdui images and fonts work in tests. */
class TestDevice {

    static void init() {
        if (DeviceFactory.getDevice() != null) {
            return;
        }
        // The context supplies only a display and a font manager. It has no display component or
        // input method, refuses platform requests and loads resources from the test classpath.
        EmulatorContext ctx = new EmulatorContext() {
            DeviceDisplay display = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return null; }
            // none: J2SEInputMethod starts a timer thread that keeps the JVM alive
            public InputMethod getDeviceInputMethod() { return null; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) { return TestDevice.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        // The device is initialised with the context before it is installed in DeviceFactory.
        J2SEDevice device = new J2SEDevice();
        device.init(ctx);
        DeviceFactory.setDevice(device);
    }
}
