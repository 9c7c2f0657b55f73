// Stand-in for the shrunk Gimbal communication manager; Main only declares a field of this type.
package com.gimbal.android;

public class c_2 {
}
