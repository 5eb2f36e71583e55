/*
 * Serializable holder for an Optional's contents; it stores the value, or null when empty, and
 * rebuilds the Optional through toOptional.
 */
package com.telteno.commons.java.spring.remoting.httpinvoker;

import java.io.Serializable;
import java.util.Optional;

final class SerializableOptional implements Serializable {

	private static final long serialVersionUID = -7747885526295104302L;

	private final Object value;

	SerializableOptional(Optional<?> optional) {
		this.value = optional.orElse(null);
	}

	Optional<?> toOptional() {
		return Optional.ofNullable(value);
	}

}
