// Stand-in for the PACS server: a study of the store, indexed as the EPVWeb client's parser indexes it.
package com.calretro.pacs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StudyIndex
{
	public static final int BLOCK = 128;

	public static class Image
	{
		String fileName;
		int frameNum, width, height, bytesPerVoxel, frameRef;
		int ordinal;
		float[] normal = {0, 0, 1};
		boolean localizer = false;
		byte[] pixels, thumb;
		int thumbWidth, thumbHeight;
	}

	final Path m_folder;
	public final List<List<Image>> series = new ArrayList<>();

	public StudyIndex(Path store, String studyUID) throws Exception
	{
		m_folder = store.toAbsolutePath().normalize().resolve(studyUID).normalize();
		if (!m_folder.startsWith(store.toAbsolutePath().normalize()))
			throw new IllegalArgumentException("Unknown study " + studyUID);
		Element study = (Element)DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(m_folder.resolve("study.xml").toFile()).getElementsByTagName("study").item(0);
		for (Element serie : Children(study))
		{
			if (serie.getAttribute("serieUID").isEmpty())
				continue;
			List<Image> images = new ArrayList<>();
			for (Element object : Children(serie))
			{
				if (!object.getAttribute("objectType").equals("image"))
					continue;
				int w, h;
				try
				{
					w = Integer.parseInt(object.getAttribute("imageWidth"));
					h = Integer.parseInt(object.getAttribute("imageHeight"));
				}
				catch (NumberFormatException e) { continue; }
				for (Element frame : Children(object))
				{
					Image img = ParseFrame(frame, object.getAttribute("fileName"), w, h);
					if (img != null)
					{
						img.ordinal = images.size();
						images.add(img);
					}
				}
			}
			if (!images.isEmpty())
				series.add(images);
		}
		FindLocalizers();
	}

	static List<Element> Children(Node parent)
	{
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				list.add((Element)n);
		return list;
	}

	static Image ParseFrame(Element frame, String fileName, int w, int h)
	{
		Image img = new Image();
		img.fileName = fileName;
		img.width = w;
		img.height = h;
		int bits;
		try
		{
			bits = Integer.parseInt(frame.getAttribute("bitDepth"));
			img.frameNum = Integer.parseInt(frame.getAttribute("frameNum"));
		}
		catch (NumberFormatException e) { return null; }
		String type = frame.getAttribute("imageType");
		if (type.isEmpty())
			return null;
		if (!type.equals("mono"))
			bits *= 3;
		if (bits != 8 && bits != 16 && bits != 24)
			return null;
		img.bytesPerVoxel = bits/8;
		try
		{
			img.frameRef = Integer.parseInt(frame.getAttribute("reference"));
			if (img.frameRef >= 0)
			{
				String[] pos = frame.getAttribute("position").split(";");
				String[] o = frame.getAttribute("orientation").split(";");
				if (pos.length != 3 || o.length != 6)
					throw new NumberFormatException();
				for (String p : pos)
					Float.parseFloat(p);
				float[] v = new float[6];
				for (int i=0; i<6; i++)
					v[i] = Float.parseFloat(o[i]);
				img.normal = new float[]{v[1]*v[5]-v[2]*v[4], v[2]*v[3]-v[0]*v[5], v[0]*v[4]-v[1]*v[3]};
			}
		}
		catch (NumberFormatException e) { img.frameRef = -1; }
		return img;
	}

	// The client's ERSeries.FindPIPs: a series belongs to the frame of reference of its last image; image 0 of
	// the own series and the middle image of the others are localizers when not close to parallel to the series.
	void FindLocalizers()
	{
		for (List<Image> own : series)
		{
			Image last = own.get(own.size()-1);
			if (last.frameRef < 0)
				continue;
			List<List<Image>> inRef = new ArrayList<>();
			for (List<Image> s : series)
				if (s.get(s.size()-1).frameRef == last.frameRef)
					inRef.add(s);
			if (inRef.size() < 2)
				continue;
			for (List<Image> s : inRef)
			{
				Image candidate = s == own ? s.get(0) : s.get(s.size()/2);
				float dot = candidate.normal[0]*last.normal[0] + candidate.normal[1]*last.normal[1] + candidate.normal[2]*last.normal[2];
				if (Math.abs(dot) < 0.75f)
					candidate.localizer = true;
			}
		}
	}

	synchronized byte[] Pixels(Image img) throws IOException
	{
		if (img.pixels == null)
			img.pixels = Files.readAllBytes(m_folder.resolve(img.fileName + "_" + img.frameNum + ".raw"));
		return img.pixels;
	}

	// The client's ERImage.Thumbify: 128 on the long side, twice that for image 0 and for localizers
	synchronized byte[] Thumbnail(Image img) throws IOException
	{
		if (img.thumb == null)
		{
			int w = BLOCK, h = BLOCK;
			if (img.width > img.height)
				h = BLOCK*img.height/img.width;
			else if (img.height > img.width)
				w = BLOCK*img.width/img.height;
			if (img.ordinal == 0 || img.localizer)
			{
				w *= 2;
				h *= 2;
			}
			byte[] src = Pixels(img);
			int bpv = img.bytesPerVoxel;
			img.thumb = new byte[w*h*bpv];
			for (int y=0; y<h; y++)
				for (int x=0; x<w; x++)
					System.arraycopy(src, ((y*img.height/h)*img.width + x*img.width/w)*bpv, img.thumb, (y*w + x)*bpv, bpv);
			img.thumbWidth = w;
			img.thumbHeight = h;
		}
		return img.thumb;
	}

	static int NumBlocks(int w, int h)
	{
		return ((w + BLOCK - 1)/BLOCK) * ((h + BLOCK - 1)/BLOCK);
	}

	// block n of a w x h picture: BLOCK x BLOCK voxels, rows top-down, the picture's part in the top left corner
	static byte[] Block(byte[] pixels, int w, int h, int bpv, int n)
	{
		int cols = (w + BLOCK - 1)/BLOCK;
		int x0 = (n % cols)*BLOCK, y0 = (n / cols)*BLOCK;
		int dw = Math.min(BLOCK, w - x0), dh = Math.min(BLOCK, h - y0);
		byte[] block = new byte[BLOCK*BLOCK*bpv];
		for (int y=0; y<dh; y++)
			System.arraycopy(pixels, ((y0 + y)*w + x0)*bpv, block, y*BLOCK*bpv, dw*bpv);
		return block;
	}
}
