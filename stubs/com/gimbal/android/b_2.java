// Stand-in for the shrunk Gimbal communication listener; Main only declares a field of this type.
package com.gimbal.android;

public abstract class b_2 {
}
