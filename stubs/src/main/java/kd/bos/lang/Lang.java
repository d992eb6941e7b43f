/*
 * Stand-in of the platform's languages of a request.
 */
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW
}
