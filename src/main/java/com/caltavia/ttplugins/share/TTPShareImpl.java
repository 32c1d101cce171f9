/*
 * Declares an empty public class that has no fields, constructors or methods.
 */
package com.caltavia.ttplugins.share;

public class TTPShareImpl {}
