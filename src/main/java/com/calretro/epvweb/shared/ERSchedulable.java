package com.calretro.epvweb.shared;

public abstract class ERSchedulable
{
	public int m_nPriority; // lower values run first
	public ERSchedulerST m_pScheduler;

	public abstract void Run();

	// the task is done: let the scheduler start the next one
	public void Finished()
	{
		if (m_pScheduler != null)
			m_pScheduler.ScratchOne();
	}

	public void SetPriority(int nPriority)
	{
		m_nPriority = nPriority;
	}
}
