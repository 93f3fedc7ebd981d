// Stand-in for the Adbert ad SDK's AdbertOrientation, which no registry serves: the banner's display mode.
package com.adbert;

public enum AdbertOrientation {
    NORMAL
}
