/*
 * Empty class with no members.
 */
package cn.valvivia.starshow.util;

public class Utils {

}
