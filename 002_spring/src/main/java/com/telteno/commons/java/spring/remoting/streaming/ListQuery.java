/*
 * Describes a query that writes a stream of objects of a stated element type to a given output
 * stream.
 */
package com.telteno.commons.java.spring.remoting.streaming;

import java.io.OutputStream;

public interface ListQuery<T> {

	Class<T> getElementType();
	
	void execute(OutputStream data);
	
}
