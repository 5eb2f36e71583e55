/*
 * Describes a query that writes alternating keys and values of stated types to a given output
 * stream.
 */
package com.telteno.commons.java.spring.remoting.streaming;

import java.io.OutputStream;

public interface MapQuery<K, V> {

	Class<K> getKeyType();

	Class<V> getValueType();
	
	void execute(OutputStream data);
	
}
