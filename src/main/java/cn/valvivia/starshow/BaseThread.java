package cn.valvivia.starshow;

public abstract class BaseThread extends Thread {
	protected boolean forceQuit = false;

	private boolean sleeping = false;
	
//	The interrupt method wakes up a thread that is sleeping.
//	sleep and interrupt. If your thread is sleeping, the InterruptedException prompt Thread interrupt.

	public void threadForceQuit() {
		// The flag is set before the interrupt so a woken thread already sees it.
		forceQuit = true;
		handleThreadQuit();
		threadWakeUp();
	}
	
	public void threadWakeUp() {
		// 使用了线程的interrupt()方法会引起执行到休眠(sleep)状态的线程抛出InterruptedException
		// ，但只是抛出此异常，不会使线程从运行状态转变到其它状态，这时我们
		// 可以通过捕获这个InterruptedException来达到唤醒线程的目的(唤醒之后线程是就绪而不是执行);如果我们想中断某个阻塞或处于等待
		// 状态的线程，可以考虑使用Interrupt()方法，而在判断是否有interrupt()方法的出现时来使线程结束运行。
		
		try {
			interrupt();
		} catch (Exception e) {

		}
	}

	public boolean isThreadForceQuit() {
		return forceQuit;
	}

	/**
	 * Returns the same flag as isThreadForceQuit().
	 */
	public boolean isThreadQuit() {
		return forceQuit;
	}

	public boolean isSleeping() {
		return this.sleeping;
	}
	
	public void setSleeping(boolean sleeping) {
		 this.sleeping = sleeping;
	}
	
	protected void sleepEx(long time) {
		try {
			this.sleeping = true;
			// An interrupt ends the sleep early without error; callers check isThreadForceQuit()
			// afterwards.
			sleep(time);
		} catch (InterruptedException e) {
		}
	}

	public abstract void handleThreadQuit();

	public String getProcessMsg() {
		return "";
	}

}
