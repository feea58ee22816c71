/*
 * Declares an empty class with no fields or methods.
 */
package cn.valvivia.starshow;

public class GifView {
}
