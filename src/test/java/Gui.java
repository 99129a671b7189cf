/*
 * Test helper: finds windows and components by title, text or type, and acts on them as a user
 * does. Clicks are queued on the event thread, since a click may open a modal dialog.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class Gui {

	public static final long WAIT = 30000;

	/** Waits until the condition holds, failing after ms. */
	public static void waitFor(String what, long ms, java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			sleep(100);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** The showing window whose title contains the text. */
	public static Window window(String title) {
		Window[] found = new Window[1];
		waitFor("window " + title, WAIT, () -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && title(w).contains(title)) {
					found[0] = w;
					return true;
				}
			return false;
		});
		return found[0];
	}

	public static boolean showing(String title) {
		for (Window w : Window.getWindows())
			if (w.isShowing() && title(w).contains(title))
				return true;
		return false;
	}

	static String title(Window w) {
		if (w instanceof JDialog)
			return String.valueOf(((JDialog) w).getTitle());
		if (w instanceof JFrame)
			return String.valueOf(((JFrame) w).getTitle());
		return "";
	}

	public static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> list = new ArrayList<T>();
		collect(root, type, list);
		return list;
	}

	private static <T extends Component> void collect(Component c, Class<T> type, List<T> list) {
		if (type.isInstance(c))
			list.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				collect(child, type, list);
	}

	/** The first component of the type under root that matches, waiting for it to appear. */
	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
		List<T> found = new ArrayList<T>();
		waitFor(type.getSimpleName() + " in " + root.getName(), WAIT, () -> {
			for (T c : all(root, type))
				if (match.test(c)) {
					found.add(c);
					return true;
				}
			return false;
		});
		return found.get(0);
	}

	public static AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing());
	}

	/** Clicks the button with the text, without waiting for what the click opens. */
	public static void click(Container root, String text) {
		AbstractButton b = button(root, text);
		SwingUtilities.invokeLater(() -> b.doClick());
	}

	/** Clicks a button found by its field, without waiting for what the click opens. */
	public static void press(Object panel, String fieldName) {
		AbstractButton b = field(panel, fieldName);
		SwingUtilities.invokeLater(() -> b.doClick());
	}

	/** A mouse click, for the buttons that listen to the mouse rather than to actions. */
	public static void mouseClick(Component c) {
		SwingUtilities.invokeLater(() -> c.dispatchEvent(new java.awt.event.MouseEvent(c, java.awt.event.MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, 5, 5, 1, false, java.awt.event.MouseEvent.BUTTON1)));
	}

	/** Answers the dialog with the title by pressing the button with the text. */
	public static void answer(String title, String buttonText) {
		AbstractButton[] found = new AbstractButton[1];
		waitFor(buttonText + " in " + title, WAIT, () -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && title(w).contains(title))
					for (AbstractButton b : all(w, AbstractButton.class))
						if (buttonText.equals(b.getText()) && b.isShowing())
							found[0] = b;
			return found[0] != null;
		});
		SwingUtilities.invokeLater(() -> found[0].doClick());
	}

	/** Types into the n-th text field of the window (0 is the first), on the event thread. */
	public static void type(Container root, int n, String text) {
		JTextComponent field = find(root, JTextComponent.class, f -> all(root, JTextComponent.class).indexOf(f) == n);
		edt(() -> field.setText(text));
	}

	public static List<Object> items(JComboBox<?> box) {
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < box.getItemCount(); i++)
			items.add(box.getItemAt(i));
		return items;
	}

	/** Picks the item whose text is the given one, as a user's pick does, without waiting. */
	public static void choose(JComboBox<?> box, String text) {
		int index = items(box).stream().map(String::valueOf).collect(java.util.stream.Collectors.toList()).indexOf(text);
		if (index < 0)
			throw new AssertionError(text + " not in " + items(box));
		SwingUtilities.invokeLater(() -> box.setSelectedIndex(index));
	}

	/** A private field of a panel, such as one of its combo boxes. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object panel, String name) {
		try {
			java.lang.reflect.Field f = panel.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(panel);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static void select(JComboBox<?> box, Object item) {
		SwingUtilities.invokeLater(() -> box.setSelectedItem(item));
	}

	/** All label texts under root, one string. */
	public static String labels(Container root) {
		StringBuilder sb = new StringBuilder();
		for (JLabel l : all(root, JLabel.class))
			sb.append(l.getText()).append('\n');
		return sb.toString();
	}

	public static void edt(Runnable r) {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
