/*
 * An empty final class with no fields or methods, so it holds no state or behavior.
 */
package com.garvotix.unityshortcuts;

public final class LibraryMarker {
}
