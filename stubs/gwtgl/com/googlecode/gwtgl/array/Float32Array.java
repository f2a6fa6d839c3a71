// Stand-in for GwtGL (com.googlecode.gwtgl), which no registry serves: an overlay type on the browser's object.
package com.googlecode.gwtgl.array;

import com.google.gwt.core.client.JavaScriptObject;

public class Float32Array extends JavaScriptObject {
	protected Float32Array() {}

	public static native Float32Array create(float[] data) /*-{
		return new Float32Array(data);
	}-*/;

	public final native void set(float[] data) /*-{
		this.set(data);
	}-*/;
}
