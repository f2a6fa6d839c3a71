/*
 * Runs queued ERSchedulable tasks, at most nMaxRun counted as running, always taking the head of
 * the heap. AddTask links the task to this scheduler, queues it and tries to start work.
 * ScratchOne frees one slot and starts the next. Each Run is called directly inside the
 * synchronized StartNextTask.
 */
package com.calretro.epvweb.shared;

public class ERSchedulerST 
{
	public ERSchedulerST(int maxRun) { nMaxRun = maxRun; }
	
	  public class ERTaskHeap extends ERHeap
	  {
			public ERSchedulable GetHead() 
			{
				if (m_head == null)
					return null;
				return (ERSchedulable)m_head.data;
			}
			boolean IsInHeap(ERSchedulable pTask)
			{
			 HEAP_NODE p;
			 // Walks the linked nodes from the head comparing references, so the cost is linear in
			 // the queue length.
			 for (p=m_head; p!=null && p.data != pTask; p=p.next);
			 return (p != null);
			}
			ERHeap.HEAP_NODE CheckTaskHeap() 
			{
				return m_head != null ? m_head.Check() : null;
			}
		}
	   
		protected  ERTaskHeap m_TaskHeap = new ERTaskHeap() ;

		protected int     m_nTaskCounter = 0;

		int m_nDisableCnt;
		protected void AddToQueue(ERSchedulable pTask)
		{
			m_TaskHeap.AddElement(pTask);
		}
	  void RearrangeQueue()
	  {
		 if (!m_TaskHeap.IsEmpty())
			StartNextTask();
	  }

	  public synchronized void AddTask(ERSchedulable pTask)
	  {
		 if(pTask == null)
			return;
		 pTask.m_pScheduler = this;
		 AddToQueue(pTask);
		 m_nTaskCounter++;
		 StartNextTask();
	  }
	  
	  protected int nMaxRun = 1;
	  public void SetMaxRun(int i)
	  {
		  nMaxRun = i;
	  }

	  protected int    nRunning = 0;
	  public synchronized void ScratchOne()
	  {
		  // The guard keeps nRunning from dropping below zero on extra calls.
		  if (nRunning > 0)
			  nRunning--;
		  StartNextTask();
	  }

	  public synchronized void StartNextTask()
	  {
		 while (nRunning < nMaxRun)
		 {
			ERSchedulable pTask = m_TaskHeap.GetHead();
			if (pTask == null)
				break;
			// The slot is counted and the head removed before Run, so the task holds its slot and
			// is already off the heap while it runs.
			nRunning++;
			m_TaskHeap.GetElement();
			pTask.Run();
		 }
	  }
}
