/*
 * Arms a one-shot timer per command. If cancelAck does not run first, it reports -409 through the
 * service and has the manager disconnect. startTimer and cancelAck share the timer field under
 * this object's lock, and the task rechecks that field, so a timer replaced or cancelled just as
 * it fires does nothing.
 */
package jp.co.weltavio.app.ObBridge.common;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.weltavio.app.ObBridge.ObBridgeCommunicationService;
import jp.co.weltavio.app.ObBridge.ObBridgeManager;

/**
 * Guards one command's reply. When none comes in time, -409 goes to the listeners (while
 * notifying is on) and the manager disconnects.
 */
public final class ResponseTimer
{
	private final ObBridgeCommunicationService service;

	private final ObBridgeManager manager;

	/**
	 * Delay in milliseconds, as Timer.schedule takes it.
	 */
	private final long timeout;

	private boolean notifyOnTimeout = true;

	private Timer timer = null;

	public ResponseTimer(ObBridgeCommunicationService service, ObBridgeManager manager, long timeout)
	{
		this.service = service;
		this.manager = manager;
		this.timeout = timeout;
	}

	/**
	 * Replaces any timer still running.
	 */
	public final synchronized void startTimer(final String command)
	{
		cancelAck();
		// true runs the timer on a daemon thread, so a pending timeout never keeps the process
		// alive.
		final Timer started = new Timer(true);
		this.timer = started;
		started.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				synchronized (ResponseTimer.this)
				{
					// If cancelAck or a newer startTimer took the lock after this task began, the
					// field holds another timer or null, and the task returns without reporting.
					if (timer != started)
					{
						return;
					}
					// Cleared under the lock, while the notify and disconnect calls below run
					// after releasing it, so they never hold this object's monitor.
					timer = null;
				}
				if (notifyOnTimeout)
				{
					service.notifyError(-409);
				}
				manager.disconnect();
			}
		}, this.timeout);
	}

	public final synchronized void cancelAck()
	{
		if (this.timer != null)
		{
			this.timer.cancel();
			this.timer = null;
		}
	}

	public final void setNotifyOnTimeout(boolean flag)
	{
		this.notifyOnTimeout = flag;
	}
}
