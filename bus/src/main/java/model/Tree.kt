package model

/** The tree collection names the programme's tree so; the same as [tree.Tree]. */
typealias Tree = tree.Tree
