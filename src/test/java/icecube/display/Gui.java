package icecube.display;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Drives the program's windows the way a user does, from the test thread. */
final class Gui {

    private Gui() {}

    /** Runs on the event thread and returns the result. */
    static <T> T call(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try { result.set(task.call()); } catch (Exception e) { error.set(e); }
        });
        if (error.get() != null) throw error.get();
        return result.get();
    }

    interface Task { void run() throws Exception; }

    static void run(Task task) throws Exception {
        call(() -> { task.run(); return null; });
    }

    /** Clicks the button; returns once it is handled or has opened a modal dialog. */
    static void click(AbstractButton button) throws Exception {
        SwingUtilities.invokeLater(button::doClick);
        run(() -> {});
    }

    /** Starts the program through its main method and returns its main panel. */
    static MultimonDisplay start() throws Exception {
        List<Frame> before = Arrays.asList(Frame.getFrames());
        MultimonDisplay.main(new String[0]);
        run(() -> {});
        for (Frame f : Frame.getFrames())
            if (!before.contains(f) && f.getTitle().equals("MultimonDisplay"))
                return (MultimonDisplay) ((javax.swing.JFrame) f).getContentPane();
        throw new AssertionError("main window not opened");
    }

    /** The message of the showing option dialog, which is then closed; null if none. */
    static String dismissDialog() throws Exception {
        return call(() -> {
            for (Window w : Window.getWindows()) {
                if (!(w instanceof JDialog) || !w.isShowing()) continue;
                List<JOptionPane> panes = find((Container) w, JOptionPane.class);
                if (panes.isEmpty()) continue;
                w.dispose();
                return String.valueOf(panes.get(0).getMessage());
            }
            return null;
        });
    }

    /** Runs the task on another thread, closing each message dialog it opens; returns them. */
    static List<String> messagesOf(Runnable task) throws Exception {
        List<String> messages = new ArrayList<>();
        Thread thread = new Thread(task);
        thread.start();
        while (thread.isAlive()) {
            String message = dismissDialog();
            if (message != null) messages.add(message);
            thread.join(50);
        }
        return messages;
    }

    /** Clicks Browse and picks the directory in its chooser. */
    static void browse(MultimonDisplay display, File dir) throws Exception {
        click(button(display, "Browse"));
        run(() -> {
            for (Window w : Window.getWindows()) {
                if (!(w instanceof JDialog) || !w.isShowing()) continue;
                List<JFileChooser> choosers = find((Container) w, JFileChooser.class);
                if (choosers.isEmpty()) continue;
                choosers.get(0).setSelectedFile(dir);
                choosers.get(0).approveSelection();
                return;
            }
            throw new AssertionError("no directory chooser");
        });
        run(() -> {});
    }

    /** An export chooser that answers Done at once with these settings. */
    static ExportChooser exportTo(File dir, String format, String baseName, boolean byDOM) {
        ExportChooser chooser = new ExportChooser(dir) {
            public int showOpenDialog(Component parent) { return APPROVE_OPTION; }
            public File getSelectedFile() { return dir; }
        };
        chooser.setFormat(format);
        chooser.setBaseName(baseName);
        chooser.setSeparateByDOMFlag(byDOM);
        return chooser;
    }

    static AbstractButton button(Container root, String text) {
        for (AbstractButton b : find(root, AbstractButton.class))
            if (text.equals(b.getText())) return b;
        throw new AssertionError("no button " + text);
    }

    static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container) found.addAll(find((Container) c, type));
        }
        return found;
    }

    static Object get(Object target, String name) throws Exception {
        Field f = field(target.getClass(), name);
        return f.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) { /* look in the superclass */ }
        }
        throw new NoSuchFieldException(name);
    }

    /** Paints the component into an image, reporting any exception thrown while painting. */
    static BufferedImage paint(Component c, int width, int height) throws Exception {
        return call(() -> {
            c.setSize(width, height);
            c.doLayout();
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            c.paint(g);
            g.dispose();
            return image;
        });
    }

    /**
     * Writes a .moni file: one line every dt seconds from t0, rate (Hz) rising by step per line,
     * temperature, pressure, voltage (file units) and current.
     */
    static File moni(File dir, String name, double t0, int n, double dt,
                     double rate, double step, double temp) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileWriter w = new FileWriter(file, true)) {
            for (int i = 0; i < n; i++)
                w.write(String.format(java.util.Locale.ROOT, "%.3f %.0f %.1f 95 2400 40\n",
                    t0 + i * dt, rate + i * step, temp));
        }
        return file;
    }

    static void write(File file, String text) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) { w.write(text); }
    }
}
