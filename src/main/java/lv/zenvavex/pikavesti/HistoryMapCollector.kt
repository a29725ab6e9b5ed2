/*
 * Maps each emitted list of message entities to ChatMessage objects and forwards the list to the
 * wrapped collector.
 */
package lv.zenvavex.pikavesti

import kotlinx.coroutines.flow.FlowCollector

import lv.zenvavex.pikavesti.MessageRepository.ChatMessage
import lv.zenvavex.pikavesti.history.MessageEntity

/**
 * Pārveido ziņu ierakstus par domēna sarakstu (ChatMessage).
 */
internal class HistoryMapCollector(private val collector: FlowCollector<List<ChatMessage>>) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(value: List<MessageEntity>) {
        // Fields are copied one to one in constructor order, so a change to the ChatMessage
        // parameters must be matched here.
        collector.emit(value.map { e ->
            ChatMessage(e.id, e.fromMe, e.text, e.ts, e.status, e.type, e.imagePath, e.fileName, e.senderName)
        })
    }
}
