/*
 * Event queue that shows the wait cursor on the event's window while one event takes longer than
 * the given delay to dispatch, and restores the window's cursor afterwards.
 */
import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

public class WaitCursorEventQueue extends EventQueue {

	private int delay;
	private Timer timer = new Timer(true);

	public WaitCursorEventQueue(int delay) {
		this.delay = delay;
	}

	protected void dispatchEvent(AWTEvent event) {
		Object source = event.getSource();
		final Window window = source instanceof Window ? (Window) source
				: source instanceof Component ? SwingUtilities.getWindowAncestor((Component) source) : null;
		if (window == null) {
			super.dispatchEvent(event);
			return;
		}
		final Cursor old = window.getCursor();
		final boolean[] shown = new boolean[1];
		TimerTask task = new TimerTask() {
			public void run() {
				synchronized (shown) {
					shown[0] = true;
					window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				}
			}
		};
		timer.schedule(task, delay);
		try {
			super.dispatchEvent(event);
		} finally {
			task.cancel();
			synchronized (shown) {
				if (shown[0])
					window.setCursor(old);
			}
		}
	}
}
