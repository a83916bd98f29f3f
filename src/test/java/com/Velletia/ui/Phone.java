package com.Velletia.ui;

import com.Velletia.Velletia;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import stub.CallService;

/**
 * Test bench: the call-service stand-in and MicroEmulator, headless, in this JVM (Surefire gives
 * every test class a JVM of its own), with the keys as MicroEmulator sends them.
 */
public final class Phone {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, POUND = 35;

    /** Billing answer of the stand-in; set by tests only. */
    public static volatile boolean paid = false;
    /** The card type of the last charge the stand-in was asked for. */
    public static volatile String chargedCardType;
    public static CallService server;

    private Phone() {
    }

    /** Starts the stand-in and the MIDlet once, and waits for the first screen after the splash. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = new CallService("stubs/accounts.txt") {
            protected boolean charge(Account account, int dollars, String type, String expiry, String number) {
                chargedCardType = type;
                return paid;
            }
        };
        int port = server.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("microedition.pim.version", "1.0");
        new Thread(() -> org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "com.Velletia.Velletia"})).start();
        waitUntil(() -> current() != null && !(current() instanceof com.Velletia.screen.SplashScreen));
    }

    static DisplayAccess display() {
        return MIDletBridge.getCurrentMIDlet() == Velletia.instance ? MIDletBridge.getMIDletAccess().getDisplayAccess() : null;
    }

    public static Displayable current() {
        try {
            return display().getCurrent();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static <T> T current(Class<T> type) {
        Object[] seen = new Object[1];
        waitUntil(() -> type.isInstance(seen[0] = current()));
        return type.cast(seen[0]);
    }

    /** Lets the event queue and pending paints run. */
    public static void settle() {
        for (int i = 0; i < 3 && display() != null; i++) {
            try {
                Thread.sleep(40);
                CountDownLatch done = new CountDownLatch(1);
                Velletia.instance.display.callSerially(done::countDown);
                done.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static void key(int... codes) {
        for (int code : codes) {
            display().keyPressed(code);
            if (display() != null) {
                display().keyReleased(code);
                settle();
            }
        }
    }

    /** Keypad presses in quick succession (so one key pressed twice is multi-tap). */
    public static void digits(String keys) {
        for (char c : keys.toCharArray()) {
            key(c);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting; current screen " + current());
            }
            sleep(50);
        }
        settle();
    }

    /** Types text into the focused field through its native text box, as the phone's user does. */
    public static void enter(String text) {
        EditField field = (EditField) ((BaseScreen) current()).focusedWidget;
        Displayable back = current();
        key(FIRE);
        waitUntil(() -> current() == field.textBox);
        field.textBox.setString(text);
        field.commandAction(field.okCommand, field.textBox);
        waitUntil(() -> current() == back);
    }

    /** Drops a singleton, as a restart of the program would, so the next getInstance reads the store. */
    public static void forget(Class<?> singleton) throws Exception {
        java.lang.reflect.Field f = singleton.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The label of the highlighted item of a menu. */
    public static String menuText(MenuPanel menu) {
        return ((EditField) menu.items[menu.selected]).getText();
    }

    /** The texts of the popup shown on the screen, joined by " | ", or null when none shows. */
    public static String popupText(BaseScreen screen) {
        if (!(screen.popupWidget instanceof PopupContainer)) {
            return null;
        }
        PopupContainer popup = (PopupContainer) screen.popupWidget;
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < popup.childCount; i++) {
            Widget child = popup.children[i];
            java.util.Vector rows = child instanceof ScrollList ? ((ScrollList) child).items : new java.util.Vector(java.util.Collections.singleton(child));
            for (Object row : rows) {
                if (row instanceof EditField) {
                    text.append(text.length() > 0 ? " | " : "").append(((EditField) row).getText());
                }
            }
        }
        return text.toString();
    }
}
