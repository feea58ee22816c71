/*
 * Empty marker interface with no methods.
 */
package cn.valvivia.starshow.domain;

public interface XmlHandle {

}
