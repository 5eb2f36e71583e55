/*
 * Service outside the security package whose admin method carries AdminIsRoot.
 */
package com.telteno.commons.java.spring;

import com.telteno.commons.java.spring.security.AdminIsRoot;

public class OtherPackageService {
    @AdminIsRoot
    public String admin() {
        return "other";
    }
}
