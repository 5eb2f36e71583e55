/*
 * Acts as a JDBC row callback that turns each row into a map entry and writes its key and then its
 * value as unshared objects. finish writes the null end marker that MapReader stops at and then
 * finishes the stream, so it must come after the last row.
 */
package com.telteno.commons.java.spring.remoting.streaming;

import com.telteno.common.io.FObjectOutputStream;
import com.telteno.common.lang.CheckedExceptionWrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.springframework.jdbc.core.RowCallbackHandler;

public abstract class MapSerializer<K extends Serializable, V extends Serializable> implements RowCallbackHandler {
	
	private final FObjectOutputStream out;
	
	public MapSerializer(OutputStream out) {
		super();
		try {
			this.out = new FObjectOutputStream(out);
		} catch (IOException e) {
			throw new CheckedExceptionWrapper(e);
		}
	}

	/**
	 * The returned entry must not be null, and its key must not be null either: a null key would
	 * be read back as the end marker and cut the map short.
	 */
	protected abstract Map.Entry<K, V> mapRow(ResultSet rs) throws SQLException;
	
	@Override
	public void processRow(ResultSet resultSet) throws SQLException {
		try {
			Map.Entry<K, V> entry = mapRow(resultSet);
			// The key goes before the value because MapReader reads them in that order.
			out.writeUnshared(entry.getKey());
			out.writeUnshared(entry.getValue());
		} catch (IOException e) {
			throw new CheckedExceptionWrapper(e);
		}
	}
	
	public void finish() {
		try {
			out.writeUnshared(null);
			out.finish();
		} catch (IOException e) {
			throw new CheckedExceptionWrapper(e);
		}
	}
	
}
