/*
 * Stand-in for the Windows look and feel, which only JDKs on Windows ship. It lets the signer's
 * Windows branch build and run elsewhere, with a look and feel the JDK has (Metal).
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class WindowsLookAndFeel extends MetalLookAndFeel {
}
