package tutorial

import tracking.TrackingScreen
import tracking.YI13nApi

/** A tutorial message of a screen, with its analytics names and the keys of its messages. */
data class TutorialConfig(
    val site: YI13nApi,
    val screen: TrackingScreen,
    val tutorialKey: String,
    val dataErrorKey: String,
    val errorKey: String
)
