/*
 * Holds one tree's progress and text, and derives its type from kind and its level from the level
 * number and the watering counts.
 */
package model

/**
 * The tree being grown, as the tree view shows it: its level, and the waterings [filled] of the
 * [total] that the next level needs. A [kind] "plant" is a plant, anything else a tree.
 */
data class BusTree(
    val id: String,
    val filled: Int,
    val total: Int,
    val title: String,
    val iconName: String?,
    val isCustom: Boolean,
    val description: String,
    val kind: String?,
    val statements: List<String>,
    val levelNumber: Int,
) {
    enum class Type { Tree, Plant }

    data class Level(val number: Int, val filled: Int, val total: Int)

    /**
     * Only the exact lower-case "plant" gives Plant; null or any other kind gives Tree.
     */
    val type: Type get() = if (kind == "plant") Type.Plant else Type.Tree

    /**
     * A new Level is built on each read: level 3 with 2 of 5 waterings gives Level(3, 2, 5).
     */
    val level: Level get() = Level(levelNumber, filled, total)
}
