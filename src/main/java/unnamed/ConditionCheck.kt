package unnamed

// 仅当持有者的当前状态仍为期望值时才允许添加节点
internal class ConditionCheck(
    node: LinkedNode,
    private val owner: StateHolder,
    private val expected: Any?
) : LinkedNode.ConditionalAdd(node) {
    /**
     * The check uses identity, so an equal but different state object still fails.
     */
    override fun prepare(affected: LinkedNode): Any? {
        return if (owner.state() === expected) null else CONDITION_FALSE
    }
}
