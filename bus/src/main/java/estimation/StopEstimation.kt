package estimation

/** The estimate of a stop: the stop with the buses coming to it. */
typealias StopEstimation = stoplist.StopData
