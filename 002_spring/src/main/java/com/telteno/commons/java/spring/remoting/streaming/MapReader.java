/*
 * Loads a map lazily by passing itself, as an output stream, to a MapQuery. fillFrom then reads
 * key and value objects in turn into a HashMap until a null key arrives.
 */
package com.telteno.commons.java.spring.remoting.streaming;

import com.telteno.common.io.FillableOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

public class MapReader<K, V> extends FillableOutputStream {
	
	private final MapQuery<K, V> query;
	private Map<K, V> map = null;
    
	public MapReader(MapQuery<K, V> query) {
		super();
		this.query = query;
	}
	
	public Map<K, V> getMap() {
		loadIfNeeded();
		return map;
	}
	
	private void loadIfNeeded() {
		if (map == null) {
			query.execute(this);
			close();
		}
	}
	
	@Override
	public void fillFrom(InputStream in) throws IOException {
		super.fillFrom(in);
		try (ObjectInputStream oin = new ObjectInputStream(in)) {
			Class<K> keyType = query.getKeyType();
			Class<V> valueType = query.getValueType();
			map = new HashMap<>();
			// Keys and values alternate. A null key ends the map, but a null value is stored as it
			// is. If a key repeats, the later value replaces the earlier one.
			while (true) {
				K key = keyType.cast(oin.readUnshared());
				if (key == null) {
					break;
				}
				V value = valueType.cast(oin.readUnshared());
				map.put(key, value);
			}
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

}
