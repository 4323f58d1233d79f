/*
 * Declares an empty final class with no fields or methods.
 */
package com.beldario.cityguides1055;

public final class Placeholder {
}
