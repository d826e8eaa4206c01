package com.alvizo.support

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * На основе MutableStateFlow разработан класс Flow для управления позициями списка.
 * Позиция представлена в виде идекса, а текущие данные в виде бизнес-объекта из списка элементов.
 *
 * Базовый интерфейс Flow использует Int в качетсве позиции, но иногда удобнее оперировать
 * элементами списка. Этот класс обеспечиваает механизм преобразования позиции в элемент
 * и наоборот.
 * */
public abstract class PositionFlow<T>(
    scope: CoroutineScope,
    initialPosition: Int = -1
) : MutableStateFlow<Int> by MutableStateFlow(initialPosition) {

    /**
     * Генератор списка элементов.
     * См. [onUpdateData].
     * */
    protected abstract val dataValues: Iterable<T>

    /**
     * Генератор элемента списка по его индексу.
     * */
    protected abstract val defaultValue: (Int) -> T

    /**
     * Поток с текущими данными.
     * Текущая позиция по умолчанию берется из [value].
     * В этом же потоке можно наблюдать за изменением текущего элемента
     * и при изменении элемента по ссылке, автоматически меняется соответствующеий [value].
     * */
    public val items: MutableStateFlow<T> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // The initial item comes from the current position. An index of -1 or one past the end
        // falls back to defaultValue. Two collectors keep index and item in step: a new index
        // picks its element, and a new item maps back through indexOf, which gives -1 for items
        // missing from dataValues. The collectors start in scope the first time items is read.
        MutableStateFlow(dataValues.elementAtOrElse(value, defaultValue)).also { items ->
            // При изменении счетчика меняем текущие данные
            this@PositionFlow.onEach { index ->
                items.value = dataValues.elementAtOrElse(index, defaultValue)
            }.launchIn(scope)
            // При выборе определенно данных, меняем индекс
            items.onEach { item ->
                value = dataValues.indexOf(item)
            }.launchIn(scope)
        }
    }

    /**
     * Данные изменились, а сам индекс прежний.
     * Обновить данные.
     * */
    protected fun onUpdateData() {
        // Триггер обновления данных будет вызван внутри сеттера
        items.value = dataValues.elementAtOrElse(value, defaultValue)
    }
}
