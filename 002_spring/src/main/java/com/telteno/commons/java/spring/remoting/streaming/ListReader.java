/*
 * Loads a list lazily by passing itself, as an output stream, to a ListQuery. The list is built
 * when fillFrom receives the data. fillFrom reads objects until it meets a null marker.
 */
package com.telteno.commons.java.spring.remoting.streaming;

import com.telteno.common.io.FillableOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class ListReader<T> extends FillableOutputStream {
	
	private final ListQuery<T> query;
	private List<T> objects = null;
    
	public ListReader(ListQuery<T> query) {
		super();
		this.query = query;
	}
	
	public List<T> getList() {
		loadIfNeeded();
		return objects;
	}
	
	private void loadIfNeeded() {
		// The query runs only while no list exists yet. If it never leads to fillFrom, the list
		// stays null and the next call runs the query again.
		if (objects == null) {
			query.execute(this);
			close();
		}
	}
	
	@Override
	public void fillFrom(InputStream in) throws IOException {
		super.fillFrom(in);
		try (ObjectInputStream oin = new ObjectInputStream(in)) {
			Class<T> elementType = query.getElementType();
			objects = new ArrayList<>();
			// A null object is the end marker written by ListSerializer.finish, so the list itself
			// can never hold null elements.
			while (true) {
				T obj = elementType.cast(oin.readUnshared());
				if (obj == null) {
					break;
				}
				objects.add(obj);
			}
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

}
