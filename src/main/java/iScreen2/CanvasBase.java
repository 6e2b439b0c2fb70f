/*
 * An abstract canvas base that adds nothing to the soft key canvas it extends.
 */
package iScreen2;

import iScreen.SoftKey.SoftKeyCanvas;

public abstract class CanvasBase extends SoftKeyCanvas {
}
