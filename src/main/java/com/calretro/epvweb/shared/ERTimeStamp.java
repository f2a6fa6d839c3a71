/*
 * Measures wall-clock milliseconds since construction or the latest Update.
 */
package com.calretro.epvweb.shared;

public class ERTimeStamp
{
	long m_nStamp = System.currentTimeMillis();

	public void Update() { m_nStamp = System.currentTimeMillis(); }

	// ms since the last Update
	public long Elapsed() { return System.currentTimeMillis() - m_nStamp; }
}
