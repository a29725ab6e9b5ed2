/*
 * Exposes a flow of message entity lists as ChatMessage lists. Each collect subscribes upstream
 * through a HistoryMapCollector that converts every emission.
 */
package lv.zenvavex.pikavesti

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import lv.zenvavex.pikavesti.MessageRepository.ChatMessage
import lv.zenvavex.pikavesti.history.MessageEntity

/**
 * Pārveido ziņu ierakstus par domēna sarakstu (ChatMessage).
 */
internal class HistoryMapFlow(private val upstream: Flow<List<MessageEntity>>) : Flow<List<ChatMessage>> {
    override suspend fun collect(collector: FlowCollector<List<ChatMessage>>) {
        upstream.collect(HistoryMapCollector(collector))
    }
}
