/*
 * A schedulable task that fetches one image's texture blocks, one per run, from frame.jsp. Run
 * takes the next block the image wants, starts an asynchronous request for it, and reschedules the
 * image while it has more to fetch. The request's completion calls Finished, which counts the
 * block's bytes, tells the image when nothing is left and then completes the scheduled task.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERSchedulable;
import com.calretro.epvweb.shared.JTextureBlock;
import com.google.gwt.user.client.Window;
import com.googlecode.gwtgl.array.ArrayBuffer;

import java.util.HashSet;

public class ERImageDownloadTask extends ERSchedulable {

	ERImageGL img;
		
	public ERImageDownloadTask(ERImageGL _img, int priority) {
		img = _img;
		m_nPriority = priority;
	}
	JTextureBlock textureBlock;
	
	/**
	 * Holds each block download from construction until its request reports. The static callbacks
	 * remove it from the set before handing over to the instance.
	 */
	static HashSet<RawBlockDownload> ACTIVEDOWNLOADS = new HashSet<>();
	static void RawDownloadFail(RawBlockDownload db) {
		ERImageDownloadTask.ACTIVEDOWNLOADS.remove(db);
		db.onFailure();
	}
	static void RawDownloadSuccess(RawBlockDownload db, ArrayBuffer ab) {
		ERImageDownloadTask.ACTIVEDOWNLOADS.remove(db);
		db.onSuccess(ab);
	}	
	class RawBlockDownload {
		final JTextureBlock tb;
		final ERImageDownloadTask task;

		public RawBlockDownload(JTextureBlock _tb, ERImageDownloadTask _task) {
			tb = _tb;
			task = _task;
			ERImageDownloadTask.ACTIVEDOWNLOADS.add(this);
		}
		
        public void onFailure() {
            Window.alert("raw image download error");
            task.Finished();
        }
      
		/**
		 * Marks the task finished first, then stores the received buffer in the block.
		 */
		public void onSuccess(ArrayBuffer arrayBuffer) {
            task.Finished();
			tb.pData = arrayBuffer;
		}
		
		/**
		 * The download is passed in so the JavaScript callbacks can reach it. A load with a status
		 * other than 404, in a browser with array buffer support, counts as success. A network
		 * error, another load result or a failed send ends in RawDownloadFail, which also finishes
		 * the task.
		 */
		public native void DownloadArrayBuffer(RawBlockDownload download, String url) /*-{				
			try {
				var xhr = new XMLHttpRequest();				
				try { xhr.responseType = 'arraybuffer'; } catch (err) { }		                		                
				xhr.open('GET', url, true);
				xhr.onload = function() {
				if (('arraybuffer' == xhr.responseType || window.Uint8Array) && xhr.status !== 404) {
				    var dataBuffer;
			        if (xhr.mozResponseArrayBuffer)
			        	dataBuffer = xhr.mozResponseArrayBuffer;
			        if (xhr.responseType === 'arraybuffer')
			        	dataBuffer = xhr.response;
			        else
			        	dataBuffer = xhr.responseText;
				    
					@com.calretro.epvweb.client.ERImageDownloadTask::RawDownloadSuccess(Lcom/calretro/epvweb/client/ERImageDownloadTask$RawBlockDownload;Lcom/googlecode/gwtgl/array/ArrayBuffer;)(download, dataBuffer);
					return;
				}
				@com.calretro.epvweb.client.ERImageDownloadTask::RawDownloadFail(Lcom/calretro/epvweb/client/ERImageDownloadTask$RawBlockDownload;)(download);
				};
				xhr.onerror = function() { @com.calretro.epvweb.client.ERImageDownloadTask::RawDownloadFail(Lcom/calretro/epvweb/client/ERImageDownloadTask$RawBlockDownload;)(download); };
				xhr.send(null);
				return;
			} catch (err) {
				alert(err.message);
			}
			// a request that could not be sent ends here
			@com.calretro.epvweb.client.ERImageDownloadTask::RawDownloadFail(Lcom/calretro/epvweb/client/ERImageDownloadTask$RawBlockDownload;)(download);
	    }-*/;
	}
	void DownloadBlock(JTextureBlock tb) {
		// 0: not yet requested, 1: requested
		if (tb.status != 0)
			return;		
		
		// The block is marked before the request goes out, so a later Run reaching the same block
		// returns early instead of requesting it twice.
		tb.status = 1;
		String imgQuery = "/cases/frame.jsp?f=" + img.AssembleFrameRequest();
				
		int x = (int)tb.tile_pos.x;
		int y = (int)tb.tile_pos.y;
		int w = (int)tb.texture_size.x;
		int h = (int)tb.texture_size.y;
		// Tile position and size are truncated to integers; for example, a tile at (256.0, 0.0) of
		// size (256, 128) adds "&x=256&y=0&w=256&h=128".
		imgQuery += "&x=" + x + "&y=" + y + "&w=" + w + "&h=" + h;				
			    
		RawBlockDownload bd = new RawBlockDownload(tb, this);
		bd.DownloadArrayBuffer(bd, imgQuery);
	}
	
	@Override
	public void Run() {
		// pick the next block to download
		textureBlock = img.GetNextBlockToDownload();
		
		// Debug label made of the series ordinal, image ordinal and priority, then "T" for a
		// thumbnail or the block ordinal; for example, series 2, image 5, priority 3, block 7
		// gives "2,5,(3)7".
		ERViewMobile.dbg = this.img.GetParentSeries().nOrdinal + "," + this.img.nOrdinal + ",(" + img.GetPriority() + ")";
		if (img.IsThumb()) 
			ERViewMobile.dbg += "T";
		else if (textureBlock != null)
			ERViewMobile.dbg += textureBlock.ordinal;
		
			
		if (textureBlock != null)
			DownloadBlock(textureBlock);

		// The image is queued again while it still has blocks outstanding, so its blocks are
		// fetched across several runs.
		if (img.MoreToDownload())
			img.ScheduleDownload(m_pScheduler);		
	}
	
	@Override
	public void Finished() {		
		ERViewMobile.dbg = "";
		if (textureBlock != null)
			img.IncProcessed(textureBlock.GetDataSizeInBytes());
		if (img.MoreToDownload() == false)			
			img.DownloadComplete();
		
		// The scheduler's own completion runs last, after the byte count and any completion notice
		// have reached the image.
		super.Finished();
		
	}
		
}
