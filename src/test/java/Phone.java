/*
 * Starts a MicroEmulator J2SE device with no window, built once per JVM, so that lcdui images,
 * graphics and fonts work in tests. Every call to on then loads the game's data and empties all
 * entity layers, giving each test a fresh board. layer and field read Entity's private layer lists
 * by reflection.
 */
import java.io.InputStream;
import java.lang.reflect.Field;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator's J2SE device without a window, as org.microemu.app.Headless
 * starts it, so that lcdui images, graphics and fonts work; then the game's images and texts.
 */
final class Phone {
	static void on() throws Exception {
		// Once a device is set, later calls reuse it and skip the setup.
		if (DeviceFactory.getDevice() == null) {
			EmulatorContext context = new EmulatorContext() {
				private final DisplayComponent display = new NoUiDisplayComponent();
				private final InputMethod input = new J2SEInputMethod();
				private final DeviceDisplay screen = new J2SEDeviceDisplay(this);
				private final FontManager fonts = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() {
					return display;
				}

				public InputMethod getDeviceInputMethod() {
					return input;
				}

				public DeviceDisplay getDeviceDisplay() {
					return screen;
				}

				public FontManager getDeviceFontManager() {
					return fonts;
				}

				// Resources come from the test classpath through Phone's class.
				public InputStream getResourceAsStream(String name) {
					return Phone.class.getResourceAsStream(name);
				}

				public boolean platformRequest(String url) {
					return false;
				}
			};
			DeviceFactory.setDevice(DeviceImpl.create(context, Phone.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
		}
		// load returns at once after its first call because images stays set; clearAll runs on
		// every call.
		GameData.load();
		Entity.clearAll();
	}

	/** The entities of layer, in drawing order. */
	static java.util.List<Entity> layer(int index) throws Exception {
		java.util.List<Entity> list = new java.util.ArrayList<Entity>();
		// layerHeads holds the first entity of each layer; the walk follows next until null.
		Entity entity = ((Entity[]) field("layerHeads").get(null))[index];
		for (; entity != null; entity = (Entity) field("next").get(entity))
			list.add(entity);
		return list;
	}

	static Field field(String name) throws Exception {
		Field field = Entity.class.getDeclaredField(name);
		// The fields are private, so access has to be forced.
		field.setAccessible(true);
		return field;
	}
}
