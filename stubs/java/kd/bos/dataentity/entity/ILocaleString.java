/*
 * Stand-in for the platform's multi-language text.
 */
package kd.bos.dataentity.entity;

public interface ILocaleString {

	String getItem(String localeId);

	String getLocaleValue_zh_CN();
}
