/*
 * Serializes each row through a Spring RowMapper, so callers need not subclass ListSerializer for
 * every row shape.
 */
package com.telteno.commons.java.spring.remoting.streaming;

import java.io.OutputStream;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class RowMappingListSerializer<T extends Serializable> extends ListSerializer {
	
	private final RowMapper<T> rowMapper;
	
	/**
	 * This is the zero-based row number handed to the RowMapper. It goes up by one per row, so the
	 * third row gets 2.
	 */
	private int rowCount = 0;

	public RowMappingListSerializer(OutputStream out, RowMapper<T> rowMapper) {
		super(out);
		this.rowMapper = rowMapper;
	}

	@Override
	protected Serializable mapRow(ResultSet resultSet) throws SQLException {
		return rowMapper.mapRow(resultSet, rowCount++);
	}

}
