package unnamed

open class LabeledName(override val name: String, val suffix: String? = null) : Named {
    /**
     * The old suffix stays in front: suffix "a" plus "b" gives "a b".
     */
    override fun withSuffix(m: Describable): Named = LabeledName(
        name,
        when (suffix) {
            null -> m.describe()
            else -> "$suffix ${m.describe()}"
        }
    )

    override fun describe(): String = when (suffix) {
        null -> name
        else -> "$name $suffix"
    }
}
