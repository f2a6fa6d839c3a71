package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERDoc;
import com.calretro.epvweb.shared.ERSeries;
import com.calretro.epvweb.shared.ERStudy;
import com.calretro.epvweb.shared.JTextureBlock;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.user.client.Window;
import com.googlecode.gwtgl.array.ArrayBuffer;
import com.googlecode.gwtgl.array.Uint16Array;
import com.googlecode.gwtgl.array.Uint8Array;

public class ERDocClient extends ERDoc {

	public ERDocClient(String strFullURL) {
		super(strFullURL);
	}

	@Override
	public boolean InitFromXML(String xml, String strServerID) {
		ERParserClient parser = new ERParserClient(this, strServerID);
		if (!parser.parse(xml))
			return false;
		return NumStudies() > 0;
	}

	String pendingMsg = null;
	/**
	 * Hands out the queued message once and clears it, or "o" when none is queued. For URL use,
	 * commas become underscores: "s3,9" becomes "s3_9".
	 */
	String GetPendingMsg(boolean bForURLParam) {
		String ret = pendingMsg;
		if (ret == null)
			return "o";
		if (bForURLParam) {
			ret = ret.replace(',', '_');
		}
		pendingMsg = null;
		return ret;
	}	
	/**
	 * Called from ws.onopen. It stores the socket so later priority calls go out directly, then
	 * flushes the one message queued while connecting.
	 */
	public static void SocketOpened(ERDocClient pDoc, JavaScriptObject ws) {
		pDoc.webSocket = ws;		
		if (pDoc.pendingMsg != null)
			pDoc.WebSocketSend(ws, pDoc.pendingMsg);
		pDoc.pendingMsg = null;
	}
	/**
	 * onclose increments the count before calling here, so it arrives as 1 to 5. Only counts up to
	 * 4 add a warning and start an HTTP download.
	 */
	public static void SocketError(ERDocClient doc, int test_count) {
		if (test_count <= 4) {
			EPVWeb.AddWarning("Streaming over websockets failed.");
			doc.StartStreamingHTTP();
		}
	}


	private static native Uint16Array createUint16ArrayImpl(ArrayBuffer arrayBuffer) /*-{
		return new Uint16Array( arrayBuffer );
	}-*/;
	private static native Uint8Array createUint8ArrayImpl(ArrayBuffer arrayBuffer) /*-{
	return new Uint8Array( arrayBuffer );
	}-*/;
	
	/**
	 * Does nothing if the study, series, image or block descriptor is unknown. Chunk numbers below
	 * -99 map to thumbnail blocks: -100 gives 0, -101 gives 1. A binary buffer is used ahead of
	 * base64; base64 data is marked with pData2 = 1.
	 */
	public static void BlockReceived(ERStudy pStudy, final int nSeries, final int nImage, int nChunk, ArrayBuffer arrayBuffer, String base64) {
		if (pStudy != null) {
			ERSeries ser = pStudy.GetSeries(nSeries);
			if (ser != null) {
				ERImageGL img = (ERImageGL) ser.GetImage(nImage);
				if (img != null) {
					// chunk numbers below -99 address the thumbnail
					if (nChunk < -99 ) {
						img = (ERImageGL) img.GetThumbnail();
						nChunk = -1*nChunk - 100;
					}

					JTextureBlock tb = img.GetBlockDescriptor(nChunk);
					if (tb != null) {
						ERViewMobile.dbg = "Receiving image data...";
						// Different type of incoming data
						if (arrayBuffer != null) {
							tb.pData = arrayBuffer;
						} else if (base64 != null) {
							tb.pData = base64;
							tb.pData2 = 1;
						}

						if (tb.pData != null) {
							img.BlockDownloaded(tb.ordinal);
						}
					}
				}
			}
		}
	}
	public native void WebSocketSend(JavaScriptObject ws, String msg) /*-{
		try {
		  ws.send(msg);
		} catch(err) {
		  console.log("WebSocket Send failed: " + msg);
		}
	}-*/;
	/**
	 * Each text frame is read as "series,image,chunk,base64".
	 */
	public native void ConnectToStreamingSocket(ERDocClient doc, ERStudy study, String streamId, String wsUrl) /*-{
		var test_count = 0;
		try {
		    var ws = new window.WebSocket(wsUrl);
		    ws.binaryType = 'arraybuffer';
		    ws.onopen = function() {
		    	@com.calretro.epvweb.client.ERDocClient::SocketOpened(Lcom/calretro/epvweb/client/ERDocClient;Lcom/google/gwt/core/client/JavaScriptObject;)(doc, ws);
				console.log("Connected (subprotocol: " + ws.protocol + ")");
				try {
					ws.send(streamId);
				} catch (err) {
					// error message handled in next phase in ws.onclose
				}
		    };
		    ws.onclose = function(e) {
				console.log("WebSocket Disconnected.");
				try {
					if (test_count <= 4) {
					    test_count++;
						@com.calretro.epvweb.client.ERDocClient::SocketError(Lcom/calretro/epvweb/client/ERDocClient;I)(doc, test_count);					
					}
				} catch (err) {
					var msg = "Unhandled error during download of image data.\n\n";
					msg += "Please load the study again.\n\n";
					msg += "Note: browser close and quit (CTRL+Q) will exit.";
					alert(msg);
				}
		    };		    
		    ws.onmessage = function(e) {
				try {
					var sdata = e.data.split(",");
					var s = Number(sdata[0]);
					var img = Number(sdata[1]);
					var chnk = Number(sdata[2]);
					if (e.data instanceof ArrayBuffer)
						@com.calretro.epvweb.client.ERDocClient::BlockReceived(Lcom/calretro/epvweb/shared/ERStudy;IIILcom/googlecode/gwtgl/array/ArrayBuffer;Ljava/lang/String;)(study, s, img, chnk, e.data, null);
					else {
						@com.calretro.epvweb.client.ERDocClient::BlockReceived(Lcom/calretro/epvweb/shared/ERStudy;IIILcom/googlecode/gwtgl/array/ArrayBuffer;Ljava/lang/String;)(study, s, img, chnk, null, sdata[3]);
					}
				} catch (err) {
					var msg = "Unhandled error during download of image data.\n\n";
					msg += "Please load the study again.\n\n";
					msg += "Note: browser close and quit (CTRL+Q) will exit.";
					alert(msg);
				}
		    };
		} catch (e) {
		    console.log("Failed to connect to server: ", e);
		}
	}-*/;
	/**
	 * The port comes from the page's jspVars entry "JETTY PORT".
	 */
	public static native int getJettyPort() /*-{
		return parseInt($wnd.jspVars["JETTY PORT"]);
	}-*/;
	
