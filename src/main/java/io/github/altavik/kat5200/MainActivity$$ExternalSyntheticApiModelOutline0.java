/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package io.github.altavik.kat5200;

public final class MainActivity$$ExternalSyntheticApiModelOutline0 {}
