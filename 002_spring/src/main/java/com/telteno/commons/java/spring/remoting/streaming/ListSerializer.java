/*
 * Acts as a JDBC row callback that writes each mapped row to the stream as an unshared serialized
 * object. finish must be called after the last row: it writes the null end marker that ListReader
 * waits for, then finishes the stream.
 */
package com.telteno.commons.java.spring.remoting.streaming;

import com.telteno.common.io.FObjectOutputStream;
import com.telteno.common.lang.CheckedExceptionWrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowCallbackHandler;

public abstract class ListSerializer implements RowCallbackHandler {
	
	private final FObjectOutputStream out;
	
	protected ListSerializer(OutputStream out) {
		super();
		try {
			this.out = new FObjectOutputStream(out);
		} catch (IOException e) {
			throw new CheckedExceptionWrapper(e);
		}
	}

	protected abstract Serializable mapRow(ResultSet rs) throws SQLException;
	
	@Override
	public void processRow(ResultSet resultSet) throws SQLException {
		try {
			// writeUnshared writes each row as a new object and never as a back-reference to an
			// object written earlier.
			out.writeUnshared(mapRow(resultSet));
		} catch (IOException e) {
			throw new CheckedExceptionWrapper(e);
		}
	}
	
	public void finish() {
		try {
			// The null written here is the end marker, and a reader stops at it.
			out.writeUnshared(null);
			out.finish();
		} catch (IOException e) {
			throw new CheckedExceptionWrapper(e);
		}
	}
	
}
