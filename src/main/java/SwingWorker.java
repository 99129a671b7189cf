/*
 * Runs construct on a thread of its own once start is called, then finished on the event thread.
 * getValue gives construct's result, null until construct has returned, so callers may poll it.
 */
import javax.swing.SwingUtilities;

public abstract class SwingWorker {

	private volatile Object value;
	private Thread thread;

	public abstract Object construct();

	/**
	 * Called on the event thread after construct has returned; nothing by default.
	 */
	public void finished() {
	}

	public Object getValue() {
		return value;
	}

	public void start() {
		thread = new Thread(new Runnable() {
			public void run() {
				try {
					value = construct();
				} finally {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							finished();
						}
					});
				}
			}
		});
		thread.start();
	}

	public void interrupt() {
		if (thread != null)
			thread.interrupt();
	}
}
