// Stand-in for GwtGL (com.googlecode.gwtgl), which no registry serves: an overlay type on the browser's object.
package com.googlecode.gwtgl.array;

import com.google.gwt.core.client.JavaScriptObject;

public class ArrayBuffer extends JavaScriptObject {
	protected ArrayBuffer() {}
}
