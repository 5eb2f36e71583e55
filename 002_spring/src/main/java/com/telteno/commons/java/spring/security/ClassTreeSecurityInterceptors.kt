package com.telteno.commons.java.spring.security

/**
 * Any interceptor should preferably have priority identical to this.
 */
const val PMS_INTERCEPTOR_PRIORITY = 1