	public native void DownloadOverHTTP(ERDocClient doc, String url, ERStudy study, int nStudy) /*-{
		try {
	        var xhr = new XMLHttpRequest();
	        try { xhr.responseType = 'arraybuffer'; } catch (err) { }
	        xhr.open('GET', url, true);
	        xhr.onload = function() {
	        if ('arraybuffer' != xhr.responseType && !window.Uint8Array) {
	        	$wnd.alert("Error: your browser does not support ArrayBuffers.");	        	
	        } else if (xhr.status === 404)
	            $wnd.alert("Image data download error.");
	        else {
	            var dataBuffer;
	            if (xhr.mozResponseArrayBuffer)
	            	dataBuffer = xhr.mozResponseArrayBuffer;
	            if (xhr.responseType === 'arraybuffer')
	            	dataBuffer = xhr.response;
	            else
	            	dataBuffer = xhr.responseText;
	            
	            @com.calretro.epvweb.client.ERDocClient::BlockReceived(Lcom/calretro/epvweb/shared/ERStudy;IIILcom/googlecode/gwtgl/array/ArrayBuffer;Ljava/lang/String;)
	            (study, nStudy, -99, -99, dataBuffer, null);
	        }
	        };
	        xhr.send(null);
		} catch (err) {
			alert(err.message);
			var msg = "Unhandled error during download of image data.\n\n";
			msg += "Please load the study again.";
			alert(msg);
		}
	}-*/;
	JavaScriptObject webSocket = null;
	
	void StartStreamingWS() {
		String wsurl = "";
		if ( Window.Location.getProtocol().contains("s") )
			wsurl += "wss://";
		else
			wsurl += "ws://";
		
		int port = getJettyPort();
		
		wsurl += Window.Location.getHostName() + ":" + port + "/"; 
		ConnectToStreamingSocket(this, GetStudy(0), "c" + GetStudy(0).GetStudyUID(), wsurl);		
	}
	void StartStreamingHTTP() {
		String port = Window.Location.getPort();
		if (port != null && !port.isEmpty())
			port = ":" + port;
		
		String url = Window.Location.getProtocol() + "//" + Window.Location.getHostName() + port + "/";
		
		url += "EPVWeb/epvweb/epv";
		
		String param = "?";
		param += "cStudy=" + GetStudy(0).GetStudyUID();
		
		url += param;
		
		DownloadOverHTTP(this, url, GetStudy(0), -1);		

	}	
	public void StartImageStreaming() {
		if (ERHostCaps.SupportWebsocket())
			StartStreamingWS();
		else
			StartStreamingHTTP();
	}

	/**
	 * PIPs are found for every series of a study before any priorities are readjusted. Streaming
	 * starts only after every image in every study has its thumbnail initialised.
	 */
	@Override
	public void InitAllImages() {
		// obtain pip
		for (int i = 0; i < NumStudies(); ++i) {
			for (int j = 0; j < this.GetStudy(i).NumSeries(); ++j)
				this.GetStudy(i).GetSeries(j).FindPIPs();
			for (int j = 0; j < this.GetStudy(i).NumSeries(); ++j) {
				this.GetStudy(i).GetSeries(j).ReadjustImgPriorities(0);
				for (int k = 0; k < this.GetStudy(i).GetSeries(j).NumImages(); ++k)
					this.GetStudy(i).GetSeries(j).GetImage(k).InitThumb();
			}
		}
		
		// start streaming
		StartImageStreaming();		
	}
	/**
	 * Until the socket is open, pendingMsg holds only one message, so a later priority call
	 * replaces an earlier one. Format "s<start>,<end>", e.g. "s0,11". nStudy is not sent.
	 */
	@Override
	public void SelectorViewPriorities(int nStudy, int nStart, int nEnd) {
		if (webSocket != null) {
			String msg = "s" + nStart + "," + nEnd;
			WebSocketSend(webSocket, msg);
		} else
			pendingMsg = "s" + nStart + "," + nEnd;
	}
	/**
	 * Same single-slot queueing as SelectorViewPriorities. Format "i<series>,<image>", e.g.
	 * "i2,5".
	 */
	@Override
	public void ImageViewPriorities(int nStudy, int nSeries, int nImage) {
		if (webSocket != null) {
			String msg = "i" + nSeries + "," + nImage;
			WebSocketSend(webSocket, msg);
		} else
			pendingMsg = "i" + nSeries + "," + nImage;
	}
}
