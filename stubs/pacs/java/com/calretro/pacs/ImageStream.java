// Stand-in for the PACS server: the WebSocket image stream of one client. After "c<studyUID>" it sends every
// thumbnail block, then every image block, as "<series>,<image>,<chunk>,<base64>" (chunk -100-n: thumbnail
// block n); "s<start>,<end>" and "i<series>,<image>" move what they name to the front of the queue.
package com.calretro.pacs;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketOpen;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

@WebSocket
public class ImageStream
{
	final Path m_store;
	Session m_session;
	StudyIndex m_study;
	final LinkedList<int[]> m_queue = new LinkedList<>(); // {series, image, chunk}
	final List<String> m_early = new ArrayList<>();       // priorities asked for before the study
	boolean m_bClosed = false;

	public ImageStream(Path store)
	{
		m_store = store;
	}

	@OnWebSocketOpen
	public void onOpen(Session session)
	{
		m_session = session;
	}

	@OnWebSocketClose
	public void onClose(int code, String reason)
	{
		synchronized (m_queue)
		{
			m_bClosed = true;
			m_queue.notifyAll();
		}
	}

	@OnWebSocketMessage
	public void onMessage(String msg) throws Exception
	{
		if (msg.startsWith("c") && m_study == null)
		{
			m_study = new StudyIndex(m_store, msg.substring(1));
			synchronized (m_queue)
			{
				for (int pass=0; pass<2; pass++)
					for (int s=0; s<m_study.series.size(); s++)
						for (StudyIndex.Image img : m_study.series.get(s))
						{
							int n = pass == 0 ? ThumbBlocks(img) : StudyIndex.NumBlocks(img.width, img.height);
							for (int c=0; c<n; c++)
								m_queue.add(new int[]{s, img.ordinal, pass == 0 ? -100-c : c});
						}
				for (String early : m_early)
					Prioritize(early);
			}
			new Thread(this::Send, "image stream").start();
		}
		else synchronized (m_queue)
		{
			if (m_study == null)
				m_early.add(msg);
			else
				Prioritize(msg);
		}
	}

	int ThumbBlocks(StudyIndex.Image img) throws Exception
	{
		m_study.Thumbnail(img);
		return StudyIndex.NumBlocks(img.thumbWidth, img.thumbHeight);
	}

	void Prioritize(String msg)
	{
		String[] a = msg.substring(1).split(",");
		if (a.length != 2)
			return;
		int first = Integer.parseInt(a[0]), second = Integer.parseInt(a[1]);
		List<int[]> front = new ArrayList<>();
		for (int[] job : m_queue)
			if (msg.startsWith("s") ? job[2] < 0 && job[0] >= first && job[0] < second
					: msg.startsWith("i") && job[2] >= 0 && job[0] == first && job[1] == second)
				front.add(job);
		m_queue.removeAll(front);
		m_queue.addAll(0, front);
	}

	void Send()
	{
		try
		{
			while (true)
			{
				int[] job;
				synchronized (m_queue)
				{
					if (m_bClosed || m_queue.isEmpty())
						return;
					job = m_queue.removeFirst();
				}
				StudyIndex.Image img = m_study.series.get(job[0]).get(job[1]);
				byte[] block = job[2] < 0
						? StudyIndex.Block(m_study.Thumbnail(img), img.thumbWidth, img.thumbHeight, img.bytesPerVoxel, -job[2]-100)
						: StudyIndex.Block(m_study.Pixels(img), img.width, img.height, img.bytesPerVoxel, job[2]);
				Callback.Completable sent = new Callback.Completable();
				m_session.sendText(job[0] + "," + job[1] + "," + job[2] + "," + Base64.getEncoder().encodeToString(block), sent);
				sent.get();
			}
		}
		catch (Exception e)
		{
			System.err.println("image stream: " + e);
		}
	}
}
