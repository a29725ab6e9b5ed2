/*
 * Maps each emitted list of conversation rows to Conversation objects and forwards the new list to
 * the wrapped collector.
 */
package lv.zenvavex.pikavesti

import kotlinx.coroutines.flow.FlowCollector

import lv.zenvavex.pikavesti.MessageRepository.Conversation
import lv.zenvavex.pikavesti.history.ConversationRow

/**
 * Pārveido vēstures rindas par domēna sarakstu (Conversation).
 */
internal class ConversationsMapCollector(private val collector: FlowCollector<List<Conversation>>) : FlowCollector<List<ConversationRow>> {
    override suspend fun emit(value: List<ConversationRow>) {
        // A null lastText becomes empty text, the third and fourth arguments are always 0 and
        // null, and the fifth is true only when lastMeTs equals lastTs.
        collector.emit(value.map { r -> Conversation(r.peer, r.lastText.orEmpty(), 0, null, r.lastMeTs == r.lastTs, r.lastTs) })
    }
}
