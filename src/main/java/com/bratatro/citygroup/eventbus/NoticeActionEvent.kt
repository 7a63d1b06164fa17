/*
 * Event payload holding a mutable, nullable message string.
 */
package com.bratatro.citygroup.eventbus

class NoticeActionEvent(var message: String?)
