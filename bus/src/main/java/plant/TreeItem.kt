package plant

/** The programme's page names the tree being grown so; the tree view's [model.BusTree]. */
typealias TreeItem = model.BusTree
