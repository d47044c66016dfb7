/*
 * Declares an empty public class with no fields or methods.
 */
package cn.galvivo.modules.im.ui.activity;

public class EmptyStub {

}
