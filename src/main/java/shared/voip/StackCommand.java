package shared.voip;

import com.lanmelio.mizudroid.sipstack.SipSettings;
import com.lanmelio.mizudroid.sipstack.SipStack;

/**
 * A task that runs one stack command on its own thread: 10 = stop, 12 = exit. The engine calls
 * SipStack.Internal_OnStop once it has stopped.
 */
public class StackCommand extends Thread {
	public SipSettings common;
	public int task;
	public SipStack sipStack;
	/** Stop: 1 waits for the unregistration, 0 stops at once, -1 as the engine decides. Exit: 0 (API_Exit) or 1 (API_ExitEx). */
	public int mode;
	/** Stop level: 0 API_Stop, 1 API_FullStop, -1 the other stops. */
	public int level = -1;

	public StackCommand(SipSettings common, int task, SipStack sipStack, int mode) {
		this.common = common;
		this.task = task;
		this.sipStack = sipStack;
		this.mode = mode;
		start();
	}

	public StackCommand(SipSettings common, int task, int level, int mode, SipStack sipStack) {
		this.common = common;
		this.task = task;
		this.level = level;
		this.mode = mode;
		this.sipStack = sipStack;
		start();
	}

	@Override
	public void run() {
		try {
			switch (task) {
				case 10:
					common.stop(sipStack, -1, mode);
					break;
				case 12:
					common.terminated = true;
					common.stop(sipStack, -1, -1);
					break;
			}
		} catch (Throwable e) {
			common.logException(1, "StackCommand " + task, e);
		}
	}

	/** Waits until the command has run, at most ms. */
	public void waitFor(boolean reserved, long ms) {
		try {
			join(ms);
		} catch (InterruptedException e) {
			common.logException(3, "StackCommand waitFor", e);
		}
	}
}
