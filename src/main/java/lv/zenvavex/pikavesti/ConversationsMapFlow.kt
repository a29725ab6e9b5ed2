/*
 * Wraps an upstream flow of conversation rows. Each collect passes a ConversationsMapCollector
 * upstream, so every emitted list is mapped on the way through.
 */
package lv.zenvavex.pikavesti

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import lv.zenvavex.pikavesti.MessageRepository.Conversation
import lv.zenvavex.pikavesti.history.ConversationRow

/**
 * Pārveido vēstures rindas par domēna sarakstu (Conversation).
 */
internal class ConversationsMapFlow(private val upstream: Flow<List<ConversationRow>>) : Flow<List<Conversation>> {
    override suspend fun collect(collector: FlowCollector<List<Conversation>>) {
        // Each collect call starts its own upstream collection with a fresh mapper.
        upstream.collect(ConversationsMapCollector(collector))
    }
}
