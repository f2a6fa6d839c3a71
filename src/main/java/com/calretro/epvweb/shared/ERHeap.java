package com.calretro.epvweb.shared;

// A list of tasks kept in ascending order of priority
public class ERHeap
{
	public class HEAP_NODE
	{
		public ERSchedulable data;
		public HEAP_NODE next;

		// first node out of order from here on, null if the rest is sorted
		public HEAP_NODE Check()
		{
			for (HEAP_NODE p=this; p.next!=null; p=p.next)
				if (p.next.data.m_nPriority < p.data.m_nPriority)
					return p.next;
			return null;
		}
	}

	protected HEAP_NODE m_head = null;

	public void AddElement(ERSchedulable data)
	{
		HEAP_NODE n = new HEAP_NODE();
		n.data = data;
		if (m_head == null || data.m_nPriority < m_head.data.m_nPriority)
		{
			n.next = m_head;
			m_head = n;
			return;
		}
		HEAP_NODE p = m_head;
		while (p.next != null && p.next.data.m_nPriority <= data.m_nPriority)
			p = p.next;
		n.next = p.next;
		p.next = n;
	}

	public ERSchedulable GetElement()
	{
		if (m_head == null)
			return null;
		ERSchedulable data = m_head.data;
		m_head = m_head.next;
		return data;
	}

	public boolean IsEmpty() { return m_head == null; }
}
