// Stand-in for GwtGL (com.googlecode.gwtgl), which no registry serves: an overlay type on the browser's object.
package com.googlecode.gwtgl.binding;

import com.google.gwt.core.client.JavaScriptObject;

public class WebGLUniformLocation extends JavaScriptObject {
	protected WebGLUniformLocation() {}
}
