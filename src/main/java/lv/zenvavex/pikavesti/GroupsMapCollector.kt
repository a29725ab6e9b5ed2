/*
 * Maps each emitted list of group entities to GroupInfo objects, keeping id, name and creator, and
 * forwards the result to the wrapped collector.
 */
package lv.zenvavex.pikavesti

import kotlinx.coroutines.flow.FlowCollector

import lv.zenvavex.pikavesti.MessageRepository.GroupInfo
import lv.zenvavex.pikavesti.history.GroupEntity

/**
 * Pārveido grupu ierakstus par domēna grupas sarakstu (GroupInfo).
 */
internal class GroupsMapCollector(private val collector: FlowCollector<List<GroupInfo>>) : FlowCollector<List<GroupEntity>> {
    override suspend fun emit(value: List<GroupEntity>) {
        // Order and size are kept, with one GroupInfo per entity.
        collector.emit(value.map { g -> GroupInfo(g.groupId, g.name, g.createdBy) })
    }
}
