/*
 * Exposes a flow of group entities as a flow of GroupInfo lists. Each collect subscribes upstream
 * through a GroupsMapCollector that converts every emission.
 */
package lv.zenvavex.pikavesti

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import lv.zenvavex.pikavesti.MessageRepository.GroupInfo
import lv.zenvavex.pikavesti.history.GroupEntity

/**
 * Pārveido grupu ierakstus par domēna grupas sarakstu (GroupInfo).
 */
internal class GroupsMapFlow(private val upstream: Flow<List<GroupEntity>>) : Flow<List<GroupInfo>> {
    override suspend fun collect(collector: FlowCollector<List<GroupInfo>>) {
        upstream.collect(GroupsMapCollector(collector))
    }
}
