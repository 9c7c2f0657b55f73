// Stand-in for the shrunk slf4j LoggerFactory the code imports: hands on to org.slf4j.LoggerFactory.
package org.b;

import org.slf4j.LoggerFactory;

public final class d_2 {
    private d_2() {}

    public static c_2 a(Class<?> clazz) {
        return new c_2(LoggerFactory.getLogger(clazz));
    }
}
