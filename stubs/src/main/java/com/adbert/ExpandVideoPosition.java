// Stand-in for the Adbert ad SDK's ExpandVideoPosition, which no registry serves: where an expanded video opens.
package com.adbert;

public enum ExpandVideoPosition {
    BOTTOM
}
