public abstract class LoopThread implements Runnable
{
	StarXCanvas host;
	volatile boolean running = false;
	volatile Thread thread;
	long lastTick;
	long nowTime;
	long interval;
	volatile boolean ticking = true;

	public LoopThread(StarXCanvas h, long v)
	{
		host = h;
		interval = v;
	}

	public void setRunning(boolean r)
	{
		// Each start creates a fresh thread. Clearing running lets the old loop end by itself.
		if(host != null && this.running != r)
		{
			if((running = r))
			{
				thread = new Thread(this);
				prepareThread();
				thread.start();
			}
		}
	}

	public boolean isRunning()
	{
		return running;
	}

	public boolean toggleRunning()
	{
		if(host != null && (running = !running))
		{
			thread = new Thread(this);
			prepareThread();
			thread.start();
		}

		return running;
	}

	public void setPaused(boolean p)
	{
		if(running)
		{
			if((ticking == p) && (ticking = !p))
			{
				prepareThread();
			}
			else if(!ticking)
			{
				thread.setPriority(Thread.MIN_PRIORITY);
			}
		}
	}

	/**
	 * True while the loop is held by setPaused(true).
	 */
	public boolean isPaused()
	{
		return !ticking;
	}

	public boolean togglePause()
	{
		if(running && (ticking = !ticking))
		{
			prepareThread();
		}

		return !ticking;
	}

	/**
	 * Only the thread created by the last start runs the loop, and a thread that a restart has
	 * replaced ends without onStop. When running clears, it calls onStop on that thread.
	 */
	public void run()
	{
		if(Thread.currentThread() == thread)
		{
			while(running && (Thread.currentThread() == thread))
			{
				if(tickDue())
				{
					onTick();
					host.repaintNow();
					Thread.yield();
				}
			}

			if(Thread.currentThread() == thread)
			{
				thread = null;
				onStop();
			}
		}
	}

	abstract public void onStop();

	abstract public void onTick();

	private void prepareThread()
	{
		nowTime = lastTick = System.currentTimeMillis();
		thread.setPriority(Thread.MAX_PRIORITY);
	}

	public boolean tickDue()
	{
		if(ticking)
		{
			nowTime = System.currentTimeMillis();
		}

		// Strictly greater than interval, so an 80 ms interval needs 81 ms.
		if(nowTime - lastTick > interval)
		{
			lastTick = nowTime;
			return true;
		}

		return false;
	}
}
