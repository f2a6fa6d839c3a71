package com.calretro.epvweb.shared;

import java.util.ArrayList;

// Keeps the texture blocks mapped, within a byte budget: least recently locked blocks go first
public class JTextureManager
{
	long m_nBudget;
	long m_nUsed = 0;
	ArrayList<JTextureBlock> m_vMapped = new ArrayList<JTextureBlock>(); // least recently used first

	public JTextureManager(long nBudget)
	{
		m_nBudget = nBudget;
	}

	public void LockTextureBlock(JTextureBlock tb)
	{
		tb.references++;
		if (m_vMapped.remove(tb))
		{
			m_vMapped.add(tb);
			return;
		}
		tb.Map();
		m_vMapped.add(tb);
		m_nUsed += tb.GetSizeInBytes();
		for (int i=0; m_nUsed > m_nBudget && i<m_vMapped.size(); )
		{
			JTextureBlock old = m_vMapped.get(i);
			if (old.references > 0)
				i++;
			else
				DiscardBlock(old);
		}
	}

	public void ReleaseTextureBlock(JTextureBlock tb)
	{
		if (tb.references > 0)
			tb.references--;
	}

	public void DiscardBlock(JTextureBlock tb)
	{
		if (m_vMapped.remove(tb))
			m_nUsed -= tb.GetSizeInBytes();
		tb.Unmap();
	}

	// the GL context is gone with all its textures: blocks are mapped anew on their next lock
	public void ContextLost()
	{
		for (JTextureBlock tb : m_vMapped)
		{
			tb.m_bMapped = false;
			tb.owner.m_pTextureHandle[tb.ordinal] = null;
		}
		m_vMapped.clear();
		m_nUsed = 0;
	}
}
