package ads

/** The ad banner of a screen: which placement it shows. */
data class ViewModelConfig(val placement: String)
