package shared.voip;

import com.lanmelio.mizudroid.sipstack.SipSettings;
import com.lanmelio.mizudroid.sipstack.SipStack;

/**
 * A task that runs one stack command on its own thread: 10 = stop, 12 = exit.
 */
public class StackCommand extends Thread {
	public SipSettings common;
	public int task;
	public SipStack sipStack;
	public int mode;
	public int param = -1;

	public StackCommand(SipSettings common, int task, SipStack sipStack, int mode) {
		this.common = common;
		this.task = task;
		this.sipStack = sipStack;
		this.mode = mode;
		start();
	}

	public StackCommand(SipSettings common, int task, int mode, int param, SipStack sipStack) {
		this.common = common;
		this.task = task;
		this.mode = mode;
		this.param = param;
		this.sipStack = sipStack;
		start();
	}

	@Override
	public void run() {
		switch (task) {
			case 10:
				throw new UnsupportedOperationException("not written yet");
			case 12:
				throw new UnsupportedOperationException("not written yet");
		}
	}

	public void waitFor(boolean flag, long ms) {
		throw new UnsupportedOperationException("not written yet");
	}
}
