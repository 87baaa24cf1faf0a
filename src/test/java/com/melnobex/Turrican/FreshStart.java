/*
 * Runs each JUnit test method of a class in its own copy of the game's and tests' classes, loaded
 * by Loader, on a MicroEmulator Common that is built once per JVM with no window. Before each
 * method it installs a new in-memory record store, resets the descriptor properties and the
 * destroyed flag. After the method it runs the cleanups that Emu.start registered. restart stops
 * the running copy the same way and calls a Callable in yet another set of fresh classes over the
 * same store, so a test can check what a new start reads. onRepaint lets a test count or steer
 * frames as repaint requests arrive.
 */
package com.melnobex.Turrican;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs each test method in a fresh start of the program: the game's classes (and the test's)
 * are loaded anew, so their statics begin as on a phone, on the emulator's runtime set up as
 * ../shared/HOST.md describes. The record store lasts for one test method, across restarts.
 */
public class FreshStart extends BlockJUnit4ClassRunner {
    /** The descriptor's properties that getAppProperty answers. */
    public static final Map<String, String> props = new HashMap<String, String>();
    /** Set when the MIDlet calls notifyDestroyed. */
    public static volatile boolean destroyed;
    /** Runs each time the host is asked to repaint the display, before it paints. */
    public static volatile Runnable onRepaint;
    /**
     * Emu.start adds a step here that stops the game and marks it paused; stopAll runs each step
     * and then empties the list.
     */
    public static final List<Runnable> cleanups = new ArrayList<Runnable>();
    /**
     * Shared by every test; from one method to the next, only its record store manager is
     * replaced.
     */
    private static Common emulator;

    public FreshStart(Class<?> c) throws InitializationError {
        super(c);
    }

    static synchronized void setUpEmulator() throws Exception {
        // The method is synchronized and returns early on this check, so the device is created
        // only once.
        if (emulator != null) return;
        EmulatorContext ctx = new EmulatorContext() {
            final DisplayComponent dc = new NoUiDisplayComponent() {
                // Each repaint request runs onRepaint first, so a test's hook sees every frame the
                // game asks for, before painting.
                public void repaintRequest(int x, int y, int w, int h) {
                    Runnable r = onRepaint;
                    if (r != null) r.run();
                    super.repaintRequest(x, y, w, h);
                }
            };
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String n) { return getClass().getResourceAsStream(n); }
            public boolean platformRequest(String u) { return false; }
        };
        emulator = new Common(ctx) {
            // Descriptor entries are answered from props, so a test sets them by putting values
            // there before the program starts.
            public String getAppProperty(String key) { return props.get(key); }
            // Only the flag is set, which MenuTest waits on; the JVM and the runner keep going.
            public void notifyDestroyed(MIDletContext c) { destroyed = true; }
        };
        emulator.setDevice(DeviceImpl.create(ctx, FreshStart.class.getClassLoader(), "devices/small/device.xml", J2SEDevice.class));
    }

    protected Statement methodInvoker(final FrameworkMethod method, Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                setUpEmulator();
                // A new in-memory store per method: records never pass from one test to the next,
                // but they do survive restart within a test.
                emulator.setRecordStoreManager(new MemoryRecordStoreManager());
                props.clear();
                // A default version; a test may overwrite it before the start.
                props.put("MIDlet-Version", "1.0.0");
                destroyed = false;
                try {
                    // The test class is loaded by a new Loader and instantiated by reflection, so
                    // it and the game start with unset statics; the instance JUnit passed in is
                    // not used.
                    Class<?> c = new Loader().loadClass(getTestClass().getName());
                    c.getMethod(method.getName()).invoke(c.newInstance());
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Unwraps the reflective call, so JUnit reports the test's own assertion or
                    // exception.
                    throw e.getCause();
                } finally {
                    // Runs even when the test fails, so its game is stopped before the next method
                    // starts.
                    stopAll();
                }
            }
        };
    }

    /** A new start of the program beside this one: call runs in its own fresh classes. */
    public static Object restart(Class<? extends Callable<?>> c) throws Exception {
        // The running copy is stopped first; the record store is not replaced, so the new start
        // reads what this copy saved.
        stopAll();
        Class<?> fresh = new Loader().loadClass(c.getName());
        return ((Callable<?>) fresh.newInstance()).call();
    }

    static void stopAll() {
        // Clears a test's frame hook, so it never runs against the next copy.
        onRepaint = null;
        for (Runnable r : cleanups) r.run();
        cleanups.clear();
    }

    /** Loads the game's and the tests' classes itself, all else from its parent. */
    static class Loader extends ClassLoader {
        Loader() {
            super(FreshStart.class.getClassLoader());
        }

        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Only classes under com.melnobex. or com.sd. are defined here; FreshStart and its
            // nested classes come from the parent, so props, destroyed, onRepaint and cleanups are
            // shared by every copy.
            if (!(name.startsWith("com.melnobex.") || name.startsWith("com.sd.")) || name.startsWith(FreshStart.class.getName())) {
                return super.loadClass(name, resolve);
            }
            // A class this loader has already defined is reused, so one Loader holds one
            // consistent set of game classes.
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try {
                    // The class bytes are read from the parent's class path and defined here
                    // instead of delegated, so each Loader's classes have statics of their own.
                    InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class");
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] b = new byte[8192];
                    for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
                    c = defineClass(name, out.toByteArray(), 0, out.size());
                } catch (Exception e) {
                    // A missing class file (a null stream) and any read error both end up as
                    // ClassNotFoundException.
                    throw new ClassNotFoundException(name, e);
                }
            }
            return c;
        }
    }
}
