/*
 * Contract of one record field: the Java class its value must have and its storage key.
 */
package cn.yf.tecw501;

/**
 * A field of a Projo: the class its value must have and the key it is stored under.
 */
public interface Column {

	Class type();

	String key();
}
